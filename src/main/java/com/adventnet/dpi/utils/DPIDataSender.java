/*
 * Moves data files from DPI/Send under the server home into DPI/DPIData, zips that folder into
 * DPI/DPIZip, records each zip's SHA-256 in zipCheck and queues the zip's name with SendFiles.
 * init starts this polling thread and the SendFiles thread. Each cycle waits up to 30 seconds and
 * moves files, and it zips and queues only if at least one file moved. SendFiles reads zipCheck to
 * verify a zip before uploading it.
 */
package com.adventnet.dpi.utils;

import com.adventnet.nfg.service.NetFlowGeneratorService;
import com.adventnet.nfg.utils.NFGLogger;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class DPIDataSender implements Runnable
{
    public static final Logger LOG = Logger.getLogger(NFGLogger.class.getName());
    private static final Object LCKOBJ = new Object();
    private static Thread dpiDataThread = null;
    public static DPIDataSender dpiData = null;
    
    public static String dpi_send = NFGLogger.server_Home + File.separator + "DPI" + File.separator + "Send";
    public static String dpi_data = NFGLogger.server_Home + File.separator + "DPI" + File.separator + "DPIData";
    public static String dpi_zip = NFGLogger.server_Home + File.separator + "DPI" + File.separator + "DPIZip";
    /**
     * Maps a zip's full path (dpi_zip, separator, name) to its lowercase hex SHA-256; SendFiles
     * builds the same key from the queued name.
     */
    public static ConcurrentHashMap<String,String> zipCheck = new ConcurrentHashMap<String,String>();
    public static SendFiles dpiSenderThread;

    public static DPIDataSender getInstance()
    {
        if(dpiData==null)
        {
            synchronized(DPIDataSender.class){
                dpiData = new DPIDataSender();
            }
        }
        return dpiData;
    }

    public void run()
    {
        try
        {
            // The first cycle starts only after this delay plus the 30-second wait below; by then
            // init has created SendFiles and its filesToSend queue, which sendZipFile locks on.
            Thread.sleep(5000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        
        File theDir = new File(dpi_data);
        if (!theDir.exists())
        {
            theDir.mkdirs();
        }
        
        while(true)
        {
            try
            {
                synchronized (LCKOBJ){
                    // Returns after 30 seconds unless another thread notifies LCKOBJ, so this sets
                    // the polling interval.
                    LCKOBJ.wait(30*1000L);
                }
                
                int fileCount = moveFiles();// move all normal DPI files to another folder tobe zipped and continue pool collection;
                                
                if(fileCount > 0)
                {
                    String zipFileName = zipFiles(); //zipping the data files from normal data folder
                    
                    SendFiles.sendZipFile(zipFileName);
                }
            }
            catch(Exception ex)
            {
                // A failure in one cycle is printed and the loop goes on, so the thread keeps
                // polling.
                ex.printStackTrace();
            }
        }
    }
    
    public static void init()
    {
        //starting the thread
        dpiDataThread = new Thread(new DPIDataSender());
        // The polling thread starts first, then the sender; SendFiles.getInstance deletes leftover
        // zips in dpi_zip before the sender thread starts.
        dpiDataThread.start();

        //starting the sender thread
        dpiSenderThread = SendFiles.getInstance();
        dpiSenderThread.start();
    }
    
    /**
     * The count covers the files moved; directories and files whose rename failed are left out.
     */
    private int moveFiles() //Move data to the newly created DPIData folder
    {
    	
        File folder = new File(dpi_send);
        ArrayList<String> fileList = new ArrayList<String>();
        if(!folder.exists())
        {
        	return 0;
        }
        
        File dataDir = new File(dpi_data);
        if (!dataDir.exists())
        {
            dataDir.mkdirs();
        }
        
        File[] listOfFiles = folder.listFiles(); 
        for (int i = 0; i < listOfFiles.length; i++)
        {
            // A failed rename leaves the file in Send, and the next cycle tries it again.
            if (listOfFiles[i].isFile() && listOfFiles[i].renameTo(new File(dpi_data + File.separator + listOfFiles[i].getName())))
            {
                fileList.add(listOfFiles[i].toString());
            }
        }
        
        return fileList.size();
    }
    
    /**
     * Returns the full paths of the plain files in dpi_data, or null when the folder is missing.
     */
    private ArrayList<String> getFileList()
    {
        File folder = new File(dpi_data);
        ArrayList<String> fileList = new ArrayList<String>();
        if(!folder.exists())
        {
            return null;
        }
        
        File[] listOfFiles = folder.listFiles(); 
        for (int i = 0; i < listOfFiles.length; i++)
        {
            if (listOfFiles[i].isFile())
            {
                fileList.add(listOfFiles[i].toString());
            }
        }
        
        return fileList;
    }
    
    private String zipFiles()
    {
        File theDir = new File(dpi_zip);
        if (!theDir.exists())
        {
            theDir.mkdirs();
        }
        
        // Sensor ID S and current millis T give DPIData_S_T; ZipUtils appends .zip to it.
        String fname = "DPIData_"+NetFlowGeneratorService.nfgProp.get("SENSOR_ID") + "_" + System.currentTimeMillis();
        String dst = dpi_zip + File.separator + fname;            
        ZipUtils zip = new ZipUtils(dpi_data,dst);
        // zipNow writes dst.zip from the txt files in dpi_data and then deletes the plain files in
        // dpi_data.
        zip.zipNow();
        try
        {
        File zipDataFile = new File(dst+".zip");
        MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
        //Get the checksum
        String checksum = getFileChecksum(sha256Digest,zipDataFile);
        // If no zip was written, getFileChecksum returns null and ConcurrentHashMap rejects a null
        // value with an exception that is caught below, so no entry is stored and SendFiles later
        // drops the queued name.
        zipCheck.put(dst+".zip",checksum);
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
            
        // Only the bare name is queued; SendFiles resolves it against dpi_zip.
        return fname+".zip";
    }
    
    /**
     * Feeds the file to the digest in 1024-byte chunks and returns the result as lowercase hex, or
     * null if the file cannot be opened or read; digest() also resets the MessageDigest that was
     * passed in.
     */
    public String getFileChecksum(MessageDigest digest, File file)
    {
           //Get file input stream for reading the file content
           FileInputStream fis = null;
           try
           {
               fis = new FileInputStream(file);
             
           //Create byte array to read data in chunks
           byte[] byteArray = new byte[1024];
           int bytesCount = 0; 
             
           //Read file data and update in message digest
           while ((bytesCount = fis.read(byteArray)) != -1)
           {
               digest.update(byteArray, 0, bytesCount);
           }
         
           //Get the hash's bytes
           byte[] bytes = digest.digest();
         
           //Convert it to hexadecimal format
           StringBuilder sb = new StringBuilder();
           for(int i=0; i< bytes.length ;i++)
           {
               // Adding 0x100 forces three hex digits, so substring(1) keeps two with any leading
               // zero: byte 0x0a gives 266, then "10a", then "0a".
               sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
           }
           //return complete hash
           return sb.toString();
           }
           catch(Exception ex){
        	   ex.printStackTrace();
        	   return null;
           }
           finally
           {
           	try{
           	if(fis!=null)
           		fis.close();
           	}catch(Exception e){}
           }
       }
    
}
