/*
 * Checks that loadCertificateStoreProps sets one password for both the trust and key store
 * properties, writes it to itom_certificate_store.properties only in the encrypted cipher_key
 * form, and yields the same password when run again after the properties are cleared.
 */
package com.adventnet.nfg.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.adventnet.SensorHome;

import java.util.Properties;

import org.junit.Test;

public class CertificateStorePropsTest {

	@Test
	public void storePasswordIsKeptEncryptedAndTheSameAcrossRuns() throws Exception {
		SensorHome home = new SensorHome();
		System.setProperty("server.home", home.dir.getPath());

		NetFlowGeneratorService.loadCertificateStoreProps();
		String password = System.getProperty("javax.net.ssl.trustStorePassword");
		assertNotNull(password);
		assertEquals(password, System.getProperty("javax.net.ssl.keyStorePassword"));
		String file = home.read("conf/itom_certificate_store.properties");
		assertFalse(file.contains(password));
		Properties props = SensorHome.load(home.file("conf/itom_certificate_store.properties"));
		// Two parts on "_" match NFGSecurity's cipher + "_" + key form, whose parts hold no "_".
		assertEquals(2, props.getProperty("sslPass").split("_").length);

		// Cleared so the second call must set them again; the same value shows the stored password
		// is reused, not a new one drawn.
		System.clearProperty("javax.net.ssl.trustStorePassword");
		System.clearProperty("javax.net.ssl.keyStorePassword");
		NetFlowGeneratorService.loadCertificateStoreProps();
		assertEquals(password, System.getProperty("javax.net.ssl.trustStorePassword"));
		assertEquals(password, System.getProperty("javax.net.ssl.keyStorePassword"));
	}
}
