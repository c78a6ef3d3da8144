package com.adventnet.tools.update.installer;

import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.XmlData;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;
import java.util.jar.JarFile;

/**
 * Stand-in for the update manager's own part of applying a patch, run by bin/sum.sh with the
 * server home as working folder. A .ppm is a jar whose entry patch.properties names NPS.version
 * and the classes of the validator, the pre-processor and the post-processor; they are looked up
 * in the sensor's own jars, then in the .ppm.
 * Exits 0 when the patch is applied, 2 when a plug-in stops it or fails.
 */
public class PatchInstaller {

	public static void main(String[] args) throws Exception {
		File ppm = new File(args.length > 0 ? args[0] : "NPSPatch" + File.separator + "patch.ppm");
		Properties patch = new Properties();
		try (JarFile jar = new JarFile(ppm); InputStream in = jar.getInputStream(jar.getEntry("patch.properties"))) {
			patch.load(in);
		}
		ClassLoader loader = new URLClassLoader(new URL[]{ppm.toURI().toURL()}, PatchInstaller.class.getClassLoader());
		ConsoleOut.println("Applying " + ppm + " (NPS.version " + patch.getProperty("NPS.version") + ")");

		PatchValidator validator = (PatchValidator) newInstance(loader, patch.getProperty("validator"));
		if (!validator.allowPatchUpgrade(new XmlData())) {
			ConsoleOut.println("The patch validator refused the patch");
			System.exit(2);
		}
		Properties patchProp = new Properties();
		patchProp.setProperty("home", System.getProperty("user.dir"));
		patchProp.setProperty("NPS.version", patch.getProperty("NPS.version"));
		PrePostProcessInterface preProcessor = (PrePostProcessInterface) newInstance(loader, patch.getProperty("preProcessor"));
		if (preProcessor.install(patchProp) != 1) {
			ConsoleOut.println("The pre-processor stopped the patch: " + preProcessor.getErrorMsg());
			System.exit(2);
		}
		PrePostProcessInterface postProcessor = (PrePostProcessInterface) newInstance(loader, patch.getProperty("postProcessor"));
		if (postProcessor.install(patchProp) != 1) {
			ConsoleOut.println("The post-processor failed: " + postProcessor.getErrorMsg());
			System.exit(2);
		}
		ConsoleOut.println("Patch applied");
		System.exit(0);
	}

	private static Object newInstance(ClassLoader loader, String className) throws Exception {
		return loader.loadClass(className).getDeclaredConstructor().newInstance();
	}
}
