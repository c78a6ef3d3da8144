/*
 * Restarts the sensor from a separate JVM. After a ten-second pause it deletes the NFG and DPI
 * directories under server.home, then launches either the sum script with -true (when the single
 * argument is applyPPM) or the SensorService launcher. The process then exits with status 1,
 * whether or not the launch worked.
 */
package com.adventnet.nfg.service;

import com.adventnet.nfg.utils.NFGLogger;

import java.io.File;
import java.util.logging.Logger;

public class NFGServiceRestart {
	public static Logger logger = Logger.getLogger(NFGLogger.class.getName());

	public static void main(String[] args) throws Exception {
		NFGLogger.getInstance();
		try {
			Thread.sleep(10000);
			deleteDirectory(new File(System.getProperty("server.home") + File.separator + "NFG"));
			deleteDirectory(new File(System.getProperty("server.home") + File.separator + "DPI"));
			String oper = "";
			// Only exactly one argument is read, with its quotes stripped so a quoted "applyPPM"
			// still matches; any other argument count leaves oper empty and selects the
			// SensorService launcher.
			if (args.length == 1) {
				oper = args[0].replaceAll("\"", "");
			}
			boolean isWindows = System.getProperty("os.name").toLowerCase().contains("windows");
			String cmd = null;
			if (isWindows) {
				if ("applyPPM".equalsIgnoreCase(oper)) {
					cmd = "cmd /c sum.bat -true";
				} else {
					cmd = "cmd /c SensorService.bat -t";
				}
				logger.info("the command :" + cmd + "==" + System.getProperty("user.dir"));
			} else {
				if ("applyPPM".equalsIgnoreCase(oper)) {
					cmd = "./sum.sh -true";
				} else {
					cmd = "./SensorService start";
				}
				logger.info("the command :" + cmd);
			}
			Runtime rn = Runtime.getRuntime();
			// The script names are relative, so they resolve against user.dir, which is also
			// passed as the child's working directory; exec returns without waiting for the child.
			rn.exec(cmd, null, new File(System.getProperty("user.dir")));
		} catch (Exception e) {
			logger.info("exception while restarting : " + e.getMessage());
			e.printStackTrace();
		}
		logger.info("Going to exit");
		Thread.sleep(1000);
		System.exit(1);
	}

	/**
	 * Depth-first: children are removed before their parent, and the first child that fails stops
	 * the walk and returns false, leaving the rest in place. A plain file skips the loop and is
	 * deleted directly; a missing path also reaches delete, which returns false.
	 */
	public static boolean deleteDirectory(File dir) {
		if (dir.isDirectory()) {
			File[] children = dir.listFiles();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDirectory(children[i]);
				if (!success) {
					return false;
				}
			}
		}
		// The directory is now empty so delete it
		logger.info("removing file or directory : " + dir.getName());
		return dir.delete();
	}
}
