package com.adventnet;

import com.adventnet.certificate.SensorCertificateManager;
import com.adventnet.nfg.request.NFGServletComm;
import com.adventnet.nfg.service.NetFlowGeneratorService;
import com.adventnet.nfg.utils.NFGInstallUtil;
import com.adventnet.nfg.utils.NFGLogger;
import com.adventnet.nfg.utils.NFGSecurity;

import java.util.Properties;

/**
 * One call of the sensor, in this JVM or as a child's main: "install PORT NAME TYPE" registers
 * as NFGInstallUtil does, without the card listing; "status" runs performOperation(3) as the
 * status thread does, on a sensor set up as the service sets it up. Exits 0 when the call returns.
 */
public class SensorCall {

	/**
	 * args[0] is read without a length check, so running with no arguments throws. Any value other
	 * than "install" takes the status branch.
	 */
	public static void main(String[] args) {
		NFGLogger.getInstance();
		if ("install".equals(args[0])) {
			register(Integer.parseInt(args[1]), args[2], args[3]);
		} else {
			setUpAsService();
			NFGServletComm.getInstance().performOperation(NFGServletComm.STATUS_CHECK);
		}
		// Reached only when the call returns. Tests that expect another exit code depend on the
		// call having ended the JVM itself.
		System.exit(0);
	}

	public static void register(int port, String name, String type) {
		Properties p = new Properties();
		p.setProperty("NFA_HOST_NAME", "localhost");
		p.setProperty("IS_HTTPS", "true");
		p.setProperty("NFA_WEB_PORT", String.valueOf(port));
		p.setProperty("SENSOR_NAME", name);
		p.setProperty("INSTALLATION_KEY", "sensor-key");
		p.setProperty("SENSOR_TYPE", type);
		NFGServletComm.getInstance().performOperation(NFGServletComm.INSTALL, p);
	}

	/** The sensor's static state after a warm start, from Conf.properties. */
	public static void setUpAsService() {
		Properties conf = NetFlowGeneratorService.loadProperties(NFGInstallUtil.getNFGPropFile());
		NetFlowGeneratorService.nfgProp = conf;
		// Both paths are relative, so they resolve against this JVM's working directory.
		System.setProperty("javax.net.ssl.trustStore", "conf/itom.truststore");
		System.setProperty("javax.net.ssl.keyStore", "conf/itom.truststore");
		NetFlowGeneratorService.loadCertificateStoreProps();
		SensorCertificateManager.getInstance();
		NetFlowGeneratorService.sensorType = Integer.parseInt(conf.getProperty("SENSOR_TYPE"));
		// Every sensor type other than 0 counts as DPI.
		NetFlowGeneratorService.isDPI = NetFlowGeneratorService.sensorType != 0;
		NetFlowGeneratorService.targetURL = "https://localhost:" + conf.getProperty("NFA_WEB_PORT") + "/servlets/NFGServlet?";
		// UNIQUE_ID holds two parts joined by "_". The second and first parts go to
		// decryptWithKey() in that order, and a value without "_" throws here.
		String[] keys = conf.getProperty("UNIQUE_ID").split("_");
		NetFlowGeneratorService.nfgUID = NFGSecurity.getInstance().decryptWithKey(keys[1], keys[0]);
	}
}
