package com.adventnet.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.adventnet.SensorCall;
import com.adventnet.SensorHome;

import java.io.OutputStream;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;

public class TrustAfterRegistrationTest {

	private static int post(int port) throws Exception {
		HttpsURLConnection conn = (HttpsURLConnection) new URL("https://localhost:" + port + "/servlets/NFGServlet?").openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		try (OutputStream out = conn.getOutputStream()) {
			out.write("DATA_REG=SPEED_TEST".getBytes());
		}
		return conn.getResponseCode();
	}

	@Test
	public void defaultConnectionsTrustTheNFAOnceRegistered() throws Exception {
		SensorHome home = new SensorHome();
		System.setProperty("server.home", home.dir.getPath());
		try (SensorHome.Nfa nfa = new SensorHome.Nfa()) {
			try {
				post(nfa.port);
				fail("the NFA's certificate is not trusted before registration");
			} catch (SSLHandshakeException expected) {
			}
			SensorCall.register(nfa.port, "trusting", "0");
			assertEquals(200, post(nfa.port));

			SensorCertificateManager manager = SensorCertificateManager.getInstance();
			X509Certificate cert = (X509Certificate) new SensorKeyStore(manager.getTrustStorePath(), manager.getTrustStorePass()).getCertificate("localhost");
			Map<String, String> details = CertificateUtil.getInstance().getCertificateDetails(cert);
			assertEquals("localhost", details.get("CertificateName"));
			assertEquals("localhost", details.get("IssuerName"));
			assertEquals("RSA", details.get("KeyAlgorithm"));
			assertEquals("2048", details.get("KeyLength"));
		}
	}
}
