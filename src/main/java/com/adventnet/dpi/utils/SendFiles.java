/*
 * Runs one background thread that uploads queued DPI zip files from DPIDataSender.dpi_zip to
 * NetFlowGeneratorService.targetURL over HTTPS. sendZipFile appends a name to the shared
 * filesToSend Vector and notifies the thread. run sends from the head while the queue has entries,
 * then waits up to 60 seconds on the queue. Before each upload the zip's SHA-256 is recomputed and
 * must match the value DPIDataSender stored in zipCheck. getInstance creates the queue and deletes
 * leftover zips when it first builds the singleton, so it must run before sendZipFile.
 */
package com.adventnet.dpi.utils;

import com.adventnet.nfg.service.NetFlowGeneratorService;
import com.adventnet.nfg.utils.NFGLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.SocketException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

public class SendFiles extends Thread {

    private static final Logger LOGGER = Logger.getLogger(NFGLogger.class.getName());
    public static final int DPI_FILE_TYPE     = 1;
	public static final String DPIDATA_FILENAME_PATTERN = "DPIData";

	/**
	 * Holds bare zip names in arrival order; only index 0 is read or removed.
	 */
	public static Vector filesToSend;
    
    private static SendFiles instance = null;

    public static SendFiles getInstance(){
        if (instance != null) {
            return instance;
        }
        synchronized(SendFiles.class){
            // The second check under the lock ensures that two threads racing past the first check
            // build only one instance.
            if(instance ==null){
                instance = new SendFiles();
            }
        }
        return instance;
    }
    
    private SendFiles() {
			filesToSend = new Vector();
            // Runs before the thread starts, so zips from an earlier run are gone before anything
            // new is queued.
            deleteUnSentFile();
    }

    @Override
    public void run() {
        LOGGER.info("DPI Data sender thread started...");

        while(true){

            if(!filesToSend.isEmpty()){
                LOGGER.info("filestosend : "+filesToSend);
            }

            // Each call handles only the head; a file the server has not confirmed stays at the
            // head, so this loop retries it until it is confirmed or dropped.
            while(!filesToSend.isEmpty()) {

                try{
                    sendFileToNFA();
                }
                catch(Exception e){
                    e.printStackTrace();

                    try{
                        filesToSend.wait(30*1000L);
                    }
                    catch(InterruptedException e1){
                        e1.printStackTrace();
                    }
                }
            }

            synchronized(filesToSend){
                try {
                    // Woken early by sendZipFile's notifyAll when a name is queued; otherwise the
                    // queue is checked again after 60 seconds.
                    filesToSend.wait(60*1000L);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void sendFileToNFA() {

        if(filesToSend.size()==0)
        {
            return;
        }

        executeSendHTTPSReq();
        
    }
    
    public static void sendZipFile(String fileName){

		synchronized(filesToSend){

			try {

					// A null name is not queued, but waiters are still notified.
					if(fileName != null)
						filesToSend.add(fileName);
					
					filesToSend.notifyAll();
				}
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
    }
    
    //delete all the old zip files which was not sent to server in previous session.
    public void deleteUnSentFile() {
    	
        File folder = new File(DPIDataSender.dpi_zip);
        if(!folder.exists())
        {
        	return;
        }
        
        File[] listOfFiles = folder.listFiles(); 
        for (int i = 0; i < listOfFiles.length; i++)
        {
            if (listOfFiles[i].isFile())
            {
                // Every plain file here goes, since zipCheck starts empty in each run and these
                // zips could not match a stored checksum.
                listOfFiles[i].delete();
            }
        }
        // Called from the constructor, this logs the newly created, empty queue before clearing
        // it.
        LOGGER.log(Level.INFO, "Files deleted are {0}", filesToSend);
        filesToSend.clear();

    }

	/**
	 * Works only on the head of the queue. A file leaves the queue when its name or checksum is
	 * rejected, when the server answers HAS_DPI_UPDATED true, or on a non-socket error; after a
	 * socket error or a false answer it stays and is sent again after 30 seconds.
	 */
	public static void executeSendHTTPSReq()
	{
			HttpsURLConnection connection = null;
			BufferedOutputStream sout = null;
			FileInputStream fin = null;
			long stTime = System.currentTimeMillis();
			
			String fileName=(String)filesToSend.get(0);
			
			// getFileExt returns the text after the last dot, so DPIData_S_T.zip passes.
			String ext = DPIEngineInfo.getInstance().getFileExt(fileName);
        	if(!"zip".equalsIgnoreCase(ext)) {
        		LOGGER.info("Invalid zip file===="+fileName);
        		filesToSend.remove(0);
        		return;
        	}
			
			try
			{
				String zipFile= DPIDataSender.dpi_zip + File.separator + fileName;
				
				File zipDataFile = new File(zipFile);
				MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
				String checksum = DPIDataSender.getInstance().getFileChecksum(sha256Digest,zipDataFile);
				
				// The key is dpi_zip plus the name, built the same way DPIDataSender stored it; a
				// missing entry or a changed file drops the name and deletes the zip.
				if(checksum == null || !checksum.equalsIgnoreCase(DPIDataSender.zipCheck.get(zipFile))) {
					LOGGER.info("Invalid zip file - checksum not matching===="+fileName);
					filesToSend.remove(0);
					zipDataFile.delete();
					return;
				}
				
				LOGGER.info("Going to send file===="+fileName);
				
				//Http Connection
				 connection = (HttpsURLConnection) new URL(
				NetFlowGeneratorService.targetURL).openConnection();
				 
				connection.setDoOutput(true);
				connection.setDoInput(true);
				// The sensor ID, unique ID, file name and checksum travel as request headers, and
				// the body is the raw zip.
				connection.setRequestProperty("SENSOR_ID", NetFlowGeneratorService.nfgProp.getProperty("SENSOR_ID"));
				connection.setRequestProperty("UNIQUE_ID", NetFlowGeneratorService.nfgUID);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/zip");
				connection.setRequestProperty("Transfer-Encoding", "chunked");  
				connection.setRequestProperty("isDPIZipData", "true");  
				connection.setRequestProperty("DPIDataFile",fileName);
				connection.setRequestProperty("DATA_REG","dpiData");
				connection.setRequestProperty("Checksum",checksum);
				
				// The body goes out in 512-byte chunks, so the zip is streamed without a
				// Content-Length.
				connection.setChunkedStreamingMode(512) ;
				connection.connect();
				
				// For sending the file over Server Using the technique Chunked
				// streaming mode
				
				sout = new BufferedOutputStream(connection.getOutputStream());

				try {
					fin =new FileInputStream(zipFile);
					sout.flush();
					byte[] bytes = new byte[4096];
					int i;

					while ((i = fin.read(bytes)) != -1) {
						sout.write(bytes, 0, i);
						sout.flush();
					}
					sout.close();
					fin.close();
	
					// Reading the response code completes the request; the outcome then rests on
					// the HAS_DPI_UPDATED header alone, not on the status code.
					int respCode = connection.getResponseCode();
					LOGGER.info("zip file sent responseCode===="+respCode);
					String respMsg = connection.getHeaderField("HAS_DPI_UPDATED");
					LOGGER.info("zip file downloaded===="+respMsg);
					if("true".equalsIgnoreCase(respMsg)) {
						LOGGER.log(Level.INFO, "File Sent Sucessfully {0}, timetaken {1} ms", new Object[]{filesToSend.remove(0),(System.currentTimeMillis()-stTime)});
			            new File(zipFile).delete();
					}
					else {
						LOGGER.log(Level.INFO,"File not downloaded, so not deleting...");
						// The file stays at the head, and this pause spaces out retries from run's
						// loop.
						Thread.sleep(30000);
					}
				} catch (SocketException ex) {
					LOGGER.log(Level.INFO, "Exception occurred while sending file {0}, timetaken {1} ms", new Object[]{filesToSend.get(0),(System.currentTimeMillis()-stTime)});
					 ex.printStackTrace();
					// Rethrown without removing the file, so the outer catch sleeps 30 seconds and
					// the head is tried again.
					throw ex;
				} catch (FileNotFoundException exe) {
					exe.printStackTrace();
					LOGGER.log(Level.INFO, "File Does not present {0}, timetaken {1} ms", new Object[]{filesToSend.remove(0),(System.currentTimeMillis()-stTime)});
					throw exe;
				} catch (Exception ex1) {
					LOGGER.log(Level.INFO, "Exception while sending file {0}, timetaken {1} ms", new Object[]{filesToSend.remove(0),(System.currentTimeMillis()-stTime)});
					ex1.printStackTrace();
					throw ex1;
				}
			}
			catch (Exception ex)
			{
				 ex.printStackTrace();
				 try
				 {
					 Thread.sleep(30000);
				 }
				 catch (InterruptedException e)
				 {
					 e.printStackTrace();
				 }
			}
			finally
			{
					try
					{
							if(sout != null)
								sout.close();
                             if (fin != null)
								fin.close();
                             if(connection != null)
								connection.disconnect();
					}
					catch (Exception ex1)
					{
					}
            }
    }

}
