/*
 * Runs NFGServiceRestart as a child in two prepared homes, once plain and once with applyPPM, and
 * checks that each removes the NFG and DPI work folders and then starts the service script or the
 * patch script. prepare() swaps both scripts for ones that only record their name and arguments in
 * bin/ran.
 */
package com.adventnet.nfg.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.adventnet.SensorHome;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class NFGServiceRestartTest {

	@Test
	public void clearsTheWorkFoldersAndRunsTheServiceOrThePatchScript() throws Exception {
		SensorHome restart = prepare();
		SensorHome patch = prepare();
		Process plain = restart.start(restart.file("bin"), List.of(), "com.adventnet.nfg.service.NFGServiceRestart");
		Process applyPPM = patch.start(patch.file("bin"), List.of(), "com.adventnet.nfg.service.NFGServiceRestart", "applyPPM");
		// Both runs exit 1, the code the test expects; the scripts they start may finish later,
		// hence the wait for bin/ran.
		assertEquals(1, SensorHome.waitFor(plain));
		assertEquals(1, SensorHome.waitFor(applyPPM));

		for (SensorHome home : new SensorHome[]{restart, patch}) {
			assertFalse(home.file("NFG").exists());
			assertFalse(home.file("DPI").exists());
		}
		SensorHome.await("the scripts", () -> restart.file("bin/ran").exists() && patch.file("bin/ran").exists());
		assertEquals("SensorService start\n", restart.read("bin/ran"));
		assertEquals("sum.sh -true\n", patch.read("bin/ran"));
	}

	/** A home whose service and patch scripts only note how they were called. */
	private static SensorHome prepare() throws Exception {
		SensorHome home = new SensorHome();
		home.file("NFG/FlowTemp").mkdirs();
		home.file("DPI/Send").mkdirs();
		Files.write(home.file("NFG/FlowTemp/1.txt").toPath(), "1,1".getBytes());
		for (String script : new String[]{"SensorService", "sum.sh"}) {
			File file = home.file("bin/" + script);
			// basename "$0" gives the script's name and $* its arguments, e.g. "sum.sh -true"; ran
			// is written in the working directory, which the test reads as bin.
			Files.write(file.toPath(), ("#!/bin/sh\necho \"$(basename \"$0\") $*\" > ran\n").getBytes());
			file.setExecutable(true);
		}
		return home;
	}
}
