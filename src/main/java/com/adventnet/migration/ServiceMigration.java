package com.adventnet.migration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceMigration {
	
    private static final Logger LOGGER=Logger.getLogger(ServiceMigration.class.getName());
    
    /**
     * This method triggers the migration of the service.
     * It removes the existing service, updates the wrapper configuration file and installs the service again.
     * 
     * @throws Exception If any error occurs during the migration process.
     */
    public void startServiceMigration() throws Exception{

    	LOGGER.info("ServiceMigration :: Starting migration of wrapper configuration file");
		
		// If server.home is unset, this is null and Paths.get in updateWrapperConfFile throws. On
		// Windows, removeService reaches that same call first and throws there.
		String serverHome = System.getProperty("server.home");

		LOGGER.log(Level.SEVERE, "ServiceMigration :: Server home directory : {0} ", serverHome);

		// The order matters. The service is removed under its current name first, because the
		// rewritten file will carry the new name, and it is installed again once the update of the
		// file is done, or has failed.
		removeService();
		try {
			// Update the wrapper configuration file
			updateWrapperConfFile(serverHome);
		} finally {
			// installed again even when the update fails, so the agent keeps a service
			installService();
		}

		LOGGER.log(Level.SEVERE, "ServiceMigration :: Service update completed successfully");
   	
    }
    
    
    /**
     * This method updates the wrapper configuration file with new service name, display name, and description,
     * along with the classpath, prelaunch command and serialization filter entries.
     * It reads the existing wrapper configuration file, modifies the relevant lines, and writes the changes back to the file.
     * 
     * @param serverHome The home directory of the server.
     * @throws IOException If any I/O error occurs during the process.
     */
    private static void updateWrapperConfFile(String serverHome) throws IOException {
    	Path confDir = Paths.get(serverHome, "conf");
        Path filePath = confDir.resolve("wrapper.conf");
        String newServiceName = "Acme Data Agent";
        String newDisplayName = "Acme Data Agent";
        String newDescription = "Monitors and collects data from network devices and forwards it to the server for processing.";
        
        LOGGER.log(Level.SEVERE, "ServiceMigration :: Updating wrapper.conf file at: {0}", filePath.toAbsolutePath());
    	
        // readAllLines decodes the file as UTF-8, and write encodes it as UTF-8 again, so a file
        // in another charset can fail to read here.
        List<String> lines = Files.readAllLines(filePath);
        List<String> updatedLines = new ArrayList<>();
        
        // Each line is matched after trimming, but unmatched lines are copied untrimmed so their
        // original layout is kept. The rewrite is not idempotent: a second run adds a second
        // classpath.7 entry and a second serial filter block.
        for (int i = 0 ; i < lines.size() ; i++) {
        	String line = lines.get(i).trim();
        	if (line.startsWith("wrapper.ntservice.name=")) {
                 updatedLines.add("wrapper.ntservice.name="+newServiceName);
                 LOGGER.log(Level.SEVERE, "ServiceMigration :: Updated service name in wrapper.conf file");
             } else if (line.startsWith("wrapper.ntservice.displayname=")) {
            	 updatedLines.add("wrapper.ntservice.displayname="+newDisplayName);
            	 LOGGER.log(Level.SEVERE, "ServiceMigration :: Updated display name in wrapper.conf file");
             } else if (line.startsWith("wrapper.ntservice.description=")) {
            	 updatedLines.add("wrapper.ntservice.description="+newDescription);
            	 
             } else if (line.startsWith("wrapper.java.classpath.1=")) {
            	 updatedLines.add("wrapper.java.classpath.1=../lib/");
            	 
             } else if (line.startsWith("wrapper.java.classpath.6=")) {
            	 // Classpath.7 is inserted straight after classpath.6, so if a file has no
            	 // classpath.6 line, no classpath.7 is added.
            	 updatedLines.add(lines.get(i));
            	 updatedLines.add("wrapper.java.classpath.7=../lib/*");
            	 
             } else if (line.startsWith("wrapper.event.jvm_prelaunch.command.argv.1")) {
            	 if(isWindows()) {
            		 updatedLines.add("wrapper.event.jvm_prelaunch.command.argv.1=PreStarter.bat");
            	 }else {
            		 updatedLines.add("wrapper.event.jvm_prelaunch.command.argv.1=./PreStarter.sh");
            	 }
            	 
             } else if(line.startsWith("wrapper.ntservice.interactive")) {
            	 updatedLines.add(lines.get(i));
            	 updatedLines.add("");
            	 updatedLines.add("#ObjectInputStream filter values");
            	 // The serial filter limits the byte count and array length read by
            	 // ObjectInputStream. maxbytes and maxarray are both 209715200, which is 200 ×
            	 // 1024 × 1024.
            	 updatedLines.add("wrapper.java.additional.3001=-Djdk.serialFilter=*;maxbytes=209715200;maxarray=209715200");
            	 updatedLines.add("");
            	 
             } else {
            	 updatedLines.add(lines.get(i));
             }
        	
        }
        // This overwrites wrapper.conf in place. If the write fails partway, the service has
        // already been removed and installService never runs.
        Files.write(filePath, updatedLines);
        LOGGER.log(Level.SEVERE, "ServiceMigration :: Updated wrapper.conf file at: {0}", filePath.toAbsolutePath());
    }
    
    
    /**
     * This method removes the existing service using SensorService.bat.
     * It executes the batch file with the "-r" option to remove the service on Windows.
     * 
     * @throws IOException If any I/O error occurs during the process.
     * @throws InterruptedException If the process is interrupted.
     */
    private static void removeService() throws IOException, InterruptedException {

        if (isWindows()) { // Windows-specific operation
			LOGGER.info("ServiceMigration :: Removing service using SensorService.bat");
                
			String serverHome = System.getProperty("server.home");
			Path bin = Paths.get(serverHome, "bin");
			File logOutFile = new File(bin.toFile(), "SensorService_removal_stdout.log");
			File logErrFile = new File(bin.toFile(), "SensorService_removal_stderr.log");

			Path filePath = bin.resolve("SensorService.bat");
			// If the script is missing, the method returns quietly, so the migration still goes on
			// and rewrites the conf file.
			if(!Files.exists(filePath)) {
				LOGGER.info("SensorService.bat file does not exist at: "+filePath.toAbsolutePath());
				return;
			}
			ProcessBuilder pb = new ProcessBuilder("cmd.exe", "/c", filePath.toAbsolutePath().toString(), "-r");
			pb.directory(new File(System.getProperty("server.home") + File.separator + "bin"));
			// Appending keeps the output of earlier runs in the same log files.
			pb.redirectOutput(ProcessBuilder.Redirect.appendTo(logOutFile));
            pb.redirectError(ProcessBuilder.Redirect.appendTo(logErrFile));
            
            Process process = pb.start();
            // This blocks until the script ends. A non-zero exit code is only logged and never
            // stops the migration, so install still runs after a failed removal.
            int exitCode = process.waitFor();
            LOGGER.info("Service removal command executed with exit code: " + exitCode);
        }
        
	}
    
    
    /**
     * This method installs the service using SensorService.bat.
     * It executes the batch file with the "-i" option to install the service on Windows.
     * 
     * @throws IOException If any I/O error occurs during the process.
     * @throws InterruptedException If the process is interrupted.
     */
    private static void installService() throws IOException, InterruptedException {

		if (isWindows()) { // Windows-specific operation
			LOGGER.info("ServiceMigration :: Installing service using SensorService.bat");
		
			String serverHome = System.getProperty("server.home");
			Path bin = Paths.get(serverHome, "bin");
			File logOutFile = new File(bin.toFile(), "SensorService_install_stdout.log");
			File logErrFile = new File(bin.toFile(), "SensorService_install_stderr.log");
		
			Path filePath = bin.resolve("SensorService.bat");
			if(!Files.exists(filePath)) {
				LOGGER.info("SensorService.bat file does not exist at: "+filePath.toAbsolutePath());
				return;
			}
			ProcessBuilder pb = new ProcessBuilder("cmd.exe", "/c", filePath.toAbsolutePath().toString(), "-i");
			pb.directory(new File(System.getProperty("server.home") + File.separator + "bin"));
            pb.redirectOutput(ProcessBuilder.Redirect.appendTo(logOutFile));
            pb.redirectError(ProcessBuilder.Redirect.appendTo(logErrFile));
            
            Process process = pb.start();
            int exitCode = process.waitFor();
            LOGGER.info("Service installation command executed with exit code: " + exitCode);
            if (exitCode != 0) {
                throw new IOException("Service installation failed with exit code: " + exitCode);
            }
        }
        
	}
    
    
    /**
     * This method checks if the current operating system is Windows.
     * 
     * @return true if the operating system is Windows, false otherwise.
     */
    private static boolean isWindows() {
        // This is a substring match, so any os.name that contains "win" in any case counts as
        // Windows. If os.name were unset, this would throw a NullPointerException.
        return System.getProperty("os.name").toLowerCase().contains("win");
    }
}
