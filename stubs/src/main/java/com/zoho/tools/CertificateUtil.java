package com.zoho.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Stand-in for the update manager's certificate store: the certificates that patches are
 * checked against, in a PKCS12 keystore file in a given folder.
 */
public class CertificateUtil {

	public static final String KEYSTORE_NAME = "um_patch.keystore";

	public static void importCertificate(String certificateFilePath, String keyStoreDir, String keyStorePassword) throws Exception {
		KeyStore keyStore = loadKeyStore(keyStoreDir, keyStorePassword);
		X509Certificate certificate;
		try (FileInputStream fis = new FileInputStream(certificateFilePath)) {
			certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(fis);
		}
		keyStore.setCertificateEntry("patch-" + certificate.getSerialNumber().toString(16), certificate);
		try (FileOutputStream fos = new FileOutputStream(new File(keyStoreDir, KEYSTORE_NAME))) {
			keyStore.store(fos, keyStorePassword.toCharArray());
		}
	}

	public static boolean isKeyStoreExists(String keyStoreDir) {
		return new File(keyStoreDir, KEYSTORE_NAME).isFile();
	}

	/**
	 * The keystore of the folder, or a new empty one when it has none yet.
	 */
	public static KeyStore loadKeyStore(String keyStoreDir, String keyStorePassword) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		if (isKeyStoreExists(keyStoreDir)) {
			try (FileInputStream fis = new FileInputStream(new File(keyStoreDir, KEYSTORE_NAME))) {
				keyStore.load(fis, keyStorePassword.toCharArray());
			}
		} else {
			keyStore.load(null, null);
		}
		return keyStore;
	}
}
