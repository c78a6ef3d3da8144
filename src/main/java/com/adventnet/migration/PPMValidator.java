/*
 * Decides whether a patch upgrade may proceed. It takes the working directory as the install root
 * and publishes it as the server.home system property. It then reads BUILD_NO from
 * conf/sensor/Conf.properties and, for builds up to 2004, moves tools/archiver/7zzs into
 * tools/archiver/linux/x86-64. Any exception, such as a missing file or BUILD_NO, returns false;
 * otherwise it returns true whether or not a file was moved.
 */
package com.adventnet.migration;

import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.installer.PatchValidator;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PPMValidator implements PatchValidator {
    private static final Logger LOGGER = Logger.getLogger(PPMValidator.class.getName());

    @Override
    public boolean allowPatchUpgrade(XmlData genpatchData) {
        String serverHome = System.getProperty("user.dir");
        // Overwrites any earlier server.home value, which getCurrentBuildNumber reads right after.
        System.setProperty("server.home", serverHome);

        try {
            int currentBuildNumber = getCurrentBuildNumber();
            LOGGER.log(Level.INFO, "PPMValidator : currentBuildNumber = " + currentBuildNumber);

            // Inclusive bound: build 2004 still moves the file and 2005 does not. The new location
            // is the one NPSPostProcessor deletes on Windows.
            if (currentBuildNumber <= 2004) {
                File zFile = new File(System.getProperty("server.home") + File.separator + "tools" + File.separator
                        + "archiver" + File.separator + "7zzs");

                if (zFile.exists()) {
                    File destinationFolder = new File(System.getProperty("server.home") + File.separator + "tools"
                            + File.separator + "archiver" + File.separator + "linux" + File.separator + "x86-64");
                    if (!destinationFolder.exists()) {
                        // mkdirs also creates the missing linux parent, so renameTo has a
                        // destination directory.
                        destinationFolder.mkdirs();
                    }
                    zFile.renameTo(
                            new File(System.getProperty("server.home") + File.separator + "tools" + File.separator
                                    + "archiver" + File.separator + "linux" + File.separator + "x86-64"
                                    + File.separator + "7zzs"));

                    LOGGER.log(Level.INFO, "PPMValidator : 7zzs file moved.");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    private int getCurrentBuildNumber() throws Exception {
        int currentBuildNumber = -1;

        try {
            Properties props = loadProperties(
                    System.getProperty("server.home") + File.separator + "conf" + File.separator + "sensor"
                            + File.separator + "Conf.properties");

            // A missing file gives an empty Properties, so BUILD_NO is null and parseInt throws,
            // which allowPatchUpgrade turns into false.
            currentBuildNumber = Integer.parseInt(props.getProperty("BUILD_NO"));
            return currentBuildNumber;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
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
                LOGGER.log(Level.SEVERE, "PPMValidator : Error occured in loadProperties(). ");
                e.printStackTrace();
                throw e;
            } finally {
                if (fs != null) {
                    try {
                        fs.close();
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "PPMValidator : Error occured in FileInputStream close. ");
                        e.printStackTrace();
                    }
                }
            }
        }

        return props;
    }
}
