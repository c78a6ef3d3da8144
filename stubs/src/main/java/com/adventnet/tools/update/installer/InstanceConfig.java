package com.adventnet.tools.update.installer;

import java.util.Properties;

/**
 * Stand-in for the update manager's instance config (conf/um_instance.config): the password of
 * the keystore that holds the certificates patches are checked against.
 */
public class InstanceConfig {

	private final Properties props;

	public InstanceConfig(Properties props) {
		this.props = props;
	}

	public String getKeyStorePassword() {
		return props.getProperty("keyStorePassword");
	}
}
