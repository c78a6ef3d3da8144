/*
 * Runs the native entry points as child JVMs on a fresh home to check that their libraries load
 * from lib/native. The card lister must exit 0 and list the loopback card; the two engines must
 * still be running after their waits and log no UnsatisfiedLinkError.
 */
package com.adventnet.nfg.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.SensorHome;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class NativeEntryPointsTest {

	@Test
	public void cardListerWritesTheCardsOfThisMachine() throws Exception {
		SensorHome home = new SensorHome();
		assertEquals(0, home.run("com.adventnet.nfg.jni.GetEthernetCardJNI"));
		assertTrue(home.read("conf/EthernetAvailable.txt").contains("lo,127.0.0.1\n"));
	}

	@Test
	public void enginesLoadTheirLibrariesAndBlock() throws Exception {
		SensorHome home = new SensorHome();
		Process nfg = home.start(home.dir, List.of(), "com.adventnet.nfg.jni.NetFlowGenJNI");
		Process dpi = home.start(home.dir, List.of(), "com.adventnet.dpi.jni.DPIJNI");
		try {
			// Not ended after 3 seconds, then 1 more for the second engine, counts as blocking;
			// finally kills both and waits for them.
			assertFalse(nfg.waitFor(3, TimeUnit.SECONDS));
			assertFalse(dpi.waitFor(1, TimeUnit.SECONDS));
			assertFalse(home.read("logs/child.txt").contains("UnsatisfiedLinkError"));
		} finally {
			nfg.destroyForcibly().waitFor();
			dpi.destroyForcibly().waitFor();
		}
	}
}
