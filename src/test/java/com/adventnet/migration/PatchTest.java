/*
 * Exercises the sensor's patch path: a .ppm built by ppm() is either pushed through the Nfa server
 * and fetched by a status check, or placed in NPSPatch and applied by bin/sum.sh, whose plugins
 * migrate the home or refuse the patch. Tests that let a restart happen end with
 * awaitRestartsThenStop, which waits for the restart helpers' log lines and then stops the service
 * script, so a started service does not outlive the test.
 */
package com.adventnet.migration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.SensorHome;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;

public class PatchTest {

	/** A .ppm in the update manager stand-in's format, naming the sensor's patch classes. */
	public static File ppm(File file, String version) throws Exception {
		// The .ppm is a jar holding only patch.properties, with NPS.version and the validator,
		// pre-processor and post-processor class names.
		file.getParentFile().mkdirs();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(file))) {
			jar.putNextEntry(new ZipEntry("patch.properties"));
			jar.write(("NPS.version=" + version + "\nvalidator=com.adventnet.migration.PPMValidator\n"
					+ "preProcessor=com.adventnet.migration.NPSPreProcessor\npostProcessor=com.adventnet.migration.NPSPostProcessor\n").getBytes());
		}
		return file;
	}

	private static int statusCheck(SensorHome home, List<String> jvmArgs) throws Exception {
		return SensorHome.waitFor(home.start(home.file("bin"), jvmArgs, "com.adventnet.SensorCall", "status"));
	}

	private static void awaitRestartsThenStop(SensorHome home, int restarts) throws Exception {
		try {
			// split with limit -1 keeps trailing empty parts, so n occurrences of "Going to exit"
			// give n+1 parts; with restarts 2 the wait ends once two exits are logged.
			SensorHome.await("the restart helpers", () -> home.log().split("Going to exit", -1).length > restarts);
		} finally {
			// Runs even when the wait times out, so the service started by the restart is stopped
			// either way.
			home.script("bin/SensorService", "stop");
		}
	}

	@Test
	public void pushedPatchIsDownloadedAndAppliedThroughTheRestart() throws Exception {
		try (SensorHome.Nfa nfa = new SensorHome.Nfa()) {
			SensorHome home = SensorHome.registered(nfa);
			File ppm = ppm(new File(nfa.dir, "first.ppm"), "2009");
			nfa.set("PPM_FILE", ppm.getPath());
			// The status check stores the pushed .ppm as NPSPatch/patch.ppm byte for byte and ends
			// with the code the test expects.
			assertEquals(128, statusCheck(home, List.of()));
			assertArrayEquals(Files.readAllBytes(ppm.toPath()), Files.readAllBytes(home.file("NPSPatch/patch.ppm").toPath()));

			// A second .ppm is pushed and this status run starts with startingAsService=true; the
			// patch then goes through the restart, BUILD_NO becomes 2009 and the service starts
			// again.
			nfa.set("PPM_FILE", ppm(new File(nfa.dir, "second.ppm"), "2009").getPath());
			try {
				assertEquals(1, statusCheck(home, List.of("-DstartingAsService=true")));
				SensorHome.await("the patch", () -> home.read("logs/sum.log").contains("Patch applied"));
				assertEquals("2009", home.conf().getProperty("BUILD_NO"));
				SensorHome.await("the service's start", () -> home.log().contains("NetFlowGenJNI.run"));
			} finally {
				awaitRestartsThenStop(home, 2);
			}
		}
	}

	@Test
	public void patch2009MigratesABuild2003Home() throws Exception {
		SensorHome home = new SensorHome();
		// A type-2 home at build 2003, which the migration turns into SENSOR_TYPE "0,1".
		home.setConf("SENSOR_TYPE", "2");
		// Old-layout files: the archiver in its old place, Windows files the migration deletes,
		// and conf/acrobat, which must survive.
		for (String file : new String[]{"tools/archiver/7zzs", "bin/SensorService.bat", "bin/wrapper.exe", "lib/native/EthernetCard.dll", "conf/acrobat"}) {
			home.file(file).getParentFile().mkdirs();
			Files.write(home.file(file).toPath(), file.getBytes());
		}
		ppm(home.file("NPSPatch/patch.ppm"), "2009");
		try {
			// sum.sh applies the NPSPatch .ppm in this home and exits 0.
			assertEquals(0, home.script("bin/sum.sh", "-true"));
			assertTrue(home.file("tools/archiver/linux/x86-64/7zzs").exists());
			assertFalse(home.file("tools/archiver/7zzs").exists());
			assertFalse(home.file("bin/SensorService.bat").exists() || home.file("bin/wrapper.exe").exists()
					|| home.file("lib/native/EthernetCard.dll").exists());
			assertTrue(home.file("conf/acrobat").exists());
			Properties conf = home.conf();
			assertEquals("2009", conf.getProperty("BUILD_NO"));
			assertEquals("0,1", conf.getProperty("SENSOR_TYPE"));
			assertEquals("5", conf.getProperty("TIME_INTERVAL"));
			assertEquals("1", conf.getProperty("DPI_PROTOCOL_STATE"));
			assertEquals("0", conf.getProperty("NFG_PROTOCOL_MONITORING"));
			String wrapper = home.read("conf/wrapper.conf");
			assertTrue(wrapper.contains("wrapper.java.classpath.7=../lib/*") && wrapper.contains("-Djdk.serialFilter="));
			assertTrue(home.read("logs/sum.log").contains("ServiceConversion: would register"));
			// The migration ends in a restart, seen when NFGRestart.log appears; one exit is
			// awaited below.
			SensorHome.await("the restart", () -> home.file("logs/NFGRestart.log").exists());
		} finally {
			awaitRestartsThenStop(home, 1);
		}
	}

	@Test
	public void patchesThatThePluginsRefuseOrFailAreNotApplied() throws Exception {
		SensorHome home = new SensorHome();
		ppm(home.file("NPSPatch/patch.ppm"), "2003");
		// A version below the accepted one is refused with exit 2, and sum.log names the build
		// range the patch needs.
		assertEquals(2, home.script("bin/sum.sh", "-true"));
		assertTrue(home.read("logs/sum.log").contains("applied to builds running version 2002 or below"));
		ppm(home.file("NPSPatch/patch.ppm"), "2010");
		// A version above it is refused the same way.
		assertEquals(2, home.script("bin/sum.sh", "-true"));
		assertTrue(home.read("logs/sum.log").contains("applied to builds running version 2009 or above"));
		// a 2003 home without a SENSOR_TYPE to migrate: the post-processor fails
		ppm(home.file("NPSPatch/patch.ppm"), "2009");
		// Also exit 2, with no "Patch applied" and BUILD_NO still 2003, so the failed
		// post-processor leaves the version as it was.
		assertEquals(2, home.script("bin/sum.sh", "-true"));
		assertFalse(home.read("logs/sum.log").contains("Patch applied"));
		assertEquals("2003", home.conf().getProperty("BUILD_NO"));
	}
}
