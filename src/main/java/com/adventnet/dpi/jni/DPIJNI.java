/*
 * Loads the NFADPI native library when the class is first used, then passes the native start
 * method the server.home property with a backslash appended, either on the calling thread through
 * main or on a new thread through the static start.
 */
package com.adventnet.dpi.jni;

import com.adventnet.nfg.utils.NFGLogger;

import java.util.logging.Logger;

public class DPIJNI implements Runnable
{
	private static Thread dpiJNIThread = null;
	public static final Logger LOG = Logger.getLogger(NFGLogger.class.getName());
	
	static 
	{
		boolean isWindows = System.getProperty("os.name").toLowerCase().contains("windows");
		if(isWindows)
		{
			System.loadLibrary("NFADPI");
		}
		else
		{
			System.loadLibrary("NFADPI");
		}
	}
	private native void start(String path);

	public static void main(String[] args)
	{
		String currentDirectory = System.getProperty("server.home");
		LOG.info("current working directory===="+currentDirectory);
		new DPIJNI().start(currentDirectory + "\\");
	}


	/**
	 * Returns at once because the native call runs on dpiJNIThread; calling start again overwrites
	 * that reference.
	 */
	public static void start()
	{
		dpiJNIThread = new Thread(new DPIJNI());
		dpiJNIThread.start();
	}
	public void run()
	{
		String curDirectory = System.getProperty("server.home");
		LOG.info("command===="+curDirectory + "\\");
		start(curDirectory + "\\");
	}
}
