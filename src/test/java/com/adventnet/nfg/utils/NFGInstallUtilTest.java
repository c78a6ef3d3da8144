/*
 * Runs the sensor install against an NFA and checks what it leaves in a fresh sensor home: the id
 * and encrypted unique id in conf, the NFA's port and address, its certificate in the truststore,
 * and the card list. It also checks the result codes of repeated, wrong-key and short runs, and of
 * card choices. trustStore decrypts the store password kept in conf and opens the truststore with
 * it.
 */
package com.adventnet.nfg.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.SensorHome;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Properties;

import org.junit.Test;

public class NFGInstallUtilTest {

	private static final String INSTALL = "com.adventnet.nfg.utils.NFGInstallUtil";

	@Test
	public void registersTheSensorTrustsTheNFAAndListsTheCards() throws Exception {
		try (SensorHome.Nfa nfa = new SensorHome.Nfa()) {
			SensorHome home = new SensorHome();
			// Result 1 is expected for a first registration of name s1 with "sensor-key", the
			// installation key NFAServer writes into a fresh nfa.properties.
			assertEquals(1, home.run(INSTALL, "1", "localhost", "true", String.valueOf(nfa.port), "s1", "sensor-key", "0"));

			Properties conf = home.conf();
			String id = nfa.sensors().getProperty("name.s1");
			assertEquals(id, conf.getProperty("SENSOR_ID"));
			String[] uid = conf.getProperty("UNIQUE_ID").split("_");
			// UNIQUE_ID is kept as two parts joined by "_". Passing them to decryptWithKey, second
			// part first, must give back the uid the NFA holds for this id. The next line checks
			// that the plain uid is not written.
			assertEquals(nfa.sensors().getProperty("uid." + id), NFGSecurity.getInstance().decryptWithKey(uid[1], uid[0]));
			assertFalse(conf.getProperty("UNIQUE_ID").contains(nfa.sensors().getProperty("uid." + id)));
			assertEquals("9996", conf.getProperty("NFA_LISTENER_PORT"));
			assertEquals("127.0.0.1", conf.getProperty("NFA_IP"));
			// The NFA's certificate must sit in the sensor's truststore under the host name given,
			// and the loopback card must be listed.
			assertTrue(trustStore(home).containsAlias("localhost"));
			assertTrue(home.read("conf/EthernetAvailable.txt").contains("lo,127.0.0.1"));

			// The same name again, a wrong key, last argument "1" instead of "0", and a missing
			// last argument each expect their own result.
			assertEquals(11, home.run(INSTALL, "1", "localhost", "true", String.valueOf(nfa.port), "s1", "sensor-key", "0"));
			assertEquals(2, home.run(INSTALL, "1", "localhost", "true", String.valueOf(nfa.port), "s2", "wrong-key", "0"));
			assertEquals(6, home.run(INSTALL, "1", "localhost", "true", String.valueOf(nfa.port), "s3", "sensor-key", "1"));
			assertEquals(5, home.run(INSTALL, "1", "localhost", "true", String.valueOf(nfa.port), "s4", "sensor-key"));
			// In NFAServer lastId grows only when a new name is registered, so "1" shows that the
			// four runs above added no sensor.
			assertEquals("1", nfa.sensors().getProperty("lastId"));
		}
	}

	@Test
	public void cardChoiceMustBeWithinTheListedCards() throws Exception {
		SensorHome home = new SensorHome();
		// With two cards listed and first argument "2", choice 2 is accepted, 3 lies past the
		// list, and a missing choice gives 5.
		Files.write(home.file("conf/EthernetAvailable.txt").toPath(), "lo,127.0.0.1\neth0,192.0.2.2\n".getBytes());
		assertEquals(1, home.run(INSTALL, "2", "2"));
		assertEquals(2, home.run(INSTALL, "2", "3"));
		assertEquals(5, home.run(INSTALL, "2"));
	}

	/**
	 * Decrypts sslPass the same way as UNIQUE_ID, rejects an empty password and opens
	 * conf/itom.truststore with it in the JVM's default keystore type.
	 */
	public static KeyStore trustStore(SensorHome home) throws Exception {
		String[] sslPass = SensorHome.load(home.file("conf/itom_certificate_store.properties")).getProperty("sslPass").split("_");
		String password = NFGSecurity.getInstance().decryptWithKey(sslPass[1], sslPass[0]);
		assertNotEquals("", password);
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream fis = new FileInputStream(home.file("conf/itom.truststore"))) {
			keyStore.load(fis, password.toCharArray());
		}
		return keyStore;
	}
}
