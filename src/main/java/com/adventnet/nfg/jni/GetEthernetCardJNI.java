/*
 * Loads a native library when the class is first initialised, then calls its getNIC method with
 * server.home plus a trailing backslash, from either main or getEthernetCards. On Windows the
 * library is found by name; elsewhere libEthernetCard.so is loaded by absolute path under
 * server.home/lib/native, so server.home must be set before the class is first used.
 */
package com.adventnet.nfg.jni;

import com.adventnet.nfg.utils.NFGLogger;

import java.io.File;
import java.util.logging.Logger;

public class GetEthernetCardJNI {
	public static final Logger LOG = Logger.getLogger(NFGLogger.class.getName());
	static {
		boolean isWindows = System.getProperty("os.name").toLowerCase().contains("windows");

		if (isWindows) {
			System.loadLibrary("EthernetCard");
		} else {
			String server = System.getProperty("server.home");
			System.load(server + File.separator + "lib" + File.separator + "native" + File.separator+"libEthernetCard.so");
		}

	}

	private native void getNIC(String path);

	public static void main(String[] args) {
		String currentDirectory = System.getProperty("server.home");
		LOG.info("current working directory====" + currentDirectory);
		new GetEthernetCardJNI().getNIC(currentDirectory + "\\");
	}

	public static void getEthernetCards() {

		String curDirectory = System.getProperty("server.home");
		LOG.info("current working directory====" + curDirectory);
		new GetEthernetCardJNI().getNIC(curDirectory + "\\");
	}
}
