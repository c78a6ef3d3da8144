/*
 * Starts the real service script on a registered home (warm start) and on an unregistered one
 * whose Conf.properties holds the registration details (cold start), waits for the engines' log
 * lines and then stops it. The warm test also checks the new UNIQUE_ID against the Nfa server's
 * record, the chosen card, and the exit code of a service whose stored id the server doesn't know.
 */
package com.adventnet.nfg.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.adventnet.SensorHome;
import com.adventnet.nfg.utils.NFGSecurity;

import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class ServiceStartTest {

	@Test
	public void warmStartTakesANewUniqueIdTheChosenCardAndStartsTheEngines() throws Exception {
		try (SensorHome.Nfa nfa = new SensorHome.Nfa()) {
			SensorHome home = SensorHome.registered(nfa);
			String firstUid = nfa.sensors().getProperty("uid.1");
			// EthernetSelected holds 2 and SENSOR_NIC comes out as eth0, the second line of
			// EthernetAvailable, so the choice counts from 1.
			Files.write(home.file("conf/EthernetAvailable.txt").toPath(), "lo,127.0.0.1\neth0,192.0.2.2\n".getBytes());
			Files.write(home.file("conf/EthernetSelected.txt").toPath(), "2\n".getBytes());
			try {
				assertEquals(0, home.script("bin/SensorService", "start"));
				SensorHome.await("the engine and the speed test", () -> home.log().contains("NetFlowGenJNI.run")
						&& home.log().contains("speed test thread started"));
			} finally {
				home.script("bin/SensorService", "stop");
			}
			Properties conf = home.conf();
			String uid = nfa.sensors().getProperty("uid.1");
			assertNotEquals(firstUid, uid);
			// UNIQUE_ID is stored as cipher_key and decrypted the way SensorCall.setUpAsService
			// does.
			String[] keys = conf.getProperty("UNIQUE_ID").split("_");
			assertEquals(uid, NFGSecurity.getInstance().decryptWithKey(keys[1], keys[0]));
			assertEquals("eth0", conf.getProperty("SENSOR_NIC"));

			// An id in the same stored form, encrypted under a key of the test's own, that the
			// server has no record of.
			home.setConf("UNIQUE_ID", NFGSecurity.getInstance().encryptWithKey("a2V5", "not-known") + "_a2V5");
			assertEquals(3, SensorHome.waitFor(home.start(home.file("bin"), List.of(), "com.adventnet.nfg.service.NetFlowGeneratorService")));
		}
	}

	@Test
	public void coldStartRegistersFromConfProperties() throws Exception {
		try (SensorHome.Nfa nfa = new SensorHome.Nfa()) {
			SensorHome home = new SensorHome();
			home.setConf("NFA_HOST_NAME", "localhost");
			home.setConf("NFA_WEB_PORT", String.valueOf(nfa.port));
			home.setConf("SENSOR_NAME", "cold");
			home.setConf("INSTALLATION_KEY", "sensor-key");
			home.setConf("SENSOR_TYPE", "0");
			try {
				assertEquals(0, home.script("bin/SensorService", "start"));
				SensorHome.await("the engine", () -> home.log().contains("NetFlowGenJNI.run"));
			} finally {
				home.script("bin/SensorService", "stop");
			}
			// The server records the id under name.<sensor name>; the sensor must have stored the
			// same SENSOR_ID.
			assertEquals(nfa.sensors().getProperty("name.cold"), home.conf().getProperty("SENSOR_ID"));
		}
	}
}
