/*
 * Drives the DPI upload path in-process against the Nfa server: registers, sets up the service's
 * static state, then hands SendFiles zips by name. The cases share SendFiles' static filesToSend
 * queue and DPIDataSender's static zipCheck map, so the second case clears the queue and its
 * leftover zip before DPIDataSender.init() runs the full cycle from DPI/Send.
 */
package com.adventnet.dpi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.SensorCall;
import com.adventnet.SensorHome;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;

public class DPIUploadTest {

	@Test
	public void sendFilesAreZippedUploadedAndDeleted() throws Exception {
		SensorHome home = new SensorHome();
		System.setProperty("server.home", home.dir.getPath());
		try (SensorHome.Nfa nfa = new SensorHome.Nfa()) {
			SensorCall.register(nfa.port, "dpi", "0");
			SensorCall.setUpAsService();
			File nfaDpi = new File(nfa.dir, "dpi");

			// a zip that changed after its checksum was taken is deleted unsent
			SendFiles.getInstance();
			File tampered = home.file("DPI/DPIZip/DPIData_1_1.zip");
			tampered.getParentFile().mkdirs();
			Files.write(tampered.toPath(), "changed".getBytes());
			// zipCheck is keyed by the zip's full path; "00" does not match the file's checksum.
			DPIDataSender.zipCheck.put(tampered.getPath(), "00");
			SendFiles.sendZipFile(tampered.getName());
			SendFiles.executeSendHTTPSReq();
			// Both the zip and the server's dpi folder are absent afterwards, so nothing was sent.
			assertFalse(tampered.exists());
			assertFalse(nfaDpi.exists());

			// a zip that the NFA doesn't confirm (it can't store it) stays, and isn't sent again at once
			File unconfirmed = home.file("DPI/DPIZip/DPIData_2_2.zip");
			Files.write(unconfirmed.toPath(), "zip".getBytes());
			// The checksum comes from DPIDataSender's own SHA-256 method, so this zip passes the
			// check.
			DPIDataSender.zipCheck.put(unconfirmed.getPath(), DPIDataSender.getInstance().getFileChecksum(MessageDigest.getInstance("SHA-256"), unconfirmed));
			// A directory under the zip's name in the server's dpi folder takes the place where
			// the upload would be written.
			new File(nfaDpi, unconfirmed.getName()).mkdirs();
			SendFiles.sendZipFile(unconfirmed.getName());
			Thread sender = new Thread(SendFiles::executeSendHTTPSReq);
			sender.start();
			// Still alive after 3 seconds shows the sender waits before trying again; the second
			// join lets it end before the file and queue are checked.
			sender.join(3000);
			assertTrue(sender.isAlive());
			sender.join();
			assertTrue(unconfirmed.exists());
			// The zip is queued again exactly once, by name.
			assertEquals(List.of(unconfirmed.getName()), SendFiles.filesToSend);
			SendFiles.filesToSend.clear();
			unconfirmed.delete();
			new File(nfaDpi, unconfirmed.getName()).delete();

			home.file("DPI/Send").mkdirs();
			Files.write(home.file("DPI/Send/flows.txt").toPath(), "data".getBytes());
			Files.write(home.file("DPI/Send/engine.log").toPath(), "log".getBytes());
			// From DPI/Send only flows.txt ends up in the single uploaded zip, and the Send,
			// DPIZip and DPIData folders all end empty.
			DPIDataSender.init();
			// Both at once: one file at the server and none left in DPIZip, so the assertions
			// below see the finished cycle.
			SensorHome.await("the upload", () -> nfaDpi.list() != null && nfaDpi.list().length == 1
					&& home.file("DPI/DPIZip").list().length == 0);
			try (ZipFile zip = new ZipFile(nfaDpi.listFiles()[0])) {
				List<String> names = new ArrayList<>();
				Collections.list(zip.entries()).forEach(entry -> names.add(entry.getName()));
				assertEquals(List.of("flows.txt"), names);
			}
			assertEquals(0, home.file("DPI/Send").list().length);
			assertEquals(0, home.file("DPI/DPIData").list().length);
		}
	}
}
