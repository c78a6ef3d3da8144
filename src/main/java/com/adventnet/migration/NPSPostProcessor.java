/*
 * Runs as a patch post-install step for the sensor under the server.home system property. install
 * loads conf/sensor/Conf.properties there and keeps its old BUILD_NO. It deletes files meant for
 * the other operating system, sets BUILD_NO from the patch's NPS.version and applies property
 * upgrades and service migration gated by the old build number. It then writes the file back and,
 * off Windows, restarts the service. getFilesToModify names that same file and isFilesToBeBackedUp
 * asks for a backup, while revert does nothing.
 */
package com.adventnet.migration;

import com.adventnet.tools.update.PrePostProcessInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class to change the following keys -
 * 1. BUILD_NO to the new value.
 * 2. SENSOR_TYPE from 2 to 0,1.
 */
public class NPSPostProcessor implements PrePostProcessInterface 
{
	/**
	 * Shared by the instance and static methods, so every step logs under this class's name.
	 */
	private static final Logger LOGGER = Logger.getLogger(NPSPostProcessor.class.getName());

	/**
	 * Returns 1 on success and 2 on any exception. Needs server.home and os.name set, since a null
	 * from either throws here. A missing Conf.properties loads empty, so BUILD_NO is null,
	 * Integer.valueOf throws, and the method returns 2 before anything is deleted.
	 */
	public int install(Properties patchProp) 
	{
		LOGGER.log(Level.INFO, "NPSPostProcessor : server.home = "+System.getProperty("server.home"));
		LOGGER.log(Level.INFO, "NPSPostProcessor : os.name = "+System.getProperty("os.name"));

		// Case-insensitive prefix test, so "Windows 10" gives true and "Linux" gives false.
		boolean isWindows = System.getProperty("os.name").toLowerCase().startsWith("windows");
		
		try 
		{
			Properties props = loadProperties(System.getProperty("server.home")+File.separator+"conf"+File.separator+"sensor"+File.separator+"Conf.properties");
			// Read before BUILD_NO is overwritten below, because every version gate compares
			// against the build being upgraded from.
			int oldBuildNum = Integer.valueOf(props.getProperty("BUILD_NO"));
			
			if(isWindows)
			{
				LOGGER.log(Level.INFO, "NPSPostProcessor : Removing so files");
				// Matching is on the dotted extension, so "bin" removes "x.bin" but not "cabin", in
				// every subdirectory under server.home.
				removeUnwatedFiles(new File(System.getProperty("server.home")), "so");
				LOGGER.log(Level.INFO, "NPSPostProcessor : Removing sh files");
				removeUnwatedFiles(new File(System.getProperty("server.home")), "sh");
				LOGGER.log(Level.INFO, "NPSPostProcessor : Removing bin files");
				removeUnwatedFiles(new File(System.getProperty("server.home")), "bin");
				LOGGER.log(Level.INFO, "NPSPostProcessor : Removing 7zzs file");
				// Deleted child-first: the 7zzs file, then x86-64, then linux. File.delete removes
				// only empty directories, and its false result is ignored, so leftover content
				// silently keeps a directory.
				File zFile = new File(System.getProperty("server.home")+File.separator+"tools"+File.separator+"archiver"+File.separator+"linux"+File.separator+"x86-64"+File.separator+"7zzs");
				if(zFile.exists())
				{
					zFile.delete();
				}
				File zDir = new File(System.getProperty("server.home")+File.separator+"tools"+File.separator+"archiver"+File.separator+"linux"+File.separator+"x86-64");
				if(zDir.exists())
				{
					zDir.delete();
				}
				File zipDir = new File(System.getProperty("server.home")+File.separator+"tools"+File.separator+"archiver"+File.separator+"linux");
				if(zipDir.exists())
				{
					zipDir.delete();
				}
				LOGGER.log(Level.INFO, "NPSPostProcessor : Removing wrapper file");
				// Each single-file removal only checks existence, and a failed delete does not
				// stop install.
				File wrapperFile = new File(System.getProperty("server.home")+File.separator+"bin"+File.separator+"wrapper");
				if(wrapperFile.exists())
				{
					wrapperFile.delete();
				}
				LOGGER.log(Level.INFO, "NPSPostProcessor : Removing SensorService file");
				File serviceFile = new File(System.getProperty("server.home")+File.separator+"bin"+File.separator+"SensorService");
				if(serviceFile.exists())
				{
					serviceFile.delete();
				}
				LOGGER.log(Level.INFO, "NPSPostProcessor : Removing speedtest file");
				File speedTestFile = new File(System.getProperty("server.home")+File.separator+"lib"+File.separator+"speedtest");
				if(speedTestFile.exists())
				{
					speedTestFile.delete();
				}
				LOGGER.log(Level.INFO, "NPSPostProcessor : Removing wrapper_linux.conf file");
				File wrapperLinFile = new File(System.getProperty("server.home")+File.separator+"conf"+File.separator+"wrapper_linux.conf");
				if(wrapperLinFile.exists())
				{
					wrapperLinFile.delete();
				}
				LOGGER.log(Level.INFO, "NPSPostProcessor : Removing sensor_systemd.conf file");
				File systemdFile = new File(System.getProperty("server.home")+File.separator+"bin"+File.separator+"sensor_systemd.conf");
				if(systemdFile.exists())
				{
					systemdFile.delete();
				}
			}
			else
			{
				LOGGER.log(Level.INFO, "NPSPostProcessor : Removing dll files");
				removeUnwatedFiles(new File(System.getProperty("server.home")), "dll");
				LOGGER.log(Level.INFO, "NPSPostProcessor : Removing bat files");
				removeUnwatedFiles(new File(System.getProperty("server.home")), "bat");
				LOGGER.log(Level.INFO, "NPSPostProcessor : Removing exe files");
				removeUnwatedFiles(new File(System.getProperty("server.home")), "exe");
				LOGGER.log(Level.INFO, "NPSPostProcessor : Removing windows file");
				// The .exe sweep above runs first, so an archiver directory that held only .exe
				// files is empty by now and can be deleted.
				File zDir = new File(System.getProperty("server.home")+File.separator+"tools"+File.separator+"archiver"+File.separator+"windows"+File.separator+"x86-64");
				if(zDir.exists())
				{
					zDir.delete();
				}
				File zipDir = new File(System.getProperty("server.home")+File.separator+"tools"+File.separator+"archiver"+File.separator+"windows");
				if(zipDir.exists())
				{
					zipDir.delete();
				}
				LOGGER.log(Level.INFO, "NPSPostProcessor : Removing wrapper_linux.conf file");
				File wrapperFile = new File(System.getProperty("server.home")+File.separator+"conf"+File.separator+"wrapper.conf");
				File wrapperLinFile = new File(System.getProperty("server.home")+File.separator+"conf"+File.separator+"wrapper_linux.conf");
				// The Linux config replaces wrapper.conf only when both exist. If only
				// wrapper_linux.conf exists it is left under that name.
				if(wrapperLinFile.exists() && wrapperFile.exists())
				{
					wrapperFile.delete();
					wrapperLinFile.renameTo(wrapperFile);
				}
			}
			
			LOGGER.log(Level.INFO, "NPSPostProcessor : NPS.version = "+patchProp.getProperty("NPS.version")+" will be updated in Conf.properties file");
			// Properties rejects a null value, so a patch without NPS.version throws here and
			// install returns 2. By then the files above are already gone while Conf.properties is
			// still unchanged on disk.
			props.setProperty("BUILD_NO", patchProp.getProperty("NPS.version"));

			// The gates add up: an old build of 1999 runs all four blocks, 3001 runs only the 3003
			// block, and 3003 or above runs none.
			if(oldBuildNum < 2004)
			{
				// Throws if SENSOR_TYPE is absent, because getProperty returns null.
				if(props.getProperty("SENSOR_TYPE").equals("2"))
				{
					props.setProperty("SENSOR_TYPE", "0,1");
				}
				
				props.setProperty("NPS_PPM_2004", "true");
				props.setProperty("TIME_INTERVAL", "5");
			}
			
			if(oldBuildNum < 3000)
			{
				//Trigger migration
				new ServiceMigration().startServiceMigration();
				// The conversion script runs only after startServiceMigration returns.
				if(!isWindows)
				{
					// Catches its own exceptions, so a failed script does not make install return
					// 2.
					runServiceConversion();
				}
				LOGGER.log(Level.INFO, "NPSPostProcessor : Service migration completed successfully.");
			}

			if(oldBuildNum < 3001)
			{
				//Trigger updating properties file
				props.setProperty("DPI_PROTOCOL_STATE", "1");
				LOGGER.log(Level.INFO, "NPSPostProcessor : DPI_PROTOCOL_STATE set as 1.");
			}

			if(oldBuildNum < 3003)
			{
				// set the default value for nfg protocol montoring
				props.setProperty("NFG_PROTOCOL_MONITORING", "0");
				LOGGER.log(Level.INFO, "NPSPostProcessor : NFG_PROTOCOL_MONITORING set as 0.");
			}

			// Written after all gated changes so one store holds them. Properties.store does not
			// keep the file's former comments or key order.
			saveProperties(System.getProperty("server.home")+File.separator+"conf"+File.separator+"sensor"+File.separator+"Conf.properties", props);
			if(!isWindows)
			{
				// Called only off Windows, so the flag is always false here and the shell script
				// is chosen.
				restartService(isWindows);
			}
			// Reached only when nothing above threw; any failure is printed and install returns 2.
			LOGGER.log(Level.SEVERE, "NPSPostProcessor : NPS Post Processor completed successfully. Restarting the service.");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return 2;
		}
		return 1;
	}
	
	/**
	 * Does nothing and always reports success.
	 */
	public int revert(Properties patchProp) 
	{
		return 1;
	}
	
	public String getErrorMsg() 
	{
		return "Error";
	}
	
	public Object[] getFilesToModify() 
	{
		Object[] toModify = new Object[1];
		// Relative to the install root. It is the same file install rewrites, and
		// isFilesToBeBackedUp returning true asks for it to be saved.
		toModify[0] = "conf"+File.separator+"sensor"+File.separator+"Conf.properties";
		return toModify;
	}
	
	public boolean isFilesToBeBackedUp() 
	{
		return true;
	}
	
	/**
	 * Returns an empty Properties when the file is missing. Load failures are logged and rethrown,
	 * while close failures are only logged.
	 */
	private Properties loadProperties(String fileName) throws Exception
	{
		File propsFile = new File(fileName);
		Properties props = new Properties();

		if(propsFile.exists())  
		{
			FileInputStream fs = null;
			
			try 
			{
				fs = new FileInputStream(propsFile);
				props.load(fs);
			} 
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE, "NPSPostProcessor : Error occured in loadProperties(). ");
				e.printStackTrace();
				throw e;
			}
			finally
			{
				if (fs != null)
				{
					try
					{
						fs.close();
					}
					catch(Exception e)
					{
						LOGGER.log(Level.SEVERE, "NPSPostProcessor : Error occured in FileInputStream close. ");
						e.printStackTrace();
					}
				}
			}
		}
		return props;
	}

	/**
	 * Writes only when the file already exists and never creates it. Write errors are rethrown
	 * after logging.
	 */
	private void saveProperties(String fileName, Properties props)  throws Exception
	{
		File propsFile = new File(fileName);
		if(propsFile.exists())
		{
			FileOutputStream fs = null;
			
			try
			{
				fs = new FileOutputStream(propsFile);
				props.store(fs, null);
			} 
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE, "NPSPostProcessor : Error occured in saveProperties(). ");
				e.printStackTrace();
				throw e;
			}
			finally
			{
				if (fs != null)
				{
					try
					{
						fs.close();
					}
					catch(Exception e)
					{
						LOGGER.log(Level.SEVERE, "NPSPostProcessor : Error occured in FileOutputStream close. ");
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Depth-first walk: subdirectories recurse, and files whose name ends in "." plus the
	 * extension are deleted. list returns null for a non-directory or an I/O error, which ends
	 * that branch quietly.
	 */
	private void removeUnwatedFiles(File binDir, String extension) throws Exception
	{
		String[] list = binDir.list();
		if(list == null)
		{
			return;
		}

		for(int i = 0; i < list.length; i++)
		{
			File scriptFile = new File(binDir+File.separator+list[i]);
			if(scriptFile.isDirectory())
			{
				removeUnwatedFiles(scriptFile, extension);
			}
			else
			{
				if(list[i].endsWith("." + extension))
				{
					LOGGER.log(Level.INFO, "NPSPostProcessor : Removing file - "+scriptFile.getCanonicalPath());
					scriptFile.delete();
				}
			}
		}
	}
	
	/**
	 * Starts the restart script from user.dir/bin without waiting for it. Any exception is printed
	 * and swallowed, so a failed restart never changes install's result.
	 */
	private static void restartService(boolean isWindows)
	{
		try
		{
			String cmd = null;
			
			if(isWindows)
			{
				cmd = "cmd /c NFGRestart.bat";
				LOGGER.info("the command :" +cmd+"=="+System.getProperty("user.dir"));
			}
			else
			{
				cmd = "./NFGRestart.sh";
				LOGGER.info("the command :" +cmd+"=="+System.getProperty("user.dir"));
			}
			Runtime rn = Runtime.getRuntime();
			rn.exec(cmd, null, new File(System.getProperty("user.dir")+File.separator+"bin"));
			// A fixed two-second pause gives the script time to start, since exec returns at once.
			Thread.sleep(2000);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runs the conversion script from user.dir/bin and logs each output line. It waits for the
	 * script to exit and logs the exit code without acting on it. Exceptions are logged and not
	 * rethrown.
	 */
	private static void runServiceConversion()
	{
		
	    String cmd = "./ServiceConversion.sh";
	    File workingDir = new File(System.getProperty("user.dir") + File.separator + "bin");
	    
	    Process process = null;

	    try
		{
	        LOGGER.info("Running Service Conversion script.");
	        LOGGER.info("Command: " + cmd);
	        LOGGER.info("Working Directory: " + workingDir.getAbsolutePath());

	        // The command runs from user.dir/bin, not server.home/bin. Its stderr joins stdout, so a
	        // full stderr pipe can't block the script while stdout is read.
	        process = new ProcessBuilder(cmd).directory(workingDir).redirectErrorStream(true).start();

	        // Read stdout
	        try (BufferedReader stdOut = new BufferedReader(new InputStreamReader(process.getInputStream())))
	        {
	            String line;
	            // Read to end of stream before waitFor, so the script cannot stall on a full
	            // output pipe.
	            while ((line = stdOut.readLine()) != null)
	            {
	                LOGGER.info("[ServiceConversion STDOUT] " + line);
	            }
	        }

	        // Read stderr (empty, as it joins stdout)
	        try (BufferedReader stdErr = new BufferedReader(new InputStreamReader(process.getErrorStream())))
	        {
	            String line;
	            while ((line = stdErr.readLine()) != null)
	            {
	                LOGGER.severe("[ServiceConversion STDERR] " + line);
	            }
	        }

	        // Blocks until the script exits. Output is already drained, so this returns once the
	        // process ends.
	        int exitCode = process.waitFor();
	        LOGGER.info("ServiceConversion script exited with code: " + exitCode);
	    }
	    catch (Exception e)
	    {
	        LOGGER.log(Level.SEVERE, "Error occurred while running ServiceConversion.sh", e);
	    }
	    finally
	    {
	        if (process != null)
	        {
	            // Ends the child if an exception left it running. On normal exit the process has
	            // already ended.
	            process.destroy();
	        }
	    }
	}
}
