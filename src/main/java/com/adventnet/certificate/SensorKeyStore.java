/*
 * Wraps a java.security.KeyStore bound to one file path, password and type. The constructor loads
 * the file when it exists and otherwise starts an empty store. Every change stays in memory until
 * saveKeystore writes the whole store back to the same path. The one password protects both the
 * store file and each private key entry.
 */
package com.adventnet.certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Enumeration;

public class SensorKeyStore {

  private String keystorePath;
  private String password;
  private String type;
  private KeyStore keyStore;

  /**
   * An unsupported type fails in KeyStore.getInstance; a wrong password or a file in another
   * format makes load throw IOException.
   */
  public SensorKeyStore(String keystorePath, String password, String type)
      throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {
    this.keystorePath = keystorePath;
    this.password = password;
    this.type = type;

    this.keyStore = KeyStore.getInstance(this.type);

    File keystoreFile = new File(keystorePath);
    if (keystoreFile.exists()) {
      try (FileInputStream fis = new FileInputStream(keystorePath)) {
        keyStore.load(fis, password == null ? null : password.toCharArray());
      }
    } else {
      keyStore.load(null, null);
    }
  }

  public SensorKeyStore(String keystorePath, String password)
      throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {
    this(keystorePath, password, KeyStore.getDefaultType());
  }

  /**
   * Tries each type in turn and returns the first that loads, or null when none does; a missing
   * file loads as an empty JKS store on the first try.
   */
  public static SensorKeyStore openKeystoreFile(String keystoreFile, String keystorePass) {
    SensorKeyStore keystore = null;
    for (String type : new String[]{ "JKS", "PKCS12", KeyStore.getDefaultType() }) {
      try {
        keystore = new SensorKeyStore(keystoreFile, keystorePass, type);
        break;
      } catch (Exception e) {
        // not readable as this type, try the next one
      }
    }
    return keystore;
  }

  public void setKeyEntry(String alias, PrivateKey key, Certificate ... chain) throws KeyStoreException {
    // Keys take the store password as their own protection password, so getKey recovers them with
    // the same value.
    keyStore.setKeyEntry(alias, key, password == null ? null : password.toCharArray(), chain);
  }

  public void setCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
    keyStore.setCertificateEntry(alias, cert);
  }

  public Certificate getCertificate(String alias) throws KeyStoreException {
    return keyStore.getCertificate(alias);
  }

  public void saveKeystore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {
    // Overwrites the file, creating it if absent; its parent directory must already exist.
    try (FileOutputStream fos = new FileOutputStream(keystorePath)) {
      keyStore.store(fos, password == null ? null : password.toCharArray());
    }
  }

  public boolean containsAlias(String alias) throws KeyStoreException {
    return keyStore.containsAlias(alias);
  }

  public PrivateKey getKey(String alias) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
    // Returns null for an unknown alias; an entry holding any other kind of key throws
    // ClassCastException on the cast.
    return (PrivateKey) keyStore.getKey(alias, password == null ? null : password.toCharArray());
  }

  public void deleteEntry(String alias) throws KeyStoreException {
    keyStore.deleteEntry(alias);
  }

  public Certificate[] getCertificateChain(String alias) throws KeyStoreException {
    return keyStore.getCertificateChain(alias);
  }

  public Enumeration<String> getAliases() throws KeyStoreException {
    return keyStore.aliases();
  }

  public boolean contains(Certificate cert) throws KeyStoreException {
    // Matches by certificate content, against trusted entries and against the first certificate of
    // each key entry's chain.
    return keyStore.getCertificateAlias(cert) != null;
  }

  public boolean isKeyEntry(String alias) throws KeyStoreException {
    return keyStore.isKeyEntry(alias);
  }

  public boolean isCertificateEntry(String alias) throws KeyStoreException {
    return keyStore.isCertificateEntry(alias);
  }

  /**
   * Removes entries from the in-memory store only; saveKeystore must be called to write the empty
   * store.
   */
  public void emptyKeystore() throws KeyStoreException {
    // A copy of the aliases: deleting while the store's own enumeration is read throws
    Enumeration<String> aliases = Collections.enumeration(Collections.list(keyStore.aliases()));
    while (aliases.hasMoreElements()) {
      String alias = aliases.nextElement();
      keyStore.deleteEntry(alias);
    }
  }
}
