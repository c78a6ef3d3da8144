/*
 * Runs an external speed test tool from the lib folder under server.home, parses its JSON output
 * and posts the figures as a form body to NetFlowGeneratorService.targetURL. start() runs on the
 * caller's thread. It first sleeps to the next interval boundary, then starts a new
 * SpeedTestThread each TIME_INTERVAL minutes. Each run() waits for the tool to exit and passes the
 * parsed object, or null, to exeHttpsRequest, which sends zeros and dashes when there is no
 * result.
 */
package com.adventnet.speedtest;

import com.adventnet.nfg.service.NetFlowGeneratorService;
import com.adventnet.nfg.utils.NFGLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class SpeedTestThread implements Runnable {
	/**
	 * Holds the most recently started worker; each pass of the start() loop overwrites it.
	 */
	private static Thread spdThread = null;
	public static final Logger LOG = Logger.getLogger(NFGLogger.class.getName());
	/**
	 * Used only as a monitor whose timed wait paces start(); any notify on it would end a wait
	 * early.
	 */
	private final static Object LCKOBJ = new Object();
	public static final String DELIM = ",";
	/**
	 * When true, the request gets ISONDEMANDREQ=true; start() always passes false.
	 */
	public boolean isOnDemandReq = false;

	public SpeedTestThread(boolean isOnDemandReq) {
		this.isOnDemandReq = isOnDemandReq;
	}

	@Override
	public void run() {

		try {
			JSONObject jObj = null;
			StringBuffer output = new StringBuffer();

			boolean isWindows = System.getProperty("os.name").toLowerCase().contains("windows");

			ProcessBuilder pb = new ProcessBuilder();
			List<String> cmdList = new ArrayList<>();
			String line;

			// Both variants accept the GDPR and license prompts so the tool never blocks waiting
			// for input, and both request JSON output.
			if (isWindows) {
				cmdList.add("cmd");
				cmdList.add("/c");
				// The program and each option as its own argument, so a server.home with spaces
				// stays one path.
				cmdList.add(System.getProperty("server.home") + File.separator + "lib" + File.separator + "speedtest.exe");
				cmdList.add("--accept-gdpr");
				cmdList.add("--accept-license");
				cmdList.add("-f");
				cmdList.add("json");
			} else {
				cmdList.add(System.getProperty("server.home") + File.separator + "lib" + File.separator + "speedtest");
				cmdList.add("--accept-gdpr");
				cmdList.add("--accept-license");
				cmdList.add("--format");
				cmdList.add("json");
			}

			pb.command(cmdList);


			Process process = pb.start();
			// Blocks until the tool exits; its output is read only afterwards.
			int rescode = process.waitFor();

			// On a non-zero exit, stderr is only logged and output stays empty, so jObj becomes
			// null and a zero-valued report is sent.
			if (rescode == 0) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				while ((line = reader.readLine()) != null)
					output.append(line + "\n");
				reader.close();

			} else {
				BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				while ((line = err.readLine()) != null)
					LOG.info("speed test error log = "+line);
				err.close();
			}

			LOG.info("speed test print = "+output.toString());

			// Only output starting with "{" is parsed. Malformed JSON throws and is caught below,
			// so nothing is sent.
			jObj = output.toString().startsWith("{") ? new JSONObject(output.toString()) : null;

			exeHttpsRequest(jObj, isOnDemandReq);

		} catch (Exception e) {
			LOG.finer("Failed to get speed test results");
			e.printStackTrace();
		}

	}

	private void exeHttpsRequest(JSONObject jObj, boolean isOnDemandReq) {
		HttpsURLConnection conn = null;
		BufferedWriter out;
		DecimalFormat twoDigit = new DecimalFormat("0.00");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			StringBuffer request = new StringBuffer();
			conn = (HttpsURLConnection) new URL(NetFlowGeneratorService.targetURL).openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestProperty("SENSOR_ID", NetFlowGeneratorService.nfgProp.getProperty("SENSOR_ID"));
			conn.setRequestProperty("UNIQUE_ID", NetFlowGeneratorService.nfgUID);
			conn.setRequestMethod("POST");

			request.append("DATA_REG=SPEED_TEST&");
			if (jObj == null) {
				// The collection time is the current time cut to whole seconds, e.g. 1234567 ms
				// becomes 1234000.
				request.append("DOWNLOAD_BPS=0&UPLOAD_BPS=0&DOWNLOAD_BYTES=0&UPLOAD_BYTES=0&ISP=-&LATENCY=0&JITTER=0&SERVER_HOST=-&SERVER_IP=-&SERVER_LOCATION=-&COLLECTION_TIME="
							+ System.currentTimeMillis() / 1000L * 1000L);
			} else {
				// Bandwidth is in bytes per second, and multiplying by 8 gives bits per second,
				// for example 1250000 becomes 10000000. Values past the int range are read as long.
				request.append("DOWNLOAD_BPS=").append(String.valueOf(((JSONObject) jObj.get("download")).getLong("bandwidth") * 8L)).append("&UPLOAD_BPS=").append(String.valueOf(((JSONObject) jObj.get("upload")).getLong("bandwidth") * 8L)).append("&DOWNLOAD_BYTES=").append(String.valueOf(((JSONObject) jObj.get("download")).getLong("bytes"))).append("&UPLOAD_BYTES=").append(String.valueOf(((JSONObject) jObj.get("upload")).getLong("bytes"))).append("&ISP=").append(URLEncoder.encode((String) jObj.get("isp"), "UTF-8"))
						.append("&LATENCY=").append(twoDigit.format(new BigDecimal(((JSONObject) jObj.get("ping")).get("latency").toString()).doubleValue())).append("&JITTER=").append(twoDigit.format(new BigDecimal(((JSONObject) jObj.get("ping")).get("jitter").toString()).doubleValue())).append("&SERVER_HOST=").append(URLEncoder.encode((String) ((JSONObject) jObj.get("server")).get("host"), "UTF-8")).append("&SERVER_IP=").append(URLEncoder.encode((String) ((JSONObject) jObj.get("server")).get("ip"), "UTF-8"))
						.append("&SERVER_LOCATION=").append(URLEncoder.encode((String) ((JSONObject) jObj.get("server")).get("location"), "UTF-8"));

				// Turns the ISO-style timestamp into "yyyy-MM-dd HH:mm:ss" form. The next line
				// cuts after the last colon and appends ":00", so 10:15:42 becomes 10:15:00.
				// Parsing in UTC then yields epoch milliseconds rounded down to the minute.
				String dateString = ((String) jObj.get("timestamp")).replace("T", " ").replace("Z", "");
				dateString=dateString.substring(0,dateString.lastIndexOf(":"))+":00";
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date date = sdf.parse(dateString);

				request.append("&COLLECTION_TIME=").append(String.valueOf(date.getTime()));
				if (isOnDemandReq) {
					request.append("&ISONDEMANDREQ=true");
				}
			}

			// getOutputStream opens the connection, so the later connect() call has no further
			// effect.
			out = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));

			LOG.info("speed test Request = " + NetFlowGeneratorService.targetURL + " " + request.toString());

			out.write(request.toString());
			out.flush();
			out.close();

			conn.connect();
			// Reading the response code completes the exchange; the code is logged, not checked.
			int respCode = conn.getResponseCode();
			LOG.info("respCode====" + respCode);
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			// Disconnect runs even when building or sending the request failed; errors while
			// closing are ignored.
			try {
				if (conn != null) {
					conn.disconnect();
				}
			} catch (Exception ex) {
			}
		}

	}

	public static void start() {

		LOG.info("speed test thread started  ");

		try {
			int timeInterval = 5;
			if (NetFlowGeneratorService.nfgProp.getProperty("TIME_INTERVAL") != null) {
				// A non-numeric value throws and is caught below, so no test is ever scheduled;
				// zero or negative falls back to 5.
				timeInterval = (Integer.parseInt(NetFlowGeneratorService.nfgProp.getProperty("TIME_INTERVAL"))>0)? Integer.parseInt(NetFlowGeneratorService.nfgProp.getProperty("TIME_INTERVAL")):5;
			}
			
			// For example, 5 minutes gives 300000 ms.
			long timeInt = timeInterval * 60 * 1000L;
			
			// align the first run to the next interval boundary
			Thread.sleep(timeInt - System.currentTimeMillis() % timeInt);
			while (true) {
				spdThread = new Thread(new SpeedTestThread(false));
				spdThread.start();
				synchronized (LCKOBJ) {
					// The loop does not wait for the worker, so each new test starts whether or
					// not the previous one finished.
					LCKOBJ.wait(timeInt);
				}

			}
		} catch (Exception e) {
			// An interrupt or startup error ends scheduling for good.
			e.printStackTrace();
		}
	}

}
