/*
 * Runs the status check as a child with startingAsService=true on a registered home and reads what
 * the Nfa server received. The first test moves SENSOR_TYPE through 0, 1 and 2, checking each
 * report line and that the counted files are deleted; the second steers the server's answers
 * through nfa.properties and checks which of them run bin/NFGRestart.sh or change Conf.properties.
 */
package com.adventnet.nfg.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.SensorHome;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class StatusCheckTest {

	private static int statusCheck(SensorHome home) throws Exception {
		return SensorHome.waitFor(home.start(home.file("bin"), List.of("-DstartingAsService=true"), "com.adventnet.SensorCall", "status"));
	}

	private static void write(SensorHome home, String relative, String text) throws Exception {
		home.file(relative).getParentFile().mkdirs();
		Files.write(home.file(relative).toPath(), text.getBytes());
	}

	@Test
	public void flowCountsReachTheNFAOnceAndDPICountsMeetTheLicenceCheck() throws Exception {
		try (SensorHome.Nfa nfa = new SensorHome.Nfa()) {
			SensorHome home = SensorHome.registered(nfa);
			// Each FlowTemp line holds two counts that are summed over files: 10+5 gives
			// FLOW_SENT=15 and 2+1 gives FLOW_DROP=3.
			write(home, "NFG/FlowTemp/a", "10,2\n");
			write(home, "NFG/FlowTemp/b", "5,1\n");
			assertEquals(0, statusCheck(home));
			assertTrue(nfa.reports().contains("FLOW_SENT=15"));
			assertTrue(nfa.reports().contains("FLOW_DROP=3"));
			assertEquals(0, home.file("NFG/FlowTemp").list().length);

			home.setConf("SENSOR_TYPE", "1");
			// The three EngineInfo values become TOT_PKT, PROC_PKT and CONV_COUNT in order: 100,
			// 90 and 7.
			write(home, "DPI/EngineInfo/a", "100,90,7\n");
			assertEquals(6, statusCheck(home));
			// reports.txt holds one line per report, so the second status check is index 1.
			String dpiReport = nfa.reports().split("\n")[1];
			assertTrue(dpiReport, dpiReport.contains("TOT_PKT=100") && dpiReport.contains("PROC_PKT=90")
					&& dpiReport.contains("CONV_COUNT=7") && dpiReport.contains("MINS=1"));
			assertFalse(home.file("DPI/EngineInfo/a").exists());

			home.setConf("SENSOR_TYPE", "2");
			write(home, "NFG/FlowTemp/c", "4,1\n");
			write(home, "DPI/EngineInfo/b", "50,40,3\n");
			assertEquals(6, statusCheck(home));
			// Type 2 sends flow and DPI counts in one report, the third line.
			String bothReport = nfa.reports().split("\n")[2];
			assertTrue(bothReport, bothReport.contains("FLOW_SENT=4") && bothReport.contains("TOT_PKT=50") && bothReport.contains("CONV_COUNT=3"));
		}
	}

	@Test
	public void nfaAnswersRestartOrStopTheSensor() throws Exception {
		try (SensorHome.Nfa nfa = new SensorHome.Nfa()) {
			SensorHome home = SensorHome.registered(nfa);
			File restartScript = home.file("bin/NFGRestart.sh");
			byte[] realScript = Files.readAllBytes(restartScript.toPath());
			// A stub restart script that only writes bin/restarted, so the test can see whether
			// the sensor ran it.
			write(home, "bin/NFGRestart.sh", "#!/bin/sh\necho restart > restarted\n");

			// A FLOW_COUNT answer of 3000 makes the sensor run the restart script; 2000 is set
			// back before the next case.
			nfa.set("FLOW_COUNT", "3000");
			assertEquals(1, statusCheck(home));
			assertTrue(home.file("bin/restarted").exists());
			nfa.set("FLOW_COUNT", "2000");

			// SENSOR_STATE 1 also ends the run with 1 but must not run the restart script.
			nfa.set("SENSOR_STATE", "1");
			home.file("bin/restarted").delete();
			assertEquals(1, statusCheck(home));
			assertFalse(home.file("bin/restarted").exists());
			nfa.set("SENSOR_STATE", "0");

			// a port list, of which registration stored the first
			nfa.set("LISTENER_PORT", "9996,9997");
			// Exit 0 and no restart: the stored port is first in the list, so nothing changes.
			assertEquals(0, statusCheck(home));
			assertFalse(home.file("bin/restarted").exists());

			// a new listener port is stored, and the real script brings the service back
			Files.write(restartScript.toPath(), realScript);
			// 9999 is new, so it is stored as NFA_LISTENER_PORT and the real script restarts the
			// service; the finally waits for the helper's exit line before stopping it.
			nfa.set("LISTENER_PORT", "9999");
			try {
				assertEquals(1, statusCheck(home));
				assertEquals("9999", home.conf().getProperty("NFA_LISTENER_PORT"));
				SensorHome.await("the service's new start", () -> home.log().contains("NetFlowGenJNI.run"));
			} finally {
				try {
					SensorHome.await("the restart helper", () -> home.log().contains("Going to exit"));
				} finally {
					home.script("bin/SensorService", "stop");
				}
			}
		}
	}
}
