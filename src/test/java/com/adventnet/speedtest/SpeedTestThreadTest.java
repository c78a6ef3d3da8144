/*
 * Runs the speed test three times in the calling thread against an NFA and checks one report line
 * per run. The runs cover the program's measured bandwidth, a bandwidth whose bps figure is beyond
 * int range, and a program that fails.
 */
package com.adventnet.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.SensorCall;
import com.adventnet.SensorHome;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class SpeedTestThreadTest {

	@Test
	public void postsTheMeasuredFiguresOrZerosWhenTheProgramFails() throws Exception {
		SensorHome home = new SensorHome();
		System.setProperty("server.home", home.dir.getPath());
		try (SensorHome.Nfa nfa = new SensorHome.Nfa()) {
			SensorCall.register(nfa.port, "speed", "0");
			SensorCall.setUpAsService();

			new SpeedTestThread(false).run();
			String report = nfa.reports();
			// The download figure is the program's "bandwidth" times 8: 1250000 × 8 = 10000000, as
			// the edited value below confirms.
			assertTrue(report, report.contains("DOWNLOAD_BPS=10000000") && report.contains("UPLOAD_BPS=5000000"));
			Matcher time = Pattern.compile("COLLECTION_TIME=(\\d+)").matcher(report);
			assertTrue(time.find());
			// Only the shape of the time is checked: it must be a whole multiple of 60000.
			assertEquals(0, Long.parseLong(time.group(1)) % 60000);

			// 3000000000 is past Integer.MAX_VALUE, so expecting 3000000000 × 8 = 24000000000 in
			// the second line checks that the figure does not overflow an int.
			Files.write(home.file("lib/speedtest").toPath(), home.read("lib/speedtest").replace("\"bandwidth\":1250000", "\"bandwidth\":3000000000").getBytes());
			new SpeedTestThread(false).run();
			assertTrue(nfa.reports().split("\n")[1].contains("DOWNLOAD_BPS=24000000000"));

			// A program that only exits 1 must still give a third report line, with zeros for both
			// figures.
			Files.write(home.file("lib/speedtest").toPath(), "#!/bin/sh\nexit 1\n".getBytes());
			new SpeedTestThread(false).run();
			String failed = nfa.reports().split("\n")[2];
			assertTrue(failed, failed.contains("DOWNLOAD_BPS=0") && failed.contains("UPLOAD_BPS=0"));
		}
	}
}
