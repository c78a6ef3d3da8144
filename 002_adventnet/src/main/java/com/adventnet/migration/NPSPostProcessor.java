package com.adventnet.migration;

import com.adventnet.tools.update.PrePostProcessInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is called after install of migration patch.
 */
public class NPSPostProcessor implements PrePostProcessInterface {
    private static final Logger LOGGER = Logger.getLogger(NPSPostProcessor.class.getName());

    /**
     * Called after the files are installed in FS. This method removes the unwated files which are not required for currect
     * platform. There are different set of files for Windows and Linux.
     * 
     * @param patchProp
     *            instance of Properties corresponding to patch.properties.
     */
    public int install(Properties patchProp) {
        // The result is 1 on success and 2 when any step throws. Every path is built from
        // server.home.
        LOGGER.log(Level.INFO, "NPSPostProcessor : server.home = " + System.getProperty("server.home"));
        LOGGER.log(Level.INFO, "NPSPostProcessor : os.name = " + System.getProperty("os.name"));
        try {
            // An os.name starting with "windows" means Windows. Every other OS takes the
            // non-Windows branch.
            if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
                LOGGER.log(Level.INFO, "NPSPostProcessor : Removing so files");
                // Each call removes files with that extension anywhere under server.home. Passing
                // "bin" removes files ending in .bin, not the bin directory.
                removeUnwatedFiles(new File(System.getProperty("server.home")), "so");
                LOGGER.log(Level.INFO, "NPSPostProcessor : Removing sh files");
                removeUnwatedFiles(new File(System.getProperty("server.home")), "sh");
                LOGGER.log(Level.INFO, "NPSPostProcessor : Removing bin files");
                removeUnwatedFiles(new File(System.getProperty("server.home")), "bin");
                LOGGER.log(Level.INFO, "NPSPostProcessor : Removing wrapper file");
                File wrapperFile = new File(System.getProperty("server.home") + File.separator + "bin" + File.separator
                        + "wrapper");
                if (wrapperFile.exists()) {
                    wrapperFile.delete();
                }
                LOGGER.log(Level.INFO, "NPSPostProcessor : Removing SensorService file");
                File serviceFile = new File(System.getProperty("server.home") + File.separator + "bin" + File.separator
                        + "SensorService");
                if (serviceFile.exists()) {
                    serviceFile.delete();
                }
                LOGGER.log(Level.INFO, "NPSPostProcessor : Removing 7za file");
                File zipFile = new File(System.getProperty("server.home") + File.separator + "tools" + File.separator
                        + "archiver" + File.separator + "7za");
                if (zipFile.exists()) {
                    zipFile.delete();
                }
                LOGGER.log(Level.INFO, "NPSPostProcessor : Removing wrapper_linux.conf file");
                File wrapperLinFile = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator
                        + "wrapper_linux.conf");
                if (wrapperLinFile.exists()) {
                    wrapperLinFile.delete();
                }
            } else {
                LOGGER.log(Level.INFO, "NPSPostProcessor : Removing dll files");
                removeUnwatedFiles(new File(System.getProperty("server.home")), "dll");
                LOGGER.log(Level.INFO, "NPSPostProcessor : Removing bat files");
                removeUnwatedFiles(new File(System.getProperty("server.home")), "bat");
                LOGGER.log(Level.INFO, "NPSPostProcessor : Removing exe files");
                removeUnwatedFiles(new File(System.getProperty("server.home")), "exe");
                LOGGER.log(Level.INFO, "NPSPostProcessor : Removing wrapper_linux.conf file");
                // wrapper_linux.conf replaces wrapper.conf only when both files exist. If either
                // is absent, both stay as they are.
                File wrapperFile = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator
                        + "wrapper.conf");
                File wrapperLinFile = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator
                        + "wrapper_linux.conf");
                if (wrapperLinFile.exists() && wrapperFile.exists()) {
                    wrapperFile.delete();
                    wrapperLinFile.renameTo(wrapperFile);
                }
            }

            // A missing Conf.properties loads as an empty set. saveProperties then writes nothing,
            // so BUILD_NO is not recorded.
            Properties props = loadProperties(System.getProperty("server.home") + File.separator + "conf"
                    + File.separator + "sensor" + File.separator + "Conf.properties");
            LOGGER.log(Level.INFO, "NPSPostProcessor : NPS.version = " + patchProp.getProperty("NPS.version")
                    + " will be updated in Conf.properties file");
            // A missing NPS.version makes setProperty throw NullPointerException, which install
            // reports as 2.
            props.setProperty("BUILD_NO", patchProp.getProperty("NPS.version"));
            saveProperties(System.getProperty("server.home") + File.separator + "conf" + File.separator + "sensor"
                    + File.separator + "Conf.properties", props);
        } catch (Exception e) {
            e.printStackTrace();
            return 2;
        }
        return 1;
    }

    /**
     * Called when patch fails to install. This method is called in case of emergency usage when it is required to revert any
     * kind of changes done while installing the patch.
     * 
     * @param patchProp
     *            instance of Properties corresponding to patch.properties.
     */
    public int revert(Properties patchProp) {
        // Nothing is undone here. Success is always reported.
        return 1;
    }

    /**
     * @return error message.
     */
    public String getErrorMsg() {
        return "Error";
    }

    /**
     * Where ever modification is done to files, implementation of this method has to be provided with list of files on which the
     * modification is done.
     * 
     * @return array of file paths that are modified.
     */
    public Object[] getFilesToModify() {
        Object[] files = new Object[1];
        // The path is relative, with no server.home prefix.
        files[0] = "conf" + File.separator + "sensor" + File.separator + "Conf.properties";
        return files;
    }

    /**
     * If the patch replaces any file which has been modified, the implementation can state whether a backup has to be taken.
     * 
     * @return boolean telling true if backup files is required else false.
     */
    public boolean isFilesToBeBackedUp() {
        return true;
    }

    /**
     * To retrieve the properties value from the specified filename.
     * 
     * @param fileName
     *            name of properties file
     * @return object of Properties
     * @throws Exception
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
     * To save the properties to specified file
     * 
     * @param fileName
     *            file name to which properties should be saved
     * @param props
     *            properies which to be saved
     * @throws Exception
     */
    private void saveProperties(String fileName, Properties props) throws Exception {
        File propsFile = new File(fileName);
        if (propsFile.exists()) {
            FileOutputStream fs = null;
            try {
                fs = new FileOutputStream(propsFile);
                // store rewrites the whole file. Original comments and key order are lost, and a
                // timestamp comment line is added.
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
     * To remove the given extension files in the given directory and in all its sub-directories
     * 
     * @param binDir
     *            directory from which files to be removed
     * @param extension
     *            extensions of the files to be removed
     * @throws Exception
     */
    private void removeUnwatedFiles(File binDir, String extension) throws Exception {
        // list() returns null for a non-directory or an unreadable one, which ends that branch
        // quietly.
        String[] list = binDir.list();
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.length; i++) {
            File scriptFile = new File(binDir + File.separator + list[i]);
            if (scriptFile.isDirectory()) {
                removeUnwatedFiles(scriptFile, extension);
            } else {
                // Extension matching is case-sensitive and needs the leading dot, so "x.DLL"
                // survives a "dll" pass.
                if (list[i].endsWith("." + extension)) {
                    LOGGER.log(Level.INFO, "NPSPostProcessor : Removing file - " + scriptFile.getCanonicalPath());
                    scriptFile.delete();
                }
            }
        }
    }
}
