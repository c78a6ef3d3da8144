package com.adventnet.certificate;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes the sensor's trust store, as it is now, the trust of every later HTTPS connection that
 * sets no socket factory of its own. The JVM's default SSL context is fixed at its first use, so
 * certificates saved later are only seen after reload().
 */
public class SensorTrustManager {

	private static SensorTrustManager trustManager = new SensorTrustManager();

	public static SensorTrustManager getInstance() {
		return trustManager;
	}

	/** The trust of the sensor's trust store as it is now. */
	public TrustManager[] getTrustManagers() throws Exception {
		// Reads the file on every call and throws when it is missing. It is loaded as the default
		// key store type, the same type SensorKeyStore writes with its two-argument constructor.
		SensorCertificateManager certManager = SensorCertificateManager.getInstance();
		String pass = certManager.getTrustStorePass();
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream fis = new FileInputStream(certManager.getTrustStorePath())) {
			trustStore.load(fis, pass == null ? null : pass.toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trustStore);
		return tmf.getTrustManagers();
	}

	/**
	 * Synchronized so two reloads install one after another. Connections already created keep the
	 * factory they were given.
	 */
	public synchronized void reload() throws Exception {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}
}
