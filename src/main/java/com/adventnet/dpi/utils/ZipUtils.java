/*
 * Packs the files of one source directory into a single zip named after the destination path plus
 * .zip, then empties that directory. Only plain files under 200000000 bytes with a txt extension
 * become entries, each stored under its bare name.
 */
package com.adventnet.dpi.utils;

import com.adventnet.nfg.utils.NFGLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils
{
    private static final Logger LOGGER = Logger.getLogger(NFGLogger.class.getName());
    final int initBuffer = 2048;
    String zipfile;
    String filepath;
    File srcDir;
    String []fileNames;
    File []srcFiles;
    public ZipUtils(){}

    public ZipUtils(String srcFile,String dstFile)
    {
     // dstFile carries no extension; dst /x/DPIData_S_T gives /x/DPIData_S_T.zip.
     zipfile = dstFile + ".zip";
     filepath = srcFile;
     srcDir = new File(filepath);
     // list() and listFiles() return null for a missing folder, which zipNow takes as no files.
     fileNames = srcDir.list();
     // fileNames and srcFiles come from two listings of the same folder, and zipNow pairs them by
     // index.
     srcFiles = srcDir.listFiles();
    }
    
    public void zipNow()
    {
        // Returning here creates no zip and leaves the source folder as it is.
        if(fileNames == null || fileNames.length == 0)
        {
        	LOGGER.info("No data files present in "+filepath);
        	return;
        }
        
        BufferedInputStream origin = null;
        FileOutputStream dest = null;
        ZipOutputStream out = null;
        FileInputStream fi = null;
        
        try
        {
        	dest = new FileOutputStream(zipfile);
        	LOGGER.info("Going zip files to :: "+zipfile);
        	out = new ZipOutputStream(new BufferedOutputStream(dest));
    
        	byte data[] = new byte[initBuffer];
    
        	if(fileNames != null)
        	{
	        	for(int i=0;i<fileNames.length;i++)
	        	{
	        		// Files that fail any of the three checks are left out of the zip but are
	        		// still deleted afterwards by deleteNow.
	        		if(srcFiles[i].isFile() && srcFiles[i].length()<200000000L && "txt".equalsIgnoreCase(DPIEngineInfo.getInstance().getFileExt(srcFiles[i].getName())))
	        		{
		        		fi  = new FileInputStream(srcFiles[i]);
		        		origin = new BufferedInputStream(fi,initBuffer);
		        		LOGGER.info("Adding file to zip :: "+fileNames[i] + " of size "+srcFiles[i].length());
		        		ZipEntry entry = new ZipEntry(fileNames[i]);
		        		out.putNextEntry(entry);
		        		int count;
		        		while ((count = origin.read(data, 0, initBuffer)) !=  -1)
		        		{
		        			out.write(data, 0, count);
		        		}
		        		fi.close();
		        		origin.close();
	        		}
	        	}
	        	// Closing the ZipOutputStream finishes the archive before the sources are deleted;
	        	// if anything above throws, the delete step is skipped and the source files stay.
	        	out.close();
	        	DeleteFiles df = new DeleteFiles(filepath);
	        	df.deleteNow();
        	}
        }
        catch(Exception e)
        {
            LOGGER.info("Zip exception message"+e.getMessage());
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // Some streams may already be closed here; closing them again does no harm, and
                // any error is only logged.
                if(out != null)
                    out.close();
                if(origin !=null)
                    origin.close();
                if(dest != null)
                    dest.close();
                if(fi != null)
                    fi.close();
                    
            }
            catch(Exception e)
            {
            	LOGGER.info("Zip Close message"+e.getMessage());
            }
        }
   }
}
