/*
 * Accumulates packet and conversation counts from the files in DPI/EngineInfo under server.home
 * into one shared instance. calcDPIInfo reads the first line of each plain file as comma-separated
 * total, processed and conversation counts, adds them to the running totals and deletes the file.
 * The totals keep growing across calls until resetDPIInfo zeroes them. getFileExt is a separate
 * helper that the zip and send code calls.
 */
package com.adventnet.dpi.utils;

import com.adventnet.nfg.utils.NFGLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.logging.Logger;

public class DPIEngineInfo
{
    private final String dpiInfoDir = System.getProperty("server.home")+
														File.separator+"DPI"+
														File.separator+"EngineInfo";

    private static DPIEngineInfo dpiInfo = new DPIEngineInfo();
    public static final Logger LOG = Logger.getLogger(NFGLogger.class.getName());
    public int totalPackets = 0;
    public int processedPackets = 0;
    public int conversations = 0;
    public int mins = 0;
    
    public static DPIEngineInfo getInstance()
    {
        return dpiInfo;
    }
    
	public void calcDPIInfo()
	{
        try
        {
            File dpiInfoFile = new File(dpiInfoDir);
            File[] dpiList = dpiInfoFile.listFiles();
            // mins is overwritten, not added to, with the number of entries, subfolders included;
            // 3 files and 1 folder give 4. If listFiles returns null, mins keeps its old value.
            if(dpiList != null && (mins = dpiList.length) > 0)
            {
                for (int count = 0; count < mins; count++)
                {
                    File toRead = dpiList[count];
                    if(!toRead.isDirectory())
                    {
                        readDPIFile(toRead);
                        // The file is deleted even when its line failed to parse, because
                        // readDPIFile catches its own errors.
                        toRead.delete();
                    }
                }
            }
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
    }
    
    private void readDPIFile(File toRead)
    {
        BufferedReader in = null;
        try
        {
            in = new BufferedReader(new FileReader(toRead));
            String str = null;
            if((str = in.readLine()) != null)
            {
                String[] tokens = str.split(",");
                totalPackets += Integer.valueOf(tokens[0]);
                processedPackets += Integer.valueOf(tokens[1]);
                conversations += Integer.valueOf(tokens[2]);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            LOG.info("exception while closing dpi info file ==="+ex.getMessage());
        }
        finally
        {
            if(in != null)
            {
                try
                {
                    in.close();
                }
                catch(IOException ex)
                {
                    ex.printStackTrace();
                    LOG.info("exception while closing info file ==="+ex.getMessage());
                }
            }
        }
    }

    public int getTotPaktCount()
    {
        return totalPackets;
    }
    
    public int getProcPaktCount()
    {
        return processedPackets;
    }
    
    public int getConvCount()
    {
        return conversations;
    }
    
    public int getMinutes()
    {
        return mins;
    }
    
    public void resetDPIInfo()
    {
        totalPackets = 0;
        processedPackets = 0;
        conversations = 0;
        mins = 0;
    }
    
    public String getFileExt(String fileName)
    {
    	String extension = "";
    	int i = fileName.lastIndexOf('.');

    	// Because i must be above 0, a name whose only dot comes first, such as .txt, has no
    	// extension; a.b.zip gives zip.
    	if (i > 0) {
    		extension = fileName.substring(i+1);
    	}
    	LOG.info("File name :: " + fileName + " extension - " + extension);
    	return extension;
    }
}
