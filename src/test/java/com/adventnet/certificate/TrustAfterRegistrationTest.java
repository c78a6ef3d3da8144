/*
 * Checks that registration makes the Nfa server's certificate trusted by plain HTTPS connections
 * in this JVM and by the sensor's later runs, while a second server's certificate stays refused.
 * The first test works in-process on a copied home with server.home pointed at it; the second runs
 * the sensor's mains as children against a registered home whose NFA port is moved to the other
 * server.
 */
package com.adventnet.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.adventnet.SensorCall;
import com.adventnet.SensorHome;
import com.adventnet.nfg.utils.NFGInstallUtilTest;

import java.io.OutputStream;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;

public class TrustAfterRegistrationTest {

	/**
	 * Sets no socket factory, so the connection uses HttpsURLConnection's default SSL socket
	 * factory, the one SensorTrustManager.reload() replaces.
	 */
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
		// Points this JVM's sensor classes at the copy, as start() does for children with
		// -Dserver.home.
		System.setProperty("server.home", home.dir.getPath());
		try (SensorHome.Nfa nfa = new SensorHome.Nfa()) {
			try {
				// Before registration the handshake must fail; reaching fail() or any other
				// exception fails the test.
				post(nfa.port);
				fail("the NFA's certificate is not trusted before registration");
			} catch (SSLHandshakeException expected) {
			}
			SensorCall.register(nfa.port, "trusting", "0");
			// A 200 after register() shows the default factory now trusts the certificate, with no
			// setup by the test.
			assertEquals(200, post(nfa.port));

			SensorCertificateManager manager = SensorCertificateManager.getInstance();
			// Opens the same truststore file and password the certificate manager uses, to inspect
			// what registration saved under the alias localhost.
			SensorKeyStore store = new SensorKeyStore(manager.getTrustStorePath(), manager.getTrustStorePass());
			X509Certificate cert = (X509Certificate) store.getCertificate("localhost");
			Map<String, String> details = CertificateUtil.getInstance().getCertificateDetails(cert);
			assertEquals("localhost", details.get("CertificateName"));
			assertEquals("localhost", details.get("IssuerName"));
			assertEquals("RSA", details.get("KeyAlgorithm"));
			assertEquals("2048", details.get("KeyLength"));

			// A second alias is added before emptying, so the empty check shows all entries go,
			// not just one.
			store.setCertificateEntry("again", cert);
			store.emptyKeystore();
			assertFalse(store.getAliases().hasMoreElements());
		}
	}

	@Test
	public void anotherServersCertificateIsRefusedOnceTheNFAIsTrusted() throws Exception {
		try (SensorHome.Nfa nfa = new SensorHome.Nfa(); SensorHome.Nfa other = new SensorHome.Nfa()) {
			SensorHome home = SensorHome.registered(nfa);
			home.setConf("NFA_WEB_PORT", String.valueOf(other.port));
			// With NFA_WEB_PORT moved to the other server, the status run, the service main and a
			// second install each end with the code the test expects, and the truststore still has
			// one entry, so the other certificate was not added.
			assertEquals(10, SensorHome.waitFor(home.start(home.file("bin"), List.of(), "com.adventnet.SensorCall", "status")));
			assertEquals(10, SensorHome.waitFor(home.start(home.file("bin"), List.of(), "com.adventnet.nfg.service.NetFlowGeneratorService")));
			assertEquals(9, home.run("com.adventnet.nfg.utils.NFGInstallUtil", "1", "localhost", "true", String.valueOf(other.port), "s2", "sensor-key", "0"));
			assertEquals(1, NFGInstallUtilTest.trustStore(home).size());
		}
	}
}
