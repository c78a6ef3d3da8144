package com.adventnet.nfg.utils;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NFGLogger {
    
    private static Logger logger = null;
    private static NFGLogger nfgLogger = null;
    public static String server_Home = System.getProperty("server.home");
    
    
    /**
     * A lazy singleton: the handler is attached only once even with concurrent first calls.
     * nfgLogger is not volatile, so the check before the lock has no memory guarantee.
     */
    public static final NFGLogger getInstance()
    {
    	if(nfgLogger != null){
    		return nfgLogger;
    	}
        synchronized(NFGLogger.class){
            if(nfgLogger == null) {
            	nfgLogger = new NFGLogger();
                initializeLogger();
            }
        }
        return nfgLogger;
    }
    
    /**
     * NFGLogger constructor will take care of creating the logs
     * directory if it is not there.
     */
     private NFGLogger(){
         //create logs directory
         createDirectory(server_Home + File.separator + "logs");
    }

     /**
      * initializeLogger() sets up the file handler, formatter and level used for logging
      */
     public static void initializeLogger()
     {
         logger = Logger.getLogger(NFGLogger.class.getName());
         FileHandler fHand = null;
         try{
             // A 10,000,000-byte limit with a single file, in append mode, so one debug.txt is
             // kept in place of rotating backups.
             fHand =  new FileHandler(server_Home + 
            		 File.separator + "logs" + File.separator + "debug.txt",
            		 1000*10000, 1, true);
             logger.addHandler(fHand);
             MyFormatter formatter = new MyFormatter();
             fHand.setFormatter(formatter);
             // Stops records from also going to the console through the root logger.
             logger.setUseParentHandlers(false);
             String loglevel = System.getProperty("LOGLEVEL");
             // An unknown LOGLEVEL value leaves the level unset, so it is inherited from the
             // parent logger rather than forced to INFO.
             if(loglevel != null){
            	 if("ALL".equalsIgnoreCase(loglevel)){
            		 logger.setLevel(Level.ALL);
            	 } else if("FINER".equalsIgnoreCase(loglevel)) {
            		 logger.setLevel(Level.FINER);
            	 } else if("FINE".equalsIgnoreCase(loglevel)) {
            		 logger.setLevel(Level.FINE);
            	 }
             } else {
            	 logger.setLevel(Level.INFO);
             }
         } catch(SecurityException secExcep) {
             secExcep.printStackTrace();
         } catch(IOException ioExce) {
             ioExce.printStackTrace();
         }
     }


     /**
      * getLogger() will return the logger object to other classes
      */
     public Logger getLogger(){
    	 return logger;
     }

     /**
      * create directory if not present
      */
     private void createDirectory(String path){
         File dir = new File(path);
         if(!dir.isDirectory()){
             dir.mkdirs();
         }
     }
}
