/*
 * Fetches a server's certificate chain over HTTPS, reports the first certificate's details through
 * CertificateUtil, and can add the chain to the trust store named by the JVM's SSL system
 * properties. The constructor resolves both store paths once and writes their absolute forms back
 * to those properties. Whether a fetch checks the chain depends on whether the trust store file
 * exists yet. addTrustedCertificates creates that file, so after the first import later fetches
 * must pass SensorTrustManager.
 */
package com.adventnet.certificate;

import com.adventnet.nfg.service.NetFlowGeneratorService;
import com.adventnet.nfg.utils.NFGLogger;

import java.io.File;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SensorCertificateManager {
    /**
     * Built when the class is first loaded, so the SSL system properties and server.home must
     * already be set by then.
     */
    private static SensorCertificateManager certManager = new SensorCertificateManager();

    public static SensorCertificateManager getInstance() {
        return certManager;
    }

    private String trustStorePath = null, keyStorePath = null, keyStorePass = null, trustStorePass = null;
    public static final Logger LOG = Logger.getLogger(NFGLogger.class.getName());

    /**
     * A relative store path is resolved against server.home: with server.home "/opt/app" and a
     * trust store of "conf/ts.jks", the path becomes "/opt/app/conf/ts.jks". Both
     * javax.net.ssl.trustStore and javax.net.ssl.keyStore must be set, since new File(null) throws
     * NullPointerException.
     */
    private SensorCertificateManager(){
        String trustStorePathProp = System.getProperty("javax.net.ssl.trustStore");
        trustStorePath = new File(trustStorePathProp).isAbsolute() ? trustStorePathProp : new File(System.getProperty("server.home") + File.separator + trustStorePathProp).getAbsolutePath();
        trustStorePass = System.getProperty("javax.net.ssl.trustStorePassword");
        String keyStorePathProp = System.getProperty("javax.net.ssl.keyStore");
        keyStorePath = new File(keyStorePathProp).isAbsolute() ? keyStorePathProp : new File(System.getProperty("server.home") + File.separator + keyStorePathProp).getAbsolutePath();
        // Writing the absolute paths back makes later readers of these properties see the same
        // files this instance uses.
        System.setProperty("javax.net.ssl.keyStore", keyStorePath);
        System.setProperty("javax.net.ssl.trustStore", trustStorePath);
        keyStorePass = System.getProperty("javax.net.ssl.keyStorePassword");
    }

    public void getAndTrustNFACertificate(String url) throws Exception{
        trustCertificateFromURL(url, true);
        // Set only after the import returns; any exception propagates and leaves the flag
        // untouched.
        NetFlowGeneratorService.isNFATrusted = true;
        LOG.info("trust-store downloaded and trusted successfully from NFA");
    }

    /**
     * Returns the details of the first certificate in the chain; with importCert false it only
     * inspects the server and writes nothing to disk.
     */
    public Map<String ,String> trustCertificateFromURL(String url, boolean importCert) throws Exception {
        LOG.info("In trustCertificateFromURL==="+importCert+"===="+System.currentTimeMillis());
        URL urltoTrust = new URL(url);
        HttpsURLConnection httpsURLConnection = (HttpsURLConnection) urltoTrust.openConnection();
        // Accept the server's chain on first contact, or one that the trust store trusts, so the chain can be retrieved
        makeConnectionTrustAll(httpsURLConnection);
        LOG.info("Trust all done");
        /*
        Connect to the remote endpoint so that its certificate chain becomes available
        on the HttpsURLConnection instance.
        */
        httpsURLConnection.connect();
        /*
        Retrieve the server's certificate chain
         */
        Certificate[] serverCerts = httpsURLConnection.getServerCertificates();
        // Details are taken from the first certificate of the chain
        Map<String ,String> certInfo = CertificateUtil.getInstance().getCertificateDetails((X509Certificate) serverCerts[0]);
        if(importCert) {
            // Import retrieved certificates to truststore
            addTrustedCertificates(serverCerts);
        }
        // Close HTTP connection after certificate processing.
        httpsURLConnection.disconnect();
        return certInfo;
    }
    public void makeConnectionTrustAll(HttpsURLConnection httpsURLConnection) throws Exception {
        // Until registration first writes the trust store there is nothing to check the NFA's chain
        // against, so the first contact takes it unchecked; after that the trust store must trust it
        TrustManager[] trustManagers = new File(getTrustStorePath()).exists() ? SensorTrustManager.getInstance().getTrustManagers() : new TrustManager[]{
                new X509TrustManager() {
                    public X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }
                    public void checkClientTrusted(X509Certificate[] certs, String authType) {
                    }
                    public void checkServerTrusted(X509Certificate[] certs, String authType) {
                    }
                }
        };
        // Passing null key managers means no client certificate is offered during the handshake.
        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, trustManagers, new SecureRandom());
        httpsURLConnection.setSSLSocketFactory(sc.getSocketFactory());
        httpsURLConnection.setHostnameVerifier(new HostnameVerifier() {
            public boolean verify(String hostname, SSLSession session) {
                // Asked only when the certificate doesn't name the host: refused
                return false;
            }
        });
    }

    /*
    Add certs to truststore
     */

    public boolean addTrustedCertificates(Certificate ... certificates) throws Exception {
        // Opened with the JVM default keystore type; a missing file starts as an empty store.
        SensorKeyStore sensorKeystore = new SensorKeyStore(getTrustStorePath(),getTrustStorePass());
        boolean newCertAdded = false;
        for(Certificate cert: certificates) {
            if(cert != null) {
                X509Certificate x509Cert = (X509Certificate) cert;
                // contains looks the certificate up by its content, so one already stored under
                // any alias is skipped and repeated calls add no duplicates.
                if(!sensorKeystore.contains(cert)) {
                    String alias = CertificateUtil.getInstance().getCertificateName(x509Cert);
                    // The alias is the subject CN when that alias is free. If the CN is missing or
                    // already taken, a random UUID is used, prefixed by the CN and a dash when
                    // there is a CN, e.g. "server-" followed by the UUID.
                    sensorKeystore.setCertificateEntry(alias == null || sensorKeystore.containsAlias(alias) ? ((alias == null ? "":(alias+"-"))+UUID.randomUUID().toString()) : alias, x509Cert);
                    newCertAdded = true;
                }
            }
        }
        // Saved even when nothing was added, which creates the file on the first call and so
        // switches makeConnectionTrustAll to checked connections.
        sensorKeystore.saveKeystore();
        if(newCertAdded) {
            // Reloaded only when the store changed, so the trust managers pick up the new entries.
            SensorTrustManager.getInstance().reload();
        }
        // Always true; failures surface as exceptions instead.
        return true;
    }

    public String getTrustStorePath() {
        return trustStorePath;
    }

    public String getTrustStorePass() {
        return trustStorePass;
    }

    public String getKeyStorePath() {
        return keyStorePath;
    }

    public String getKeyStorePass() {
        return keyStorePass;
    }

}
