package com.adventnet.tools.update;

import com.adventnet.tools.update.installer.InstanceConfig;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * Stand-in for the update manager's utility: reads an instance config, a properties file.
 */
public class UpdateManagerUtil {

	public static InstanceConfig getInstanceConfig(String instanceConfigPath) throws Exception {
		Properties props = new Properties();
		try (FileInputStream fis = new FileInputStream(instanceConfigPath)) {
			props.load(fis);
		}
		return new InstanceConfig(props);
	}
}
