/*
 * Runs after a patch is applied. It strips files meant for the other platform from the server.home
 * tree, writes the patch's NPS.version into conf/sensor/Conf.properties as BUILD_NO, and on
 * non-Windows hosts launches the restart script. server.home is the system property that
 * NPSPreProcessor.install or PPMValidator.allowPatchUpgrade sets. On Windows the .so, .sh and .bin
 * files and five fixed files are deleted; elsewhere the .dll, .bat and .exe files go and
 * wrapper_linux.conf replaces wrapper.conf. Steps run in order and the first exception stops the
 * rest, so a failure can leave some deletions done and BUILD_NO unchanged.
 */
package com.adventnet.migration;

import com.adventnet.tools.update.PrePostProcessInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NPSPostProcessor implements PrePostProcessInterface {

  // Logger
  private static final Logger LOGGER = Logger.getLogger(NPSPostProcessor.class.getName());
  /**
   * Post-install step for a patch. Returns 1, or 2 when a step below throws. Relies on server.home
   * being set earlier in the same JVM.
   */
  public int install(Properties patchProp) {
    LOGGER.log(Level.INFO, "NPSPostProcessor : server.home = " + System.getProperty("server.home"));
    LOGGER.log(Level.INFO, "NPSPostProcessor : os.name = " + System.getProperty("os.name"));
    
    // Any os.name that does not start with "windows" after lowercasing, such as "Linux" or "Mac OS
    // X", takes the non-Windows branch.
    boolean isWindows = System.getProperty("os.name").toLowerCase().startsWith("windows");
    
    try
    {
    if(isWindows)
    {
    	 LOGGER.log(Level.INFO, "NPSPostProcessor : Removing so files");
    	 // The match is on the dotted extension, so "so" removes "x.so" but not "x.iso". Each call
    	 // walks the whole server.home tree again.
    	 removeUnwatedFiles(new File(System.getProperty("server.home")), "so");  
    	 
         LOGGER.log(Level.INFO, "NPSPostProcessor : Removing sh files");
         removeUnwatedFiles(new File(System.getProperty("server.home")), "sh");
         
         LOGGER.log(Level.INFO, "NPSPostProcessor : Removing bin files");
         removeUnwatedFiles(new File(System.getProperty("server.home")), "bin");
         
         LOGGER.log(Level.INFO, "NPSPostProcessor : Removing 7zzs file");
         // Each fixed file below is deleted only if it exists. The boolean from delete() is not
         // checked, so a file that stays in place does not change the return value.
         File zFile = new File(System.getProperty("server.home") + File.separator + "tools" + File.separator + "archiver" + File.separator  +"7zzs");
         
         if (zFile.exists()) {
        	 zFile.delete();
         }
         
         
         LOGGER.log(Level.INFO, "NPSPostProcessor : Removing wrapper file");
         File wrapperFile = new File(System.getProperty("server.home") + File.separator + "bin" + File.separator  +"wrapper");
         
         if (wrapperFile.exists()) {
        	 wrapperFile.delete();
         }
         
         
         LOGGER.log(Level.INFO, "NPSPostProcessor : Removing SensorService file");
         File serviceFile = new File(System.getProperty("server.home") + File.separator + "bin" + File.separator  +"SensorService");
         
         if (serviceFile.exists()) {
        	 serviceFile.delete();
         }
         
         
         LOGGER.log(Level.INFO, "NPSPostProcessor : Removing 7za file");
         File zipFile = new File(System.getProperty("server.home") + File.separator + "tools" + File.separator + "archiver" + File.separator  +"7za");
         
         if (zipFile.exists()) {
        	 zipFile.delete();
         }
         
         
         LOGGER.log(Level.INFO, "NPSPostProcessor : Removing wrapper_linux.conf file");
         File wrapperLinFile = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator  +"wrapper_linux.conf");
         
         if (wrapperLinFile.exists()) {
        	 wrapperLinFile.delete();
         }
     
       
    }
    else //linux
    {
        LOGGER.log(Level.INFO, "NPSPostProcessor : Removing dll files");
        removeUnwatedFiles(new File(System.getProperty("server.home")), "dll");
        
        LOGGER.log(Level.INFO, "NPSPostProcessor : Removing bat files");
        removeUnwatedFiles(new File(System.getProperty("server.home")), "bat");  
           
        
        LOGGER.log(Level.INFO, "NPSPostProcessor : Removing exe files");
        removeUnwatedFiles(new File(System.getProperty("server.home")), "exe"); 
        
        
        // replace wrapper.conf with wrapper_linux.conf
        LOGGER.log(Level.INFO, "NPSPostProcessor : Removing wrapper_linux.conf file");
		// wrapper.conf is deleted before the rename so the target name is free. If either file is
		// missing, neither is touched and the existing wrapper.conf stays.
		File wrapperFile = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator  +"wrapper.conf");
		File wrapperLinFile = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator  +"wrapper_linux.conf");
        
        if (wrapperLinFile.exists() && wrapperFile.exists()) {
        	wrapperFile.delete();
        	wrapperLinFile.renameTo(wrapperFile);
        }
    
    }
    
    
    
      //setting the BUILD_NO in Conf.properties file
      Properties props = loadProperties(System.getProperty("server.home") + File.separator + "conf" + File.separator + "sensor" + File.separator +"Conf.properties");
      
      LOGGER.log(Level.INFO, "NPSPostProcessor : NPS.version = " + patchProp.getProperty("NPS.version") + " will be updated in Conf.properties file");
      
      // If the patch has no NPS.version, the value is null and Properties.setProperty throws
      // NullPointerException. The catch below turns that into a return of 2.
      props.setProperty("BUILD_NO", patchProp.getProperty("NPS.version"));
    
      // store() rewrites the whole file from props, so the original file's comments and key order
      // are not kept.
      saveProperties(System.getProperty("server.home") + File.separator + "conf" + File.separator + "sensor" + File.separator +"Conf.properties", props);
     
      // Only non-Windows hosts restart here, so restartService always receives false from this
      // call and takes its shell-script branch.
      if(!isWindows)
      {
    	  restartService( isWindows);
      }
    }
    
    catch(Exception e)
    {
    	// Any failure in the steps above ends install with 2, and deletions already made are not
    	// undone.
    	e.printStackTrace();
    	return 2;
    }
    return 1;
  }

  /**
   * Nothing is recorded for undoing, so revert reports 1 without acting.
   */
  public int revert(Properties p) {
    return 1;
  }

  public String getErrorMsg() {
    return "Error";
  }

  /**
   * The path is relative and names the same Conf.properties that install rewrites under
   * server.home.
   */
  public Object[] getFilesToModify() {
      Object[] toModify = new Object[1];

        toModify[0] = "conf" + File.separator + "sensor" + File.separator +"Conf.properties";

      return toModify;
  }

  public boolean isFilesToBeBackedUp() {
        return true;
  }
  
  /**
   * Returns an empty Properties when the file does not exist. Read errors are logged and rethrown,
   * and the stream is closed in finally, where close errors are only logged.
   */
  private Properties loadProperties(String fileName) throws Exception {
		File propsFile = new File(fileName);
		Properties props = new Properties();
		if (propsFile.exists()) {
			FileInputStream fs = null;
			try {
				fs = new FileInputStream(propsFile);
				props.load(fs);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "NPSPostProcessor : Error occured in loadProperties(). ");
				e.printStackTrace();
				throw e;
			} finally {
				if (fs != null) {
					try {
						fs.close();
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "NPSPostProcessor : Error occured in FileInputStream close. ");
						e.printStackTrace();
					}
				}
			}

		}
		return props;
	}

  /**
   * Writes only when the file already exists, so a missing file is skipped without error. Opening
   * the FileOutputStream truncates the file before store writes it.
   */
  private void saveProperties(String fileName, Properties props) throws Exception {
		File propsFile = new File(fileName);
		if (propsFile.exists()) {
			FileOutputStream fs = null;
			try {
				fs = new FileOutputStream(propsFile);
				props.store(fs, null);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "NPSPostProcessor : Error occured in saveProperties(). ");
				e.printStackTrace();
				throw e;
			} finally {
				if (fs != null) {
					try {
						fs.close();
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "NPSPostProcessor : Error occured in FileOutputStream close. ");
						e.printStackTrace();
					}
				}
			}

		}
	}
  
  /**
   * Deletes every file under binDir, at any depth, whose name ends with "." and extension. Directories are
   * descended into but never removed. An unreadable or missing directory is skipped silently.
   */
  private void removeUnwatedFiles(File binDir, String extension) throws Exception {
		// list() returns null when binDir is not a directory or cannot be read, which ends this
		// branch of the walk.
		String[] list = binDir.list();

		if(list == null) {
			return;
		}

		for (int i = 0; i < list.length; i++) {
				File scriptFile = new File(binDir + File.separator + list[i]);

				// isDirectory follows symbolic links, so linked directories are walked too.
				if (scriptFile.isDirectory()) {
				    removeUnwatedFiles(scriptFile, extension);
				}
				else if(list[i].endsWith("." + extension)) {

				     LOGGER.log(Level.INFO, "NPSPostProcessor : Removing file - " + scriptFile.getCanonicalPath());

					 scriptFile.delete();
				}	
		}//for
	}

/**
 * Starts NFGRestart.bat through cmd, or ./NFGRestart.sh, with user.dir/bin rather than
 * server.home/bin as the working directory. It then sleeps two seconds without waiting for the
 * script or reading its output. Any exception is printed and swallowed, so install still returns
 * 1.
 */
private static void restartService(boolean isWindows)
	{
		
		try
        {
            String cmd = null;
            
        	if (isWindows)    
            {
                    cmd = "cmd /c NFGRestart.bat";
                      
                    LOGGER.info("the command :"+cmd+"=="+System.getProperty("user.dir"));
                            
            }
            else
            {
                  cmd = "./NFGRestart.sh";
                  LOGGER.info("the command :"+cmd+"=="+System.getProperty("user.dir"));
            }
            Runtime rn = Runtime.getRuntime();
            rn.exec(cmd,null,new File(System.getProperty("user.dir")+File.separator+"bin"));
            Thread.sleep(2000);
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

}
