/*
 * Command-line helper selected by its first argument. Action 1 needs exactly seven arguments: it
 * sends INSTALL with host, HTTPS flag, port, sensor name, installation key and sensor type, lists
 * the ethernet cards, then exits with status 1 after five seconds. Action 2 needs exactly two
 * arguments and exits with 1 if the number fits within EthernetAvailable.txt, or 2 if not. A wrong
 * argument count exits with 5, and any other action value simply returns.
 */
package com.adventnet.nfg.utils;

import com.adventnet.nfg.jni.GetEthernetCardJNI;
import com.adventnet.nfg.request.NFGServletComm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Properties;
import java.util.logging.Logger;

public class NFGInstallUtil {

	public static final int INSTALL_SENSOR = 1;
	public static final int GET_ETHERNET_CARDS = 2;
	public final static Logger LOG = Logger.getLogger(NFGLogger.class.getName());

	public static void main(String arg[]) {
		// A non-numeric or missing first argument throws before any action runs.
		int action = Integer.parseInt( arg[0] );
		switch ( action ) {
		case INSTALL_SENSOR:
			NFGLogger.getInstance();
			if( arg.length == 7 ){
				setNFGConfig(arg);
				GetEthernetCardJNI.getEthernetCards();
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				System.exit(1);
			}else {
				LOG.info("Error in NFGInstallUtil input param length" );
				System.exit(5);
			}
			break;
		case GET_ETHERNET_CARDS:
			if(arg.length == 2){
				boolean val = validateInputNumber(arg);
				if(val){
					System.exit(1);
				}else{
					System.exit(2);
				}
			}else{
				LOG.info("Error in NFGInstallUtil input param length" );
				System.exit(5);
			}
			System.exit(1);
		break;
		default:
			break;
		}
	}

	private static void setNFGConfig(String[] params) {
		Properties p = new Properties();
		// Quotes are stripped from every value, so quoted installer arguments are stored bare.
		p.setProperty("NFA_HOST_NAME", params[1].replaceAll("\"", ""));
        p.setProperty("IS_HTTPS", params[2].replaceAll("\"", ""));
        p.setProperty("NFA_WEB_PORT", params[3].replaceAll("\"", ""));
        p.setProperty("SENSOR_NAME", params[4].replaceAll("\"", ""));
        p.setProperty("INSTALLATION_KEY", params[5].replaceAll("\"", ""));
        p.setProperty("SENSOR_TYPE", params[6].replaceAll("\"", ""));
        NFGServletComm.getInstance().performOperation(NFGServletComm.INSTALL,  p );
	}

	/**
	 * Builds the same Conf.properties path that the service reads at startup.
	 */
	public static String getNFGPropFile( ) {
		return System.getProperty("server.home") + File.separator + "conf" +  File.separator + "sensor" +  File.separator +  "Conf.properties";
	}
	
	private static boolean validateInputNumber(String[] params){
		int line = getNumberOfLines();
		String input = params[1].replaceAll("\"", "");
		// With three lines, "3" passes and "4" fails; zero or a negative number also passes. If
		// the file cannot be read, the count is 0, so every positive input fails.
		if( Integer.valueOf(input) <= line ){
			return true;
		}
		return false;
	}

	/**
	 * Counts every line, including blank ones, and returns 0 on any read error.
	 */
	private static int getNumberOfLines(){
		try{
			String ethFileName =  System.getProperty("server.home") + File.separator + "conf" +  File.separator + "EthernetAvailable.txt";
	    	File ethFile = new File( ethFileName );
		    BufferedReader brEth = new BufferedReader(new FileReader( ethFile ));
		    String st;
		    int count = 0;
		    while ((st = brEth.readLine()) != null){
	    		count++;
	    	}
		    brEth.close();
		    return count;
		}
		catch(Exception e){
			e.printStackTrace();
			return 0;
		}
	}
}
