/*
 * Starts the sensor process. main loads conf/sensor/Conf.properties into nfgProp, treats a missing
 * SENSOR_ID as a cold start, and derives the unique ID and the DPI flag. It then sets the key and
 * trust store passwords, registers with the server at targetURL, and finally starts the status
 * updater, the DPI and/or NetFlow engines and the speed test thread. readConf must run first
 * because every later step reads nfgProp, and formURL runs inside initNFG before the certificate
 * calls that need targetURL.
 */
package com.adventnet.nfg.service;

import com.adventnet.dpi.jni.DPIJNI;
import com.adventnet.dpi.utils.DPIDataSender;
import com.adventnet.nfg.jni.NetFlowGenJNI;
import com.adventnet.nfg.request.NFGServletComm;
import com.adventnet.nfg.utils.NFGLogger;
import com.adventnet.nfg.utils.NFGSecurity;
import com.adventnet.nfg.utils.NFGStatusUpdater;
import com.adventnet.speedtest.SpeedTestThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NetFlowGeneratorService {
 
	public static Properties nfgProp ;
	public static boolean isColdStart = false;
	public static boolean isHTTPS = true;
	public static String targetURL = null;
	public final static Logger LOG = Logger.getLogger(NFGLogger.class.getName());
	public static String nfgUID = null;
	public static boolean isDPI = false;
	public static boolean isNFATrusted = false;
	public static int sensorType;
	
	public static void main(String ar[]) throws Exception {
		NFGLogger.getInstance();
		nfgProp = readConf();
		if( ! nfgProp.containsKey( "SENSOR_ID" ) ) {
			isColdStart = true;
		}
		if(!isColdStart && nfgProp.containsKey("UNIQUE_ID") ) {
			// The value is laid out as "cipher_key", and decryptWithKey takes the key first. A
			// value without "_" throws ArrayIndexOutOfBoundsException out of main.
			String[] keys = nfgProp.getProperty( "UNIQUE_ID" ).split("_");
			nfgUID = NFGSecurity.getInstance().decryptWithKey(keys[1],keys[0]);
		}
		// When both keys are present, UNIQUE_ID_NE wins because it is assigned last.
		if(!isColdStart && nfgProp.containsKey("UNIQUE_ID_NE") ) {
			nfgUID = nfgProp.getProperty( "UNIQUE_ID_NE" );
		}
		if(nfgProp.containsKey("SENSOR_TYPE")){
			sensorType = Integer.parseInt(nfgProp.getProperty("SENSOR_TYPE"));
			// Going by the start checks below, 0 starts NetFlow only, 1 starts DPI only and 2
			// starts both. A missing SENSOR_TYPE leaves sensorType at 0 (NetFlow only), and a
			// non-numeric value throws out of main.
			if(sensorType == 1 || sensorType == 2 ){
				isDPI = true;
			}
		}
		// Runs before initNFG so that the store passwords are already set when the HTTPS
		// certificate and registration calls are made.
		loadCertificateStoreProps();
		initNFG();
		if( !nfgProp.containsKey( "SENSOR_NIC" )){
			loadFromFile();
		}
		NFGStatusUpdater.init();
		LOG.info( "OS Name===" + System.getProperty("os.name"));
		if(sensorType == 1 || sensorType == 2){
			startDPI();
		}
		if(sensorType == 0 || sensorType == 2){
			startNFG();
		}
		SpeedTestThread.start();
	}

	/**
	 * On Windows the first line of EthernetSelected.txt is the NIC name itself. Elsewhere it is a
	 * 1-based line number into EthernetAvailable.txt, and the NIC is the first comma field of that
	 * line. For example, "2" with lines "eth0,..." and "eth1,..." gives eth1.
	 */
	private static void loadFromFile() {
		try {
		    String fname =  System.getProperty("server.home") + File.separator + "conf" +  File.separator + "EthernetSelected.txt";
		    File file = new File( fname );
		    BufferedReader br = new BufferedReader(new FileReader( file ));
		    String st;
		    boolean isWindows = System.getProperty("os.name").toLowerCase().contains("windows");
		    Properties p = new Properties();
		    if( isWindows ){
		    	if( (st = br.readLine()) != null ){
		    		p.setProperty( "SENSOR_NIC" , st );
		    	}
		    }else {
		    	int num = 0;
		    	int count = 0;
		    	if((st = br.readLine()) != null){
		    		st = st.replaceAll("\"", "");
		    		num = Integer.parseInt(st);
		    	}
		    	String ethFileName =  System.getProperty("server.home") + File.separator + "conf" +  File.separator + "EthernetAvailable.txt";
		    	File ethFile = new File( ethFileName );
			    BufferedReader brEth = new BufferedReader(new FileReader( ethFile ));
			    String str;
		    	while ((str = brEth.readLine()) != null){
		    		count++;
		    		LOG.info(" SENSOR_NIC Linux:: " + str);
		    		// If the number matches no line, st keeps the number text (for example "5")
		    		// and that text is stored as SENSOR_NIC.
		    		if(count == (num)){
			    		String[] nic = str.split(",");
			    		st = nic[0];
			    	}
		    	}
		    	brEth.close();
		    	LOG.info("Selected NI Linux:: " + st);
		    	p.setProperty( "SENSOR_NIC" , st );
		    }
		    br.close();
		    LOG.info("Selected NI :: " + st);
		    // The NIC is set both in memory and in the set persisted through storeConfig, so the
		    // next start finds SENSOR_NIC and skips this file lookup.
		    nfgProp.setProperty( "SENSOR_NIC" , st );
		    NFGServletComm.storeConfig(p);
		}
		catch(Exception ex){
			ex.printStackTrace();
			LOG.info("Exception while loading EthernetSelected.txt :: "+ ex.getMessage());
		}
	}
	
	/**
	 * A missing or unreadable file ends the process with status 1.
	 */
	private static Properties readConf() {
		String fname =  System.getProperty("server.home") + File.separator + "conf" +  File.separator + "sensor" +  File.separator +  "Conf.properties";
		Properties p = null;
		try {
			File propFile = new File(fname);
			p = new Properties();
			try (FileInputStream in = new FileInputStream( propFile )) {
				p.load(in);
			}
		} catch (Exception e) {
			LOG.info("Exception while loading Conf.properties :: " + e.getMessage());
			System.exit(1);
		}
		// Both store paths are relative, so they resolve against the working directory, and both
		// point to the same file.
		System.setProperty( "javax.net.ssl.trustStore" , "conf/itom.truststore" );
		System.setProperty( "javax.net.ssl.keyStore" , "conf/itom.truststore" );
		return p;
	}

	/**
	 * Any failure during registration ends the process with status 10.
	 */
	private static void initNFG() {
		formURL();
		if( isColdStart ){
			try {
				// On a cold start the server certificate is checked before it is trusted, then
				// INSTALL is sent; in the other case it is trusted directly and WARM_START is sent.
				NFGServletComm.getInstance().checkAndTrustNFACertificate( targetURL );//for Cold start
				NFGServletComm.getInstance().performOperation(NFGServletComm.INSTALL);
			} catch (Exception e) {
				e.printStackTrace();
				System.exit( 10 );
			}
		}else {
			try {
				NFGServletComm.getInstance().trustNFACertificate( targetURL );
				NFGServletComm.getInstance().performOperation(NFGServletComm.WARM_START);
			} catch (Exception e) {
				e.printStackTrace();
				System.exit( 10 );
			}
		}
	}

	private static void formURL() {
		targetURL = "https://" + nfgProp.getProperty("NFA_HOST_NAME") + ":"
				+ nfgProp.getProperty("NFA_WEB_PORT") + "/servlets/NFGServlet?";
	}
	
	private static void startNFG(){
		NetFlowGenJNI.start();
	}
	
	private static void startDPI(){
		DPIDataSender.init();
        DPIJNI.start();
	}
	
	/**
	 * Launches the restart script from user.dir, waits two seconds, then exits with status 1. If
	 * the launch throws, the trace is printed and the method returns, so the JVM keeps running.
	 */
	public static void restartService() {
		try {
			boolean isWindows = System.getProperty("os.name").toLowerCase().contains("windows");
			String cmd = null;
			if( isWindows ){
				cmd = "cmd /c NFGRestart.bat";
				LOG.info("the command :" + cmd + "==" + System.getProperty("user.dir") );
			}else {
				cmd = "./NFGRestart.sh"; 
				LOG.info("the command :" + cmd );
			}
			Runtime rn = Runtime.getRuntime();
			rn.exec(cmd, null, new File(System.getProperty("user.dir")));
			Thread.sleep( 2000 );
			System.exit( 1 );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	 /**
	  * On the first run it makes a random password, encrypts it with a fresh random key, and saves
	  * "cipher_key" under sslPass; it also sets both store password properties to the plain value.
	  * Later runs decrypt sslPass and set the same properties. A file without sslPass fails at the
	  * split with a NullPointerException.
	  */
	 public static void loadCertificateStoreProps(){
    	List<String> certificateStoreList= Arrays.asList("javax.net.ssl.trustStorePassword" , "javax.net.ssl.keyStorePassword");
    	File itomCertificateStoreFile = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "itom_certificate_store.properties");
    	Properties itomCertificateStoreProps = new Properties();
    	if (!itomCertificateStoreFile.exists()) {
    		String plainKey = NFGSecurity.getInstance().getSecureRandomKey();
    		String encryptionKey = NFGSecurity.getInstance().getBase64RandomKey();
            String encryptedText = NFGSecurity.getInstance().encryptWithKey(encryptionKey, plainKey);
    		itomCertificateStoreProps.put("sslPass" , encryptedText + "_" + encryptionKey);
    		for(String certificateStore: certificateStoreList){
    			System.setProperty(certificateStore, plainKey);
    		}
    		storeFile(itomCertificateStoreFile, itomCertificateStoreProps, "ITOM Certificate Store Details - Fresh start values");
    	} else {
    		itomCertificateStoreProps = loadProperties(System.getProperty("server.home") + File.separator + "conf" + File.separator + "itom_certificate_store.properties");
    		String valueStr = itomCertificateStoreProps.getProperty("sslPass");
    		String[] value = valueStr.split("_");
    		String decryptionKey = value[1];
    		String cipherText = value[0];
    		String plainKey = NFGSecurity.getInstance().decryptWithKey(decryptionKey , cipherText);
    		for(String certificateStore: certificateStoreList){
    			System.setProperty(certificateStore, plainKey);
    		}
    	}
    }
    
    /**
     * Overwrites the file. Errors from writing or closing are printed, not thrown, so the caller
     * cannot tell whether the write succeeded.
     */
    public static void storeFile(File propsFile, Properties props, String commentStr){
        FileOutputStream fout = null;
        try{
            fout = new FileOutputStream(propsFile);
            props.store(fout, commentStr);
        } catch (Exception e){
            e.printStackTrace();
        } finally{
            try{
                if (fout != null) fout.close();
            } catch (Exception e){
            	e.printStackTrace();
            }
        }
    }
    
    /**
     * A missing file or a read error returns an empty Properties, so callers see absent keys
     * rather than an exception.
     */
    public static Properties loadProperties(String fileName){
        Properties props = new Properties();
        File propsFile = new File(fileName);
        if (propsFile.exists()){
            try{
            	try (FileInputStream fs = new FileInputStream(propsFile)) {
                        props.load(fs);
                }    
            } catch (Exception e){
                LOG.log(Level.INFO, "loadProperties() :: Error occured.", e);
                e.printStackTrace();
            } 
        }
        return props;
    }
    
}
