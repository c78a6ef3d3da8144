/*
 * Sends a STATUS_CHECK to the server about every five minutes from a background thread that init
 * starts. The thread loops forever, printing any exception and continuing. Each init call starts a
 * new thread on a new instance, separate from the one getInstance returns.
 */
package com.adventnet.nfg.utils;

import com.adventnet.nfg.request.NFGServletComm;

import java.util.logging.Logger;

public class NFGStatusUpdater implements Runnable {

	public final static Logger LOG = Logger.getLogger(NFGLogger.class.getName());
	private static final Object LCKOBJ = new Object();
	private static Thread runningTrd = null;
	public static NFGStatusUpdater nfgStatus = null;

	public static NFGStatusUpdater getInstance() {
		if (nfgStatus == null) {
			synchronized (NFGStatusUpdater.class) {
				nfgStatus = new NFGStatusUpdater();
			}
		}
		return nfgStatus;
	}

	@Override
	public void run() {
		for (;;) {
			try {
				synchronized (LCKOBJ) {
					// The wait ends after 300000 ms (five minutes), or earlier if LCKOBJ is
					// notified, so each check follows a full wait unless woken.
					LCKOBJ.wait(300000);
				}
				LOG.info("NFGStatus update..." + System.currentTimeMillis());
				NFGServletComm.getInstance().performOperation(NFGServletComm.STATUS_CHECK);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public static void init(){
		runningTrd = new Thread( new NFGStatusUpdater() );
		runningTrd.start();
		LOG.info("NFGStatus thread started...");
	}
	
}
