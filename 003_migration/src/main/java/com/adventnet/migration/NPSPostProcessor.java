/*
 * Finishes a patch install by rewriting conf/sensor/Conf.properties under the server.home system
 * property and deleting files meant for the other OS. install reads BUILD_NO once into oldBuildNum
 * before overwriting it with the patch's NPS.version, so the version-gated steps compare against
 * the build being upgraded from. The properties are saved before the service migration and the
 * script run, so a failure in those steps returns 2 with the new BUILD_NO already on disk.
 * loadProperties and saveProperties share one path, and removeUnwatedFiles walks the install tree.
 * restartService and runServiceConversion launch scripts from user.dir/bin, not from server.home.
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
 * Post-install step of the patch. It reads the old build number from Conf.properties, deletes
 * files that belong to the other OS, stamps the new build number, and runs migrations that depend
 * on the old build. It returns 1, or 2 when a step fails, which the update manager reports as a
 * failed install.
 */
public class NPSPostProcessor implements PrePostProcessInterface {
    private static final Logger LOGGER = Logger.getLogger(NPSPostProcessor.class.getName());

    @Override
    public int install(Properties patchProp) {
        LOGGER.log(Level.INFO, "NPSPostProcessor : server.home = " + System.getProperty("server.home"));
        LOGGER.log(Level.INFO, "NPSPostProcessor : os.name = " + System.getProperty("os.name"));
        // Case-insensitive prefix test, so any os.name starting with "Windows" takes the branch
        // that deletes Unix artifacts, and every other OS takes the branch that deletes Windows
        // artifacts.
        boolean isWindows = System.getProperty("os.name").toLowerCase().startsWith("windows");
        try {
            // server.home is a plain system property, which NPSPreProcessor and PPMValidator in
            // this package also set. If Conf.properties is absent, loadProperties returns an empty
            // set, BUILD_NO is null and Integer.valueOf throws, so install returns 2 before
            // deleting anything.
            Properties props = loadProperties(
                    System.getProperty("server.home") + File.separator + "conf" + File.separator + "sensor"
                            + File.separator + "Conf.properties");
            int oldBuildNum = Integer.valueOf(props.getProperty("BUILD_NO"));
            if (isWindows) {
                LOGGER.log(Level.INFO, "NPSPostProcessor : Removing so files");
                // Each call walks the whole server.home tree, so these three passes visit it three
                // times and remove files ending in .so, .sh and .bin wherever they sit.
                this.removeUnwatedFiles(new File(System.getProperty("server.home")), "so");

                LOGGER.log(Level.INFO, "NPSPostProcessor : Removing sh files");
                this.removeUnwatedFiles(new File(System.getProperty("server.home")), "sh");

                LOGGER.log(Level.INFO, "NPSPostProcessor : Removing bin files");
                this.removeUnwatedFiles(new File(System.getProperty("server.home")), "bin");

                LOGGER.log(Level.INFO, "NPSPostProcessor : Removing 7zzs file");
                // File.delete removes a directory only when it is empty, so the 7zzs file goes
                // first, then x86-64, then linux. Return values are ignored, so a directory that
                // still holds other entries is left in place without error.
                File zFile = new File(System.getProperty("server.home") + File.separator + "tools" + File.separator + "archiver" + File.separator + "linux" + File.separator + "x86-64" + File.separator + "7zzs");

                if (zFile.exists()) {
                    zFile.delete();
                }

                File zDir = new File(System.getProperty("server.home") + File.separator + "tools" + File.separator + "archiver" + File.separator + "linux" + File.separator + "x86-64");

                if (zDir.exists()) {
                    zDir.delete();
                }

                File zipDir = new File(System.getProperty("server.home") + File.separator + "tools" + File.separator + "archiver" + File.separator + "linux");

                if (zipDir.exists()) {
                    zipDir.delete();
                }

                LOGGER.log(Level.INFO, "NPSPostProcessor : Removing wrapper file");
                File wrapperFile = new File(System.getProperty("server.home") + File.separator + "bin" + File.separator + "wrapper");

                if (wrapperFile.exists()) {
                    wrapperFile.delete();
                }

                LOGGER.log(Level.INFO, "NPSPostProcessor : Removing SensorService file");
                File serviceFile = new File(System.getProperty("server.home") + File.separator + "bin" + File.separator + "SensorService");

                if (serviceFile.exists()) {
                    serviceFile.delete();
                }

                LOGGER.log(Level.INFO, "NPSPostProcessor : Removing speedtest file");
                File speedTestFile = new File(System.getProperty("server.home") + File.separator + "lib" + File.separator + "speedtest");

                if (speedTestFile.exists()) {
                    speedTestFile.delete();
                }

                LOGGER.log(Level.INFO, "NPSPostProcessor : Removing wrapper_linux.conf file");
                File wrapperLinFile = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "wrapper_linux.conf");

                if (wrapperLinFile.exists()) {
                    wrapperLinFile.delete();
                }

                LOGGER.log(Level.INFO, "NPSPostProcessor : Removing sensor_systemd.conf file");
                File systemdFile = new File(System.getProperty("server.home") + File.separator + "bin" + File.separator + "sensor_systemd.conf");

                if (systemdFile.exists()) {
                    systemdFile.delete();
                }
            } else {
                LOGGER.log(Level.INFO, "NPSPostProcessor : Removing dll files");
                this.removeUnwatedFiles(new File(System.getProperty("server.home")), "dll");

                LOGGER.log(Level.INFO, "NPSPostProcessor : Removing bat files");
                this.removeUnwatedFiles(new File(System.getProperty("server.home")), "bat");

                LOGGER.log(Level.INFO, "NPSPostProcessor : Removing exe files");
                this.removeUnwatedFiles(new File(System.getProperty("server.home")), "exe");

                LOGGER.log(Level.INFO, "NPSPostProcessor : Removing windows file");
                // Same order rule as the Windows branch: x86-64 before windows, because a
                // directory must be empty to be deleted, and any file left inside keeps both
                // directories.
                File zDir = new File(System.getProperty("server.home") + File.separator + "tools" + File.separator + "archiver" + File.separator + "windows" + File.separator + "x86-64");

                if (zDir.exists()) {
                    zDir.delete();
                }

                File zipDir = new File(System.getProperty("server.home") + File.separator + "tools" + File.separator + "archiver" + File.separator + "windows");

                if (zipDir.exists()) {
                    zipDir.delete();
                }

                LOGGER.log(Level.INFO, "NPSPostProcessor : Removing wrapper_linux.conf file");
                // wrapper.conf is replaced only when both files exist. It is deleted first because
                // File.renameTo may fail when the target exists, and then wrapper_linux.conf takes
                // its name. If only one of them exists, both are left as they are.
                File wrapperFile = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "wrapper.conf");
                File wrapperLinFile = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "wrapper_linux.conf");

                if (wrapperLinFile.exists() && wrapperFile.exists()) {
                    wrapperFile.delete();
                    wrapperLinFile.renameTo(wrapperFile);
                }
            }
            LOGGER.log(Level.INFO, "NPSPostProcessor : NPS.version = " + patchProp.getProperty("NPS.version") + " will be updated in Conf.properties file");
            // oldBuildNum was read before this line, so the checks below still see the old build.
            // A missing NPS.version makes setProperty throw, so install returns 2 with nothing
            // saved.
            props.setProperty("BUILD_NO", patchProp.getProperty("NPS.version"));

            // Example: an old build of 2003 runs this block and the service migration below, while
            // 2004 or later skips it. SENSOR_TYPE must be present here, because equals on null
            // throws and install returns 2 before saving.
            if (oldBuildNum < 2004) {
                // Only the value 2 is rewritten, to the pair 0,1, and any other sensor type is
                // kept.
                if (props.getProperty("SENSOR_TYPE").equals("2")) {
                    props.setProperty("SENSOR_TYPE", "0,1");
                }
                props.setProperty("NPS_PPM_2004", "true");
                props.setProperty("TIME_INTERVAL", "5");
            }
            // Writes only if the file still exists, so this rewrites the file that was just
            // loaded. As Properties.store does, the original comments and key order are not kept.
            this.saveProperties(
                    System.getProperty("server.home") + File.separator + "conf" + File.separator + "sensor"
                            + File.separator + "Conf.properties",
                    props);

            // Service migration
            if (oldBuildNum < 3000) {
                // Runs for any old build below 3000, for example 2500, on every OS. An exception
                // from it is caught below and makes install return 2 after Conf.properties was
                // already saved.
                ServiceMigration serviceMigration = new ServiceMigration();
                serviceMigration.startServiceMigration();
                // Running ServiceConversion.sh script only for Linux server
                if (!isWindows) {
                    // Failures inside the script are only logged, and its exit code is not
                    // checked, so they never change the value install returns.
                    runServiceConversion();
                }
                LOGGER.log(Level.INFO, "NPSPostProcessor : Service migration completed successfully.");
            }
            if (!isWindows) {
                // Called only off Windows, so restartService always receives false here and runs
                // the shell script.
                this.restartService(isWindows);
            }
            LOGGER.log(Level.SEVERE,
                    "NPSPostProcessor : NPS Post Processor completed successfully. Restarting the service.");
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure above ends the install with 2, and deletions already made are not
            // undone.
            return 2;
        }

        return 1;
    }

    @Override
    public int revert(Properties p) {
        // This step undoes nothing itself: deleted files stay deleted, and success is reported.
        return 1;
    }

    @Override
    public String getErrorMsg() {
        return "Error";
    }

    @Override
    public Object[] getFilesToModify() {
        // Relative form of the Conf.properties path that install loads and saves.
        Object[] toModify = new Object[1];

        toModify[0] = "conf" + File.separator + "sensor" + File.separator + "Conf.properties";
        return toModify;
    }

    @Override
    public boolean isFilesToBeBackedUp() {
        return true;
    }

    /**
     * Returns an empty Properties when the file is missing instead of throwing, so callers see
     * that case as null lookups. A read error is logged and rethrown, and the stream is closed in
     * finally either way.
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
     * Does nothing when the file is missing, so it never creates Conf.properties. Write errors are
     * logged and rethrown to install, and a failure on close is only logged.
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
     * Depth-first walk in which subdirectories are recursed into and never deleted. A file is
     * deleted when its name ends with a dot plus the extension, so for "so" libx.so matches but
     * also and libx.SO do not. list returns null for a non-directory or an unreadable one, and
     * that ends the branch without error.
     */
    private void removeUnwatedFiles(File binDir, String extension) throws Exception {
        String[] list = binDir.list();
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.length; i++) {
            File scriptFile = new File(binDir + File.separator + list[i]);

            if (scriptFile.isDirectory()) {
                this.removeUnwatedFiles(scriptFile, extension);
                continue;
            } else if (list[i].endsWith("." + extension)) {
                LOGGER.log(Level.INFO, "NPSPostProcessor : Removing file - " + scriptFile.getCanonicalPath());
                scriptFile.delete();
            }
        }
    }

    /**
     * Starts the restart script from user.dir/bin and neither waits for it nor reads its output.
     * The 2000 ms sleep only delays the return after launch. All exceptions are swallowed, so a
     * failed launch still lets install return 1.
     */
    private static void restartService(boolean isWindows) {
        try {
            String cmd = null;

            if (isWindows) {
                cmd = "cmd /c NFGRestart.bat";

                LOGGER.info("the command :" + cmd + "==" + System.getProperty("user.dir"));
            } else {
                cmd = "./NFGRestart.sh";

                LOGGER.info("the command :" + cmd + "==" + System.getProperty("user.dir"));
            }

            Runtime rn = Runtime.getRuntime();

            rn.exec(cmd, null, new File(System.getProperty("user.dir") + File.separator + "bin"));

            Thread.sleep(2000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The script is run from user.dir/bin. Its stderr joins stdout, so a full stderr pipe can't
     * block the script while stdout is read. Exceptions are logged and never propagated.
     */
    private static void runServiceConversion() {
        String cmd = "./ServiceConversion.sh";
        File workingDir = new File(System.getProperty("user.dir") + File.separator + "bin");

        Process process = null;
        try {
            LOGGER.info("Running Service Conversion script.");
            LOGGER.info("Command: " + cmd);
            LOGGER.info("Working Directory: " + workingDir.getAbsolutePath());

            process = new ProcessBuilder(cmd).directory(workingDir).redirectErrorStream(true).start();

            // Log stdout of the process
            try (BufferedReader stdOut = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                // readLine returns null only when the stream closes, normally when the script
                // ends, so this loop blocks for the script's whole run.
                while ((line = stdOut.readLine()) != null) {
                    LOGGER.info("[ServiceConversion STDOUT] " + line);
                }
            }

            // Log stderr of the process (empty, as it joins stdout)
            try (BufferedReader stdErr = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                String line;
                while ((line = stdErr.readLine()) != null) {
                    LOGGER.severe("[ServiceConversion STDERR] " + line);
                }
            }

            // The exit code is only logged, so a nonzero code does not raise and does not fail the
            // install.
            int exitCode = process.waitFor();
            LOGGER.info("ServiceConversion script exited with code: " + exitCode);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while running ServiceConversion.sh", e);
        } finally {
            if (process != null) {
                // Runs after waitFor on success, and also kills the script if reading its output
                // threw.
                process.destroy();
            }
        }
    }
}
