/*
 * Checks patch verification through UMCertificateUtil with jars built in a temporary folder and
 * signed by the JDK's keytool and jarsigner. A patch passes only after its signer's certificate
 * has been imported. A patch from another signer, an unsigned one, and the import of a missing
 * certificate file all fail.
 */
package com.adventnet.um;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.SensorHome;
import com.adventnet.migration.PatchTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class UMCertificateUtilTest {

	/**
	 * Runs a JDK tool by name from java.home/bin with output on this console, and fails the test
	 * unless the tool exits 0.
	 */
	private static void tool(String name, String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = System.getProperty("java.home") + "/bin/" + name;
		System.arraycopy(args, 0, cmd, 1, args.length);
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}

	/**
	 * Makes the signer's key pair only once per folder, so patches signed under one name share a
	 * certificate. It then builds a patch at name and signs it in place under the signer's alias,
	 * since jarsigner without -signedjar rewrites the input jar.
	 */
	private static File signed(File dir, String signer, String name) throws Exception {
		File keyStore = new File(dir, signer + ".p12");
		if (!keyStore.exists()) {
			tool("keytool", "-genkeypair", "-alias", signer, "-keyalg", "RSA", "-dname", "CN=" + signer, "-keystore", keyStore.getPath(), "-storepass", "secret00");
		}
		File ppm = PatchTest.ppm(new File(dir, name), "2009");
		tool("jarsigner", "-keystore", keyStore.getPath(), "-storepass", "secret00", ppm.getPath(), signer);
		return ppm;
	}

	@Test
	public void onlyPatchesSignedByAnImportedCertificatePass() throws Exception {
		SensorHome home = new SensorHome();
		System.setProperty("server.home", home.dir.getPath());
		File dir = Files.createTempDirectory("patches").toFile();
		File trusted = signed(dir, "vendor", "trusted.ppm");
		File other = signed(dir, "other", "other.ppm");
		File unsigned = PatchTest.ppm(new File(dir, "unsigned.ppm"), "2009");
		File cert = new File(dir, "vendor.cer");
		// Only vendor's certificate is exported, so other.ppm stays signed by a key the store
		// never holds.
		tool("keytool", "-exportcert", "-alias", "vendor", "-keystore", new File(dir, "vendor.p12").getPath(), "-storepass", "secret00", "-file", cert.getPath());

		UMCertificateUtil util = UMCertificateUtil.getInstance();
		// Before any import, even the patch signed by vendor must fail.
		assertFalse(util.verifyPatchFromKeyStore(trusted.getPath()));
		util.importCertificate(cert.getPath());
		assertTrue(util.verifyPatchFromKeyStore(trusted.getPath()));
		assertFalse(util.verifyPatchFromKeyStore(other.getPath()));
		assertFalse(util.verifyPatchFromKeyStore(unsigned.getPath()));
		// Any exception counts as the refusal. The test does not check its type.
		try {
			util.importCertificate(new File(dir, "missing.cer").getPath());
			fail("a missing certificate file is refused");
		} catch (Exception expected) {
		}
	}
}
