/*
 * Gates a patch before it is applied. install records the patch's home entry as the server.home
 * system property, reads BUILD_NO from conf/sensor/Conf.properties there, and compares it with the
 * patch's NPS.version. It returns 1 only for a strictly newer patch that does not jump from below
 * 2009 to above 2009. Every refusal or error prints a message to the installer console and returns
 * 2.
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
    private static final Logger LOGGER = Logger.getLogger(NPSPreProcessor.class.getName());
    private static final String DEFAULT_ERROR_MSG = "Error occured while applying ppm. Please contact support with logs.";

    @Override
    public int install(Properties patchProp) {
        // Runs before the try, so a patch without a home entry makes setProperty throw out of
        // install instead of returning 2.
        System.setProperty("server.home", patchProp.getProperty("home"));
        LOGGER.log(Level.INFO, "NPSPreProcessor : server.home = " + System.getProperty("server.home"));

        try {
            int currentBuildNumber = getCurrentBuildNumber();
            LOGGER.log(Level.INFO, "NPSPreProcessor : currentBuildNumber = " + currentBuildNumber);
            
            int patchBuildNumber = Integer.parseInt(patchProp.getProperty("NPS.version"));
            LOGGER.log(Level.INFO, "NPSPreProcessor : patchBuildNumber = " + patchBuildNumber);
            
            // Examples: current 2009 with patch 2010 returns 1, and current 2005 with patch 2010
            // is blocked by the 2009 rule. Current 2000 with patch 2009 passes, because the rule
            // needs the patch above 2009. Equal numbers fall to the else branch.
            if (patchBuildNumber > currentBuildNumber) {
                // Block patch versions above 2009 if current version is below 2009
                if (patchBuildNumber > 2009 && currentBuildNumber < 2009) {
                    LOGGER.log(Level.SEVERE, "NPSPreProcessor : Patch versions above 2009 can be applied only in versions 2009 and above. Upgrade to 2009 first and then apply the current patch.");
                    showErrorMessage("This patch can only be applied to builds running version 2009 or above");
                    return 2;
                }
                
                return 1;
            } else {
                LOGGER.log(Level.SEVERE, "NPSPreProcessor : Build number not compatible");
                // For patch 2010 this prints "2009 or below", the highest build the patch accepts.
                showErrorMessage("This patch can only be applied to builds running version " + (patchBuildNumber - 1) + " or below");
                return 2;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // A missing file, a missing BUILD_NO, or a missing or non-numeric NPS.version all end
            // here, because Integer.parseInt throws on null or bad text.
            showErrorMessage(DEFAULT_ERROR_MSG);
            return 2;
        }
    }

    @Override
    public int revert(Properties p) {
        return 1;
    }

    @Override
    public String getErrorMsg() {
        return "Error";
    }

    @Override
    public Object[] getFilesToModify() {
        Object[] toModify = new Object[1];
        toModify[0] = "conf" + File.separator + "sensor" + File.separator + "Conf.properties";
        return toModify;
    }

    @Override
    public boolean isFilesToBeBackedUp() {
        return true;
    }

    /**
     * The -1 start value is never returned: the method either returns the parsed number or
     * rethrows. A missing file shows up as a null BUILD_NO, which parseInt rejects.
     */
    private int getCurrentBuildNumber() throws Exception {
        int currentBuildNumber = -1;

        try {
            Properties props = loadProperties(
                    System.getProperty("server.home") + File.separator + "conf" + File.separator + "sensor"
                            + File.separator + "Conf.properties");

            currentBuildNumber = Integer.parseInt(props.getProperty("BUILD_NO"));
            return currentBuildNumber;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * An empty result for a missing file and a rethrow on read failure, as in NPSPostProcessor.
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
