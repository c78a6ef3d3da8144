/*
 * Checks, before a patch is applied, that the patch is newer than the installed build. It first
 * copies the patch's "home" property into the server.home system property, which later steps such
 * as NPSPostProcessor read. It then compares BUILD_NO from conf/sensor/Conf.properties with the
 * patch's NPS.version. Only a strictly greater patch number returns 1; anything else, or any read
 * or parse error, prints a console message and returns 2.
 */
package com.adventnet.migration;

import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.installer.ConsoleOut;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NPSPreProcessor implements PrePostProcessInterface {

  // Logger
  private static final Logger LOGGER = Logger.getLogger(NPSPreProcessor.class.getName());
  
  private static final String DEFAULT_ERROR_MSG = "Error occured while applying ppm. Please contact support with logs.";

  public int install(Properties patchProp) {
    // This line runs outside the try, so a patch without "home" makes System.setProperty throw
    // NullPointerException out of install instead of returning 2.
    System.setProperty("server.home", patchProp.getProperty("home"));
    LOGGER.log(Level.INFO, "NPSPreProcessor : server.home = " + System.getProperty("server.home"));
    
    try {
		int currentBuildNumber = getCurrentBuildNumber();
		LOGGER.log(Level.INFO, "NPSPreProcessor : currentBuildNumber = " + currentBuildNumber);
		int patchBuildNumber = Integer.parseInt(patchProp.getProperty("NPS.version"));
		LOGGER.log(Level.INFO, "NPSPreProcessor : patchBuildNumber = " + patchBuildNumber);
		
		// With BUILD_NO 5000, NPS.version 5001 returns 1. An equal 5000 returns 2, and the message
		// names 4999 as the highest build allowed.
		if(patchBuildNumber > currentBuildNumber) {
			return 1;
		}
		else {
			LOGGER.log(Level.SEVERE, "NPSPreProcessor : Build number not compatible");
			showErrorMessage("This patch can only be applied to builds running version "+ (patchBuildNumber -1) + " or below");
            return 2;
		}
		
	} catch (Exception ex) {
		ex.printStackTrace();
		showErrorMessage(DEFAULT_ERROR_MSG);
		return 2;
	}
  }

  public int revert(Properties p) {
    return 1;
  }

  public String getErrorMsg() {
    return "Error";
  }

  public Object[] getFilesToModify() {
      Object[] toModify = new Object[1];

        toModify[0] = "conf" + File.separator + "sensor" + File.separator +"Conf.properties";

      return toModify;
  }

  public boolean isFilesToBeBackedUp() {
        return true;
  }
  
  private int getCurrentBuildNumber() throws Exception {
	  
	  // The -1 is never returned: the parse either succeeds or its exception is rethrown.
	  int currentBuildNumber = -1;
	  try {
		  Properties props = loadProperties(System.getProperty("server.home") + File.separator + "conf" + File.separator + "sensor" + File.separator +"Conf.properties");
		  currentBuildNumber = Integer.parseInt(props.getProperty("BUILD_NO"));
	  }
	  catch(Exception e) {
		  e.printStackTrace();
		  throw e;
	  }
	  return currentBuildNumber;
  }
  
  private Properties loadProperties(String fileName) throws Exception {
		File propsFile = new File(fileName);
		Properties props = new Properties();
		if (propsFile.exists()) {
			FileInputStream fs = null;
			try {
				fs = new FileInputStream(propsFile);
				props.load(fs);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "NPSPreProcessor : Error occured in loadProperties(). ");
				e.printStackTrace();
				throw e;
			} finally {
				if (fs != null) {
					try {
						fs.close();
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "NPSPreProcessor : Error occured in FileInputStream close. ");
						e.printStackTrace();
					}
				}
			}

		}
		return props;
	}
  
  private void showErrorMessage(String errorMessage) {
	  ConsoleOut.println(errorMessage);
  }
}
