/*
 * Queues zip file names and uploads them one at a time by HTTPS POST to
 * NetFlowGeneratorService.targetURL, from a single background thread. sendZipFile appends a name
 * to the shared static filesToSend vector and notifies on it. run drains that vector through
 * sendFileToNFA and executeSendHTTPSReq, then waits up to a minute on the same vector. Each upload
 * checks the extension and a SHA-256 checksum first; the head entry is dropped on a bad file, on
 * success or on most failures, but kept for retry after a socket error or an unconfirmed upload.
 * The private constructor creates filesToSend, so getInstance must run before sendZipFile is used.
 */
package com.adventnet.dpi.utils;

import com.adventnet.nfg.service.NetFlowGeneratorService;
import com.adventnet.nfg.utils.NFGLogger;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStreamWriter;
import java.net.SocketException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

/**
 * Sends zip files to NFA server. The files present in the list filesToSend will be sent.
 * The files will be removed from the directory and the list once it is sent successfully. 
 * The sender thread checks the list again every minute or when notified.
 */
public class SendFiles extends Thread {
    /**
     * Obtained under NFGLogger's class name, so these messages go to that shared logger rather
     * than to one named after this class.
     */
    private static final Logger LOGGER = Logger.getLogger(NFGLogger.class.getName());
    /** file type for DPI zip files. */
    public static final int DPI_FILE_TYPE = 1; // sending dpi zip file
    /** filename pattern for DPI data files. */
    public static final String DPIDATA_FILENAME_PATTERN = "DPIData";
    /** List contains the list of zip files present. */
    public static Vector filesToSend; // file names
    private static SendFiles instance = null;

    /**
     * to get the instance.
     * 
     * @return the single SendFiles instance
     */
    public static SendFiles getInstance() {
        // Fast path without locking once the instance exists; getInstance only builds the thread,
        // and run does nothing until start() is called on it.
        if (instance != null) {
            return instance;
        }
        synchronized (SendFiles.class) {
            // Rechecked under the class lock so two racing callers cannot both construct, which
            // would re-create filesToSend and delete files twice.
            if (instance == null) {
                instance = new SendFiles();
            }
        }
        return instance;
    }

    /**
     * Intializes data members and delete the files exists already.
     */
    private SendFiles() {
        filesToSend = new Vector();
        // Any zip left in the folder from an earlier run is removed, and the list starts empty.
        deleteUnSentFile();
    }

    @Override
    public void run() {
        LOGGER.info("DPI Data sender thread started...");
        // The loop never exits; the thread lives for the life of the process.
        while (true) {
            if (!filesToSend.isEmpty()) {
                LOGGER.info("filestosend : " + filesToSend);
                while (!filesToSend.isEmpty()) {
                    try {
                        // Exceptions from the upload body are caught inside executeSendHTTPSReq,
                        // so this handler only sees those raised before its try block, such as
                        // from reading the head entry or the extension lookup.
                        sendFileToNFA();
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            filesToSend.wait(30 * 1000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
            // Holding the vector's lock is required to call wait on it; the 1 * 60 * 1000 = 60000
            // ms timeout rechecks the list even without a notify.
            synchronized (filesToSend) {
                try {
                    filesToSend.wait(1 * 60 * 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the first file of the filesToSend vector, if any.
     */
    private void sendFileToNFA() {
        // Guards the get(0) in executeSendHTTPSReq, which would throw on an empty vector.
        if (filesToSend.size() == 0) {
            return;
        }
        executeSendHTTPSReq();
    }

    /**
     * Puts the file name to filesToSend vector and notify that is was done to SendFiles Threads which are
     * waiting for the filesToSend object.
     * 
     * @param fileName
     *            - file to be sent.
     */
    public static void sendZipFile(String fileName) {
        // Locking is needed for notifyAll; a null name is not queued but still wakes the sender
        // thread.
        synchronized (filesToSend) {
            try {
                if (fileName != null) {
                    filesToSend.add(fileName);
                }
                filesToSend.notifyAll(); // notifying the SendFiles thread.
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * this method deletes the unsent files on startup for all flows.
     * 
     */
    public void deleteUnSentFile() {
        File folder = new File(DPIDataSender.dpi_zip);
        if (!folder.exists()) {
            return;
        }
        File[] listOfFiles = folder.listFiles();
        // Only regular files are deleted; subdirectories and their contents are left.
        for (int i = 0; i < listOfFiles.length; i++) {
            if (listOfFiles[i].isFile()) {
                listOfFiles[i].delete();
            }
        }
        LOGGER.log(Level.INFO, "Files deleted are {0}", filesToSend);
        // Clears whatever was queued, so names for the deleted files are not retried.
        filesToSend.clear();
    }

    /**
     * This method checks with the server whether DPI data can be sent, by decrypting the "check" response header
     * and comparing it with the unique id.
     * 
     * @return true if the decrypted value matches the unique id, false otherwise.
     */
    public static boolean executeCheckHTTPSReq() {
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(NetFlowGeneratorService.targetURL).openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // Connect and read each time out after 10 s, so a silent server makes the check return
            // false instead of blocking.
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            // The same SENSOR_ID value is used below as the decryption key for the reply.
            connection.setRequestProperty("SENSOR_ID", NetFlowGeneratorService.nfgProp.getProperty("SENSOR_ID"));
            connection.setRequestProperty("UNIQUE_ID", NetFlowGeneratorService.nfgUID);
            connection.setRequestMethod("POST");
            connection.connect();
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
            // Form-encoded body that marks this request as a check rather than a data upload.
            out.write("DATA_REG=" + "checkDPI" + "&SENSOR_TYPE=" + NetFlowGeneratorService.sensorType);
            out.flush();
            out.close();
            // Reading the response code completes the request before the header is read.
            int respCode = connection.getResponseCode();
            LOGGER.info("respCode====" + respCode);
            String check = connection.getHeaderField("check");
            // If the check header is absent, decrypt calls getBytes on null, the wrapped exception
            // lands in the catch below, and the result is false.
            String checkDec = SendFiles.decrypt(check, NetFlowGeneratorService.nfgProp.getProperty("SENSOR_ID"));
            LOGGER.info("decryted key received");
            if (NetFlowGeneratorService.nfgUID.equalsIgnoreCase(checkDec)) {
                return true;
            }
            return false;

        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure, including a network error or a bad decrypt, counts as not allowed.
            return false;
        } finally {
            try {
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Exception ed) {
            }
        }
    }

    /**
     * This method sends the first zip file of filesToSend to the DPI server.
     * 
     */
    public static void executeSendHTTPSReq() {
        HttpsURLConnection connection = null;
        BufferedOutputStream sout = null;
        FileInputStream fin = null;
        // Start time for the durations logged in each outcome.
        long stTime = System.currentTimeMillis();
        // Callers must ensure the list is non-empty; the head is only removed on the paths below
        // that drop it.
        String fileName = (String) filesToSend.get(0);
        if (!"zip".equalsIgnoreCase(DPIEngineInfo.getInstance().getFileExt(fileName))) {
            LOGGER.info("Invalid zip file====" + fileName);
            // A non-zip name is dropped from the queue but its file is left on disk.
            filesToSend.remove(0);
            return;
        }
        fileName.startsWith(DPIDATA_FILENAME_PATTERN);
        try {
            // This full path is also the key into DPIDataSender.zipCheck.
            String zipFile = DPIDataSender.dpi_zip + File.separator + fileName;
            File zipDataFile = new File(zipFile);
            MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
            String checksum = DPIDataSender.getInstance().getFileChecksum(sha256Digest, zipDataFile);
            // The recomputed SHA-256 is compared ignoring case; a file with no stored checksum
            // yields null here, fails the comparison and is dropped and deleted.
            if (!checksum.equalsIgnoreCase(DPIDataSender.zipCheck.get(zipFile))) {
                LOGGER.info("Invalid zip file - checksum not matching====" + fileName);
                filesToSend.remove(0);
                zipDataFile.delete();
                return;
            }
            LOGGER.info("Going to send file====" + fileName);
            connection = (HttpsURLConnection) new URL(NetFlowGeneratorService.targetURL).openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("SENSOR_ID", NetFlowGeneratorService.nfgProp.getProperty("SENSOR_ID"));
            connection.setRequestProperty("UNIQUE_ID", NetFlowGeneratorService.nfgUID);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/zip");
            connection.setRequestProperty("Transfer-Encoding", "chunked");
            connection.setRequestProperty("isDPIZipData", "true");
            connection.setRequestProperty("DPIDataFile", fileName);
            connection.setRequestProperty("DATA_REG", "dpiData");
            connection.setRequestProperty("Checksum", checksum);
            // Streams the body in 512-byte chunks, so the zip is not buffered whole and no
            // Content-Length is needed.
            connection.setChunkedStreamingMode(512);
            connection.connect();
            sout = new BufferedOutputStream(connection.getOutputStream());
            try {
                fin = new FileInputStream(zipFile);
                sout.flush();
                byte[] bytes = new byte[4096];
                int i;
                // read returns -1 at end of file; a 10000-byte file goes out as writes of 4096,
                // 4096 and 1808 bytes.
                while ((i = fin.read(bytes)) != -1) {
                    sout.write(bytes, 0, i);
                    sout.flush();
                }
                // The body must be closed before getResponseCode so the final chunk is sent.
                sout.close();
                fin.close();
                int respCode = connection.getResponseCode();
                LOGGER.info("zip file sent responseCode====" + respCode);
                String respMsg = connection.getHeaderField("HAS_DPI_UPDATED");
                LOGGER.info("zip file downloaded====" + respMsg);
                // Only a HAS_DPI_UPDATED header equal to "true", ignoring case, counts as
                // delivered; remove(0) both dequeues and supplies the name for the log.
                if ("true".equalsIgnoreCase(respMsg)) {
                    LOGGER.log(Level.INFO, "File Sent Sucessfully {0}, timetaken {1} ms", new Object[] { (String) filesToSend.remove(0), (System.currentTimeMillis() - stTime) });
                    new File(zipFile).delete();
                } else {
                    LOGGER.log(Level.INFO, "File not downloaded, so not deleting...");
                    // The entry stays at the head, so after this 30 s pause run retries the same
                    // file.
                    Thread.sleep(30 * 1000);
                }
            } catch (SocketException ex) {
                // A socket error uses get, not remove, so the file stays queued for retry.
                LOGGER.log(Level.INFO, "Exception occurred while sending file {0}, timetaken {1} ms", new Object[] { (String) filesToSend.get(0), (System.currentTimeMillis() - stTime) });
                ex.printStackTrace();
                throw ex;
            } catch (FileNotFoundException exe) {
                exe.printStackTrace();
                // A missing file is dequeued so it cannot block the queue.
                LOGGER.log(Level.INFO, "File Does not present {0}, timetaken {1} ms", new Object[] { (String) filesToSend.remove(0), (System.currentTimeMillis() - stTime) });
                throw exe;
            } catch (Exception ex1) {
                // Any other failure during the transfer also dequeues the entry, without deleting
                // the file.
                LOGGER.log(Level.INFO, "Exception while sending file {0}, timetaken {1} ms", new Object[] { (String) filesToSend.remove(0), (System.currentTimeMillis() - stTime) });
                ex1.printStackTrace();
                throw ex1;
            }

        } catch (Exception ex) {
            // Receives the rethrown exceptions above plus failures before the transfer, such as
            // opening the connection or computing the checksum; those leave the entry queued, and
            // the 30 s sleep spaces out retries.
            ex.printStackTrace();
            try {
                Thread.sleep(30 * 1000);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        } finally {
            try {
                // Streams may already be closed on the success path; close errors here are
                // ignored.
                if (sout != null) {
                    sout.close();
                }
                if (fin != null) {
                    fin.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Exception e1) {
            }
        }

    }

    /**
     * Uses strKey's bytes in the platform charset as a Blowfish key with the provider's default
     * mode and padding. The ciphertext is taken as the raw bytes of strEncrypted, and the
     * plaintext is decoded with the default charset. Any failure is wrapped in a new Exception and
     * rethrown.
     */
    public static String decrypt(String strEncrypted, String strKey) throws Exception {
        String strData = "";
        try {
            SecretKeySpec skeyspec = new SecretKeySpec(strKey.getBytes(), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(Cipher.DECRYPT_MODE, skeyspec);
            byte[] decrypted = cipher.doFinal(strEncrypted.getBytes());
            strData = new String(decrypted);
            return strData;
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(e);
        }
    }
}
