/*
 * Loads the NFGenerator native library at class initialisation, and both branches of the static
 * block load the same name. The static start() creates and starts a new thread on each call,
 * keeping only the latest one in nfgJNIThread. That thread's run passes the native start
 * server.home, a backslash, an underscore and NFGServletComm.flowCount as read at that moment; for
 * example, "C:\nfg" and 3 give "C:\nfg\_3".
 */
package com.adventnet.nfg.jni;

import com.adventnet.nfg.request.NFGServletComm;
import com.adventnet.nfg.utils.NFGLogger;

import java.util.logging.Logger;

public class NetFlowGenJNI implements Runnable {
	private static Thread nfgJNIThread = null;
	public static final Logger LOG = Logger.getLogger(NFGLogger.class.getName());

	static {
	    boolean isWindows = System.getProperty("os.name").toLowerCase().contains("windows");

	    if (isWindows) {
	      System.loadLibrary("NFGenerator");
	    } else {
	      System.loadLibrary("NFGenerator");
	    }
	}

	private native void start(String path);
	
	public static void main(String[] args) {
		String currentDirectory = System.getProperty("server.home");
		LOG.info("current working directory====" + currentDirectory);
		new NetFlowGenJNI().start(currentDirectory+"\\_"+NFGServletComm.flowCount);
	}

	public static void start() {
		nfgJNIThread = new Thread(new NetFlowGenJNI());
		nfgJNIThread.start();
		
		
	}

	@Override
	public void run() {
		 String curDirectory = System.getProperty("server.home");
			LOG.info("command====" + curDirectory+"\\_"+NFGServletComm.flowCount);

			
		start(curDirectory+"\\_"+NFGServletComm.flowCount);
	}

}
