/*
 * Registers this sensor with the NFA server over HTTPS and then keeps reporting to it.
 * performOperation picks one of three requests (install, warm start, status check), builds a
 * form-encoded body from properties and counters, and posts it. Install gathers the server
 * certificate, posts the installation key and writes the returned sensor ID, encrypted unique ID,
 * listener port and resolved IP to the properties file through storeConfig. Warm start and status
 * check share executeHTTPSReq, which reads response headers to exit the JVM with a given code,
 * save changed settings, restart the service, or download and apply a patch. The static fields
 * count and flowCount carry state from one call to the next.
 */
package com.adventnet.nfg.request;

import com.adventnet.certificate.SensorCertificateManager;
import com.adventnet.dpi.utils.DPIEngineInfo;
import com.adventnet.nfg.service.NetFlowGeneratorService;
import com.adventnet.nfg.utils.NFGFlowCount;
import com.adventnet.nfg.utils.NFGInstallUtil;
import com.adventnet.nfg.utils.NFGLogger;
import com.adventnet.nfg.utils.NFGSecurity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

/**
 * Most methods are static; the instance methods are reached through the eagerly built singleton
 * from getInstance, which holds no instance state of its own.
 */
public class NFGServletComm
  {

    private static NFGServletComm nfgComm = new NFGServletComm();
    /**
     * Operation codes accepted by performOperation; any other value falls through the switch and
     * does nothing.
     */
    public static final int INSTALL = 1;
    public static final int WARM_START = 2;
    public static final int STATUS_CHECK = 3;
    public static final Logger LOG = Logger.getLogger(NFGLogger.class.getName());
    /**
     * Consecutive failures shared by executeHTTPSReq's missing-isValid path and its exception
     * path, so the two kinds add up; it goes back to 0 only when an isValid header arrives.
     */
    public static int count = 0;
    /**
     * Flow count last taken from the server's FLOW_COUNT header on install or warm start; status
     * checks compare against it to decide on a restart.
     */
    public static int flowCount = 2000;
    /**
     * Sent as BUILD_NO in every install, warm-start and status-check request.
     */
    public static int sensorBuildNo = 2003;
    /**
     * Relative path, so it resolves against the process working directory.
     */
    public static final String SSL_PATH = "conf" + File.separator + "itom.truststore";

    public static NFGServletComm getInstance()
      {
        return nfgComm;
      }

    public void performOperation(int oper)
      {
        // Uses the service's shared nfgProp, so the properties loaded at startup drive the
        // request.
        performOperation(oper, NetFlowGeneratorService.nfgProp);
      }

    public void performOperation(int oper, Properties p)
      {

        LOG.info("operation===" + oper);
        switch (oper)
          {
            case INSTALL:
              {
                // The query string ends in '?' but carries no parameters; the form fields go in
                // the POST body built on the next line.
                String url = "https://" + p.getProperty("NFA_HOST_NAME") + ":" + p.getProperty("NFA_WEB_PORT") + "/servlets/NFGServlet?";
                String param = "SENSOR_NAME=" + p.getProperty("SENSOR_NAME") + "&BUILD_NO=" + sensorBuildNo + "&DATA_REG=INSTALL&SENSOR_TYPE=" + p.getProperty("SENSOR_TYPE");

                // Both system trust store and key store point at the same file before any
                // certificate work starts, so later default SSL connections use it.
                System.setProperty("javax.net.ssl.trustStore", SSL_PATH);
                System.setProperty("javax.net.ssl.keyStore", SSL_PATH);

                NetFlowGeneratorService.loadCertificateStoreProps();
                // Must run before the install POST; it exits with code 9 if the certificate cannot
                // be fetched.
                checkAndTrustNFACertificate(url);
                executeHttpsPostForInstall(url, param, p);
                break;
              }
            case WARM_START:
              {
                // Sensor type 0 or 2 carries the flow-generator name and a DPI sensor carries the
                // DPI name, so type 2 can send both when the properties are set.
                String urlParam = "BUILD_NO=" + sensorBuildNo + "&DATA_REG=warmStart&SENSOR_TYPE=" + NetFlowGeneratorService.sensorType;
                if (((NetFlowGeneratorService.sensorType == 0) || (NetFlowGeneratorService.sensorType == 2)) && (NetFlowGeneratorService.nfgProp.getProperty("NFG_NAME") != null))
                  {
                    urlParam += "&NFG_NAME=" + NetFlowGeneratorService.nfgProp.getProperty("NFG_NAME");
                  }
                if (NetFlowGeneratorService.isDPI && (NetFlowGeneratorService.nfgProp.getProperty("DPI_NAME") != null))
                  {
                    urlParam += "&DPI_NAME=" + NetFlowGeneratorService.nfgProp.getProperty("DPI_NAME");
                  }
                executeHTTPSReq(NetFlowGeneratorService.targetURL, urlParam, true);
                break;
              }
            case STATUS_CHECK:
              {
                // nfgUID is cached after the first decode. UNIQUE_ID is stored as
                // "<encrypted>_<key>", so keys[0] is the ciphertext and keys[1] the key, matching
                // the order encryptWithKey was called with when it was written.
                if (NetFlowGeneratorService.nfgUID == null)
                  {
                    String[] keys = p.getProperty("UNIQUE_ID").split("_");
                    NetFlowGeneratorService.nfgUID = NFGSecurity.getInstance().decryptWithKey(keys[1], keys[0]);
                  }
                int totPakt = 0, procPakt = 0, conv = 0, minutes = 0;
                String statusURL = null;
                // Types 1 and 2 report packet counters; types 0 and 2 report flow counters, so
                // type 2 runs both branches.
                if ((NetFlowGeneratorService.sensorType == 1) || (NetFlowGeneratorService.sensorType == 2))
                  {
                    DPIEngineInfo.getInstance().calcDPIInfo();
                    totPakt = DPIEngineInfo.getInstance().getTotPaktCount();
                    procPakt = DPIEngineInfo.getInstance().getProcPaktCount();
                    conv = DPIEngineInfo.getInstance().getConvCount();
                    minutes = DPIEngineInfo.getInstance().getMinutes();
                    LOG.info("totPakt====" + totPakt + "===procPakt===" + procPakt + "====conv===" + conv + "==minutes==" + minutes);
                    // Counters are reset right after being read, so each status check reports only
                    // what happened since the previous one.
                    DPIEngineInfo.getInstance().resetDPIInfo();

                    statusURL = "BUILD_NO=" + sensorBuildNo + "&DATA_REG=statusCheck&SENSOR_TYPE=" + NetFlowGeneratorService.sensorType + "&TOT_PKT=" + totPakt + "&PROC_PKT=" + procPakt + "&CONV_COUNT=" + conv + "&MINS=" + minutes;
                  }
                int flowSentCount = 0, flowDropCount = 0;
                if ((NetFlowGeneratorService.sensorType == 0) || (NetFlowGeneratorService.sensorType == 2))
                  {
                    NFGFlowCount.getInstance().calcFlowCount();
                    flowSentCount = NFGFlowCount.getInstance().getFlowSentCount();
                    flowDropCount = NFGFlowCount.getInstance().getFlowDropCount();
                    LOG.info("flowSentCount====" + flowSentCount + "===flowDropCount===" + flowDropCount);
                    NFGFlowCount.getInstance().resetFlowCount();
                    // For type 2 the DPI branch has already set statusURL, so this line rebuilds
                    // it with the flow fields first and appends the saved DPI values; e.g. sent
                    // 50, dropped 0, totPakt 100 gives
                    // "...&FLOW_SENT=50&FLOW_DROP=0&SENSOR_TYPE=2&TOT_PKT=100...".
                    statusURL = "BUILD_NO=" + sensorBuildNo + "&DATA_REG=statusCheck&FLOW_SENT=" + flowSentCount + "&FLOW_DROP=" + flowDropCount + "&SENSOR_TYPE=" + NetFlowGeneratorService.sensorType
                        + (statusURL == null ? "" : "&TOT_PKT=" + totPakt + "&PROC_PKT=" + procPakt + "&CONV_COUNT=" + conv + "&MINS=" + minutes);
                  }
                executeHTTPSReq(NetFlowGeneratorService.targetURL, statusURL, false);
                break;
              }
          }
      }

    /**
     * Posts urlParam with the sensor ID and plain unique ID as request headers, then acts on the
     * response headers in a fixed order: validity, licence and store checks that may exit, state
     * and config comparisons, saving config, restart, shutdown, and last the patch download. Each
     * exit code tells the caller why the process stopped.
     */
    public static void executeHTTPSReq(String targetUrl, String urlParam, boolean isWarmStart)
      {

        HttpsURLConnection httpsURLConnection = null;
        boolean reloadConfig = false;
        try
          {
            LOG.info("url====" + targetUrl);
            URL url = new URL(targetUrl);
            httpsURLConnection = (HttpsURLConnection) url.openConnection();
            httpsURLConnection.setDoOutput(true);
            httpsURLConnection.setDoInput(true);
            // 10-second connect and read timeouts; a timeout ends up in the generic exception
            // handler and counts as a failure.
            httpsURLConnection.setConnectTimeout(10000);
            httpsURLConnection.setReadTimeout(10000);
            httpsURLConnection.setRequestProperty("SENSOR_ID", NetFlowGeneratorService.nfgProp.getProperty("SENSOR_ID"));
            httpsURLConnection.setRequestProperty("UNIQUE_ID", NetFlowGeneratorService.nfgUID);

            httpsURLConnection.setRequestMethod("POST");
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(httpsURLConnection.getOutputStream()));
            out.write(urlParam);
            out.flush();
            out.close();
            // The response code is only logged; every decision below comes from headers.
            httpsURLConnection.connect();

            int respCode = httpsURLConnection.getResponseCode();
            LOG.info("respCode====" + respCode);

            String isValid = httpsURLConnection.getHeaderField("isValid");
            LOG.info("unique key valid====" + isValid);
            // On warm start a missing or "false" isValid ends the process at once; on a status
            // check only a missing header is counted, and "false" lets processing continue.
            if (isWarmStart && ("false".equalsIgnoreCase(isValid) || isValid == null))
              {
                LOG.info("Going to shutdown NFG in warm start.");
                System.exit(3);
              }
            Properties p = new Properties();
            if (isValid == null)
              {
                count++;
                if (count == 288) //for 24 hrs
                  {
                    System.exit(3);
                  }
                return;
              }
            // Any isValid value, even "false", clears the failure streak.
            count = 0;
            String isLicAvail = httpsURLConnection.getHeaderField("isDPILicAvail");
            LOG.info("DPI License Availability====" + isLicAvail);
            // These three checks exit with 6, 7 and 8 and mirror the same checks in the install
            // path.
            if ("false".equalsIgnoreCase(isLicAvail))
              {
                LOG.info("DPI License is not available.");
                System.exit(6);
              }

            String isCStoreInstalled = httpsURLConnection.getHeaderField("isCStoreInstalled");
            LOG.info("CStore installed in NFA====" + isCStoreInstalled);
            if ("false".equalsIgnoreCase(isCStoreInstalled))
              {
                LOG.info("CStore not installed in NFA.");
                System.exit(7);
              }

            String isDPILimit = httpsURLConnection.getHeaderField("isDPILimitExceeded");
            LOG.info("DPI Limit in NFA====" + isDPILimit);
            if ("true".equalsIgnoreCase(isDPILimit))
              {
                LOG.info("DPI Limit exceeded in NFA.");
                System.exit(8);
              }

            boolean isRestart = false;
            boolean isShutDown = false;
            int sensorState = 0;
            // SENSOR_STATE 1 marks shutdown, but the exit waits until config has been saved and
            // any restart has run.
            if (httpsURLConnection.getHeaderField("SENSOR_STATE") != null)
              sensorState = Integer.valueOf(httpsURLConnection.getHeaderField("SENSOR_STATE"));
            if (sensorState == 1)
              {
                isShutDown = true;
              }

            if ((NetFlowGeneratorService.sensorType == 0) || (NetFlowGeneratorService.sensorType == 2))
              {
                // Only the first entry of a comma-separated port list is used, the same rule as on
                // install.
                String listenerPort = httpsURLConnection.getHeaderField("LISTENER_PORT").split(",")[0];
                if (!(NetFlowGeneratorService.nfgProp.getProperty("NFA_LISTENER_PORT").equals(listenerPort)))
                  {
                    p.setProperty("NFA_LISTENER_PORT", listenerPort);
                    reloadConfig = true;
                    isRestart = true;
                  }
                // Warm start takes the server's flow count as the new baseline; a status check
                // only compares and asks for a restart, leaving flowCount unchanged here.
                if (isWarmStart)
                  {
                    flowCount = Integer.valueOf(httpsURLConnection.getHeaderField("FLOW_COUNT"));
                  }
                else
                  {
                    int fc = Integer.valueOf(httpsURLConnection.getHeaderField("FLOW_COUNT"));
                    if (fc != flowCount)
                      {
                        LOG.info("New flow count====" + fc + "====old flow count====" + flowCount + "===going to restart service===");
                        isRestart = true;
                      }
                  }
                int state = Integer.valueOf(httpsURLConnection.getHeaderField("NFG_STATE"));
                // State 3 shuts down only a pure flow sensor (type 0); for type 2 the NFG_STATE
                // value is read but does not stop the process.
                if ((NetFlowGeneratorService.sensorType == 0) && (state == 3))
                  {
                    isShutDown = true;
                  }
              }
            if ((NetFlowGeneratorService.sensorType == 1) || (NetFlowGeneratorService.sensorType == 2))
              {
                int state = Integer.valueOf(httpsURLConnection.getHeaderField("DPI_STATE"));
                // Likewise DPI_STATE 3 stops only a pure DPI sensor (type 1).
                if ((NetFlowGeneratorService.sensorType == 1) && (state == 3))
                  {
                    isShutDown = true;
                  }
              }

            if (isWarmStart)
              {
                // Each warm start re-encrypts the server's unique ID under a fresh Base64-encoded
                // random key. The "_"-joined value goes to the file via p and also into nfgProp,
                // because storeConfig writes only the file and never touches the in-memory
                // properties.
                String unqID = httpsURLConnection.getHeaderField("UNIQUE_ID");
                String randomKey = NFGSecurity.getInstance().getSecureRandomKey();
                randomKey = new String(Base64.getEncoder().encode(randomKey.getBytes()));
                String unqIDEncrypt = NFGSecurity.getInstance().encryptWithKey(randomKey, unqID);
                p.setProperty("UNIQUE_ID", unqIDEncrypt + "_" + randomKey);
                reloadConfig = true;
                NetFlowGeneratorService.nfgProp.setProperty("UNIQUE_ID", unqIDEncrypt + "_" + randomKey);
                NetFlowGeneratorService.nfgUID = unqID;
              }
            //Checking for NFA IP address change
            InetAddress host = InetAddress.getByName(NetFlowGeneratorService.nfgProp.getProperty("NFA_HOST_NAME"));
            // Resolves the configured host name on every call so a DNS change is noticed and saved
            // as NFA_IP.
            String nfaIP = host.getHostAddress();
            if (!nfaIP.equalsIgnoreCase(NetFlowGeneratorService.nfgProp.getProperty("NFA_IP")))
              {
                LOG.info("New NFA IP Address::" + nfaIP);
                p.setProperty("NFA_IP", nfaIP);
                reloadConfig = true;
                // A warm start only saves the new IP, while a status check also restarts so the
                // new address takes effect.
                if (!isWarmStart) //restarting only if changed in run time 
                  {
                    isRestart = true;
                  }
              }

            //Checking for newSensorType change
            String newSensorType = httpsURLConnection.getHeaderField("newSensorType");
            if (newSensorType != null)
              {
                p.setProperty("SENSOR_TYPE", newSensorType);
                LOG.info("New Sensor type::" + newSensorType);
                reloadConfig = true;
                isRestart = true;
              }

            // Config is saved before the restart and before any shutdown, so changes survive
            // either one.
            if (reloadConfig)
              {
                storeConfig(p);
              }
            if (isRestart)
              {
                NetFlowGeneratorService.restartService();
              }
            if (isShutDown)
              {
                System.exit(1);
              }
            // Reached only when nothing above exited; a patch is applied only if the download
            // succeeded and the file name passed the extension check.
            String isPPM = httpsURLConnection.getHeaderField("IS_PPM");
            if ("true".equalsIgnoreCase(isPPM))
              {
                if (downloadPPM(httpsURLConnection))
                  {
                    applyPPM();
                  }
              }
          }
        catch (SSLHandshakeException e)
          {
            LOG.info("Exception while SSL handshake with NFA::" + e.toString());
            e.printStackTrace();
            try
              {
                // On a handshake failure it refetches the server certificate for the target URL,
                // with one retry; if both attempts fail the process exits with 10. This request is
                // not retried, so the next scheduled call uses the new certificate.
                getInstance().trustNFACertificate(NetFlowGeneratorService.targetURL);
              }
            catch (Exception ex)
              {
                LOG.info("Exception while fetching new certificate from NFA::" + ex.toString());
                ex.printStackTrace();//No I18N
                System.exit(10);
              }
          }
        catch (Exception e)
          {
            e.printStackTrace();
            LOG.info("Connection failed, NFA not running!!!" + e.toString());
            // Warm start has no retry: an unreachable server exits with 3 at once.
            if (isWarmStart)
              {
                LOG.info("Going to shutdown NFG in warm start since NFA is not reachable in warm start.");
                System.exit(3);
              }
            count++;
            // A DPI sensor gives up after 12 consecutive failures; other sensors continue until
            // 288.
            if (NetFlowGeneratorService.isDPI && count == 12) // for one hour
              {
                LOG.info("Going to shutdown DPI Engine since NFA is not reachable for last one hour .");
                System.exit(3);
                return;
              }
            if (count == 288) // for 24 hrs
              {
                LOG.info("Going to shutdown NFG in since NFA is not reachable for last 24 hours.");
                System.exit(3);
              }
          }
        finally
          {
            if (httpsURLConnection != null)
              {
                httpsURLConnection.disconnect();
              }
          }
      }

    /**
     * Runs once at install. It gets the server's certificates from the live connection and adds
     * them to the trust store, posts the sensor parameters, then checks response headers in order,
     * each failure exiting with its own code: free add-on 12, invalid key 2, already installed 11,
     * no DPI licence 6, store missing 7, DPI limit 8. Only if all pass does it save the returned
     * identity and addresses.
     */
    public static void executeHttpsPostForInstall(String url, String param, Properties p)
      {

        HttpsURLConnection httpsURLConnection = null;
        try
          {
            LOG.info("url====" + url);
            URL urlConn = new URL(url);
            httpsURLConnection = (HttpsURLConnection) urlConn.openConnection();
            // The connection is set up through SensorCertificateManager before connecting so that
            // getServerCertificates can be read from it below.
            SensorCertificateManager.getInstance().makeConnectionTrustAll(httpsURLConnection);
            LOG.info("https init done");
            httpsURLConnection.setDoOutput(true);
            httpsURLConnection.setDoInput(true);
            httpsURLConnection.setConnectTimeout(10000);
            httpsURLConnection.setReadTimeout(10000);
            httpsURLConnection.setRequestProperty("SENSOR_INSTALLATION_KEY", p.getProperty("INSTALLATION_KEY"));
            httpsURLConnection.setRequestMethod("POST");
            // Connecting first makes the server certificates available before the body is written
            // below.
            httpsURLConnection.connect();

            Certificate[] serverCerts = httpsURLConnection.getServerCertificates();
            SensorCertificateManager.getInstance().addTrustedCertificates(serverCerts);
            LOG.info("trust-store downloaded and trusted successfully from NFA");
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(httpsURLConnection.getOutputStream()));
            out.write(param);
            out.flush();
            out.close();
            int respCode = httpsURLConnection.getResponseCode();
            LOG.info("respCode====" + respCode);

            String isFreeNFA = httpsURLConnection.getHeaderField("isNFAAddonFree");
            LOG.info("isFreeNFA ====" + isFreeNFA);
            if ("true".equalsIgnoreCase(isFreeNFA))
              {
                LOG.info("Network Packet Sensor not supported in NFA Free Addon.");
                System.exit(12);
              }
            String isValid = httpsURLConnection.getHeaderField("isValid");
            LOG.info("installation key valid====" + isValid);
            if ("false".equalsIgnoreCase(isValid))
              {
                LOG.info("INSTALLATION KEY is NOT VALID");
                System.exit(2);
              }
            String isSensorInstalled = httpsURLConnection.getHeaderField("isSensorInstalled");
            LOG.info("Sensor installed====" + isSensorInstalled);
            if ("true".equalsIgnoreCase(isSensorInstalled))
              {
                LOG.info("Sensor already installed with this server IP.");
                System.exit(11);
              }

            String isLicAvail = httpsURLConnection.getHeaderField("isDPILicAvail");
            LOG.info("DPI License Availability====" + isLicAvail);
            if ("false".equalsIgnoreCase(isLicAvail))
              {
                LOG.info("DPI License is not available.");
                System.exit(6);
              }

            String isCStoreInstalled = httpsURLConnection.getHeaderField("isCStoreInstalled");
            LOG.info("CStore installed in NFA====" + isCStoreInstalled);
            if ("false".equalsIgnoreCase(isCStoreInstalled))
              {
                LOG.info("CStore not installed in NFA.");
                System.exit(7);
              }

            String isDPILimit = httpsURLConnection.getHeaderField("isDPILimitExceeded");
            LOG.info("DPI Limit in NFA====" + isDPILimit);
            if ("true".equalsIgnoreCase(isDPILimit))
              {
                LOG.info("DPI Limit exceeded in NFA.");
                System.exit(8);
              }

            String sensorID = httpsURLConnection.getHeaderField("SENSOR_ID");
            p.setProperty("SENSOR_ID", sensorID);
            String unqID = httpsURLConnection.getHeaderField("UNIQUE_ID");
            String randomKey = NFGSecurity.getInstance().getSecureRandomKey();
            randomKey = new String(Base64.getEncoder().encode(randomKey.getBytes()));
            // Same "<encrypted>_<key>" scheme as warm start, so STATUS_CHECK can split and decrypt
            // it later.
            String unqIDEncrypt = NFGSecurity.getInstance().encryptWithKey(randomKey, unqID);
            p.setProperty("UNIQUE_ID", unqIDEncrypt + "_" + randomKey);
            String listenerPort = httpsURLConnection.getHeaderField("LISTENER_PORT");
            p.setProperty("NFA_LISTENER_PORT", listenerPort.split(",")[0]);
            Pattern ipv4Pattern = Pattern.compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
            boolean isIPv4 = ipv4Pattern.matcher(p.getProperty("NFA_HOST_NAME")).matches();
            String nfaIP;
            if (!isIPv4)
              {
                InetAddress host = InetAddress.getByName(p.getProperty("NFA_HOST_NAME"));
                nfaIP = host.getHostAddress();
              }
            else
              {
                nfaIP = p.getProperty("NFA_HOST_NAME");
              }

            LOG.info("NFA IP Address::" + nfaIP);
            p.setProperty("NFA_IP", nfaIP);

            // Saved before FLOW_COUNT is parsed, so a missing or bad FLOW_COUNT header still
            // leaves the identity written to disk, though the process then exits with 3.
            storeConfig(p);
            flowCount = Integer.valueOf(httpsURLConnection.getHeaderField("FLOW_COUNT"));
          }
        catch (SSLHandshakeException e)
          {
            LOG.info("Exception while downloading SSL certificate from NFA::" + e.toString());
            e.printStackTrace();//No I18N
            System.exit(9);
          }
        catch (CertificateException e)
          {
            LOG.info("Exception while downloading SSL certificate from NFA::" + e.toString());
            e.printStackTrace();//No I18N
            System.exit(9);
          }
        catch (UnknownHostException ex)
          {
            LOG.info("Exception while getting NFA IP Address::" + ex.toString());
            ex.printStackTrace();//No I18N
            System.exit(3);
          }
        catch (Exception e)
          {
            LOG.info("Connection failed, NFA not running!!!" + e.toString());
            e.printStackTrace();//No I18N
            System.exit(3);
          }
        finally
          {
            if (httpsURLConnection != null)
              {
                httpsURLConnection.disconnect();
              }
          }
      }

    /**
     * Merges the listed keys from p into the properties file on disk. It keeps every other key
     * already in the file and leaves a listed key untouched when p lacks it; e.g. p holding only
     * NFA_IP changes just that entry. Any read or write failure exits with 4.
     */
    public static void storeConfig(Properties p)
      {
        // The file is reread each time, so values changed on disk since startup are kept rather
        // than overwritten.
        File propFile = new File(NFGInstallUtil.getNFGPropFile());
        Properties nfgProp = new Properties();
        try
          {
            FileInputStream in = new FileInputStream(propFile);
            nfgProp.load(in);
            in.close();

            if (p.get("SENSOR_NAME") != null)
              {
                nfgProp.setProperty("SENSOR_NAME", p.getProperty("SENSOR_NAME"));
              }
            if (p.get("SENSOR_ID") != null)
              {
                nfgProp.setProperty("SENSOR_ID", p.getProperty("SENSOR_ID"));
              }
            if (p.get("SENSOR_TYPE") != null)
              {
                nfgProp.setProperty("SENSOR_TYPE", p.getProperty("SENSOR_TYPE"));
              }
            if (p.get("NFA_HOST_NAME") != null)
              {
                nfgProp.setProperty("NFA_HOST_NAME", p.getProperty("NFA_HOST_NAME"));
              }
            if (p.get("IS_HTTPS") != null)
              {
                nfgProp.setProperty("IS_HTTPS", p.getProperty("IS_HTTPS"));
              }
            if (p.get("NFA_WEB_PORT") != null)
              {
                nfgProp.setProperty("NFA_WEB_PORT", p.getProperty("NFA_WEB_PORT"));
              }
            if (p.get("NFA_LISTENER_PORT") != null)
              {
                nfgProp.setProperty("NFA_LISTENER_PORT", p.getProperty("NFA_LISTENER_PORT"));
              }
            if (p.get("SENSOR_NIC") != null)
              {
                nfgProp.setProperty("SENSOR_NIC", p.getProperty("SENSOR_NIC"));
              }
            if (p.get("UNIQUE_ID") != null)
              {
                nfgProp.setProperty("UNIQUE_ID", p.getProperty("UNIQUE_ID"));
              }
            if (p.get("NFA_IP") != null)
              {
                nfgProp.setProperty("NFA_IP", p.getProperty("NFA_IP"));
              }
            FileOutputStream out = new FileOutputStream(propFile);
            // Properties.store rewrites the whole file, so the original key order and any
            // hand-written comments in it are lost.
            nfgProp.store(out, null);
            out.close();

          }
        catch (Exception ex)
          {
            ex.printStackTrace();//No I18N
            LOG.info("Error while updating config file." + ex.toString());
            System.exit(4);
          }
      }

    /**
     * Keeps requesting the certificate from the URL until the returned map has a "CertificateName"
     * entry; any exception ends the process with code 9 rather than retrying.
     */
    public boolean checkAndTrustNFACertificate(String url)
      {
        boolean contacted = false;
        while (!contacted)
          {
            try
              {
                Map<String, String> certInfo = SensorCertificateManager.getInstance().trustCertificateFromURL(url, false);
                if (certInfo.containsKey("CertificateName"))
                  contacted = true;
              }
            catch (Exception e)
              {
                LOG.log(Level.INFO, "Unable to download trust-store from NFA :" + e.getMessage());
                e.printStackTrace();
                System.exit(9);
              }
          }
        LOG.log(Level.INFO, "Is COntacted==" + contacted);
        return contacted;
      }

    /**
     * Makes at most two attempts: the first failure only bumps i, and the second rethrows to the
     * caller, which in executeHTTPSReq leads to exit code 10.
     */
    public void trustNFACertificate(String url) throws Exception
      {
        int i = 0;
        // one retry before giving up
        while (true)
          {
            try
              {
                SensorCertificateManager.getInstance().getAndTrustNFACertificate(url);
                return;
              }
            catch (Exception exc)
              {
                if (i == 0)
                  {
                    i++;
                  }
                else
                  {
                    LOG.log(Level.INFO, "Unable to update trust-store from NFA :" + exc.getMessage());
                    throw exc;
                  }
              }
          }
      }

    /**
     * Streams the response body into NPSPatch/patch.ppm under the server home, creating the folder
     * if needed. It returns true only after the whole body has been written, and returns false,
     * without throwing, on a wrong extension or any error.
     */
    public static boolean downloadPPM(HttpsURLConnection httpsURLConnection)
      {
        InputStream in = null;
        FileOutputStream fout = null;

        try
          {
            byte[] bytes = new byte[512];
            String patch_dir = NFGLogger.server_Home + File.separator + "NPSPatch" + File.separator;
            File patchFolder = new File(patch_dir);
            if (!patchFolder.exists())
              {
                patchFolder.mkdirs();
              }

            String fName = httpsURLConnection.getHeaderField("PPMFile");
            // The PPMFile header is only checked for a "ppm" extension (any case); the file is
            // always saved as patch.ppm whatever name the header gives.
            if (!getFileExtension(fName).equalsIgnoreCase("ppm"))
              {
                LOG.log(Level.INFO, "Invalid file recieved from NFA.");
                return false;
              }

            File ppmFile = new File(patch_dir + "patch.ppm");
            // Any earlier patch is removed so leftover bytes from a longer old file cannot remain.
            if (ppmFile.exists())
              {
                ppmFile.delete();//No I18N
              }
            in = httpsURLConnection.getInputStream();
            fout = new FileOutputStream(patch_dir + "patch.ppm");
            int i;
            // Copies in 512-byte chunks, writing only the i bytes read each time so a short final
            // read adds no stale buffer data.
            while ((i = in.read(bytes)) != -1)
              {
                fout.write(bytes, 0, i);//No I18N
                fout.flush(); //No I18N
              }
            fout.close();
            in.close();
            LOG.log(Level.INFO, "PPM Received successfully.");
            return true;
          }
        catch (Exception e)
          {
            LOG.info("Exception while downloading ppm file..." + e.getMessage());
            e.printStackTrace(); //No I18N
            return false;
          }
        finally
          {
            // Streams may already be closed on the success path; closing them again here also
            // covers exceptions thrown part-way through the copy.
            try
              {
                if (fout != null)
                  {
                    fout.close();
                  }
                if (in != null)
                  {
                    in.close();
                  }
              }
            catch (Exception e)
              {
                e.printStackTrace();//No I18N
              }
          }
      }

    /**
     * Only a process started with the startingAsService system property runs the patch script; any
     * other process exits with 128. exec does not wait for the script, so the 2-second sleep gives
     * it time to start before the JVM exits with 1.
     */
    private static void applyPPM()
      {
        try
          {
            String startingAsService = System.getProperty("startingAsService"); //No I18N          
            if (startingAsService != null)
              {
                // Picks the batch file on Windows and the shell script elsewhere; both run from
                // user.dir, where they are expected to be.
                boolean isWindows = System.getProperty("os.name").toLowerCase().contains("windows");
                String cmd = null;
                if (isWindows)
                  {
                    cmd = "cmd /c applyPPM.bat";
                    LOG.info("the command :" + cmd + "==" + System.getProperty("user.dir"));
                  }
                else
                  {
                    cmd = "./applyPPM.sh";
                    LOG.info("the command :" + cmd + "==" + System.getProperty("user.dir"));
                  }
                Runtime rn = Runtime.getRuntime();
                rn.exec(cmd, null, new File(System.getProperty("user.dir")));
                LOG.info("Going to exit in 2 secs");
                Thread.sleep(2000);
                System.exit(1); //Shutdown only in patch apply
              }
            else
              {
                System.exit(128);
              }
          }
        catch (Exception ex)
          {
            LOG.info("Exception while applying ppm." + ex.getMessage());
            ex.printStackTrace();//No I18N
          }
      }

    /**
     * Returns the text after the last dot, or "" when there is no dot or the only dot is the first
     * character; e.g. "fix.PPM" gives "PPM", "a.b.ppm" gives "ppm", and ".ppm" gives "".
     */
    public static String getFileExtension(String fileName)
      {
        String extension = "";
        int i = fileName.lastIndexOf('.');
        if (i > 0)
          {
            extension = fileName.substring(i + 1);
          }

        LOG.info("File name ::" + fileName + " extension=" + extension);
        return extension;
      }
  }
