/*
 * Turns an X.509 certificate into a flat map of display strings: subject CN and UID, issuer CN, OU
 * and O, validity dates, signature algorithm, and the public key's algorithm with its size.
 * getCertificateDetails splits the subject and issuer names on commas and equals signs, then
 * merges the result of getKeyInformation, whose failure only leaves the key fields out.
 * getCertificateName reads the subject CN alone, and SensorCertificateManager uses it to pick
 * trust-store aliases.
 */
package com.adventnet.certificate;

import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.crypto.interfaces.DHPublicKey;
import javax.security.auth.x500.X500Principal;

public class CertificateUtil {

	/**
	 * Created eagerly; the class keeps no fields, so one instance can serve every caller.
	 */
	private static CertificateUtil certUtil = new CertificateUtil();

	public static CertificateUtil getInstance() {
		return certUtil;
	}

	/**
	 * Returns null for a null certificate, otherwise a new map on each call, with a key present
	 * only when the matching name part or key type is found.
	 */
	public Map<String, String> getCertificateDetails(X509Certificate cert) {
		if (cert == null) {
			return null;
		}
		Map<String, String> certificateDetails = new HashMap<>();

		Date notAfter = cert.getNotAfter();
		Date notBefore = cert.getNotBefore();

		Principal subjectPrincipal = cert.getSubjectDN();
		String subjectName = subjectPrincipal.getName();
		if (subjectName != null) {
			// RDNs are separated by ", "; values themselves may contain spaces
			StringTokenizer tokenizer = new StringTokenizer(subjectName, ",");
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken().trim();
				// Only the text between the first '=' and any second '=' is kept, so the token
				// "CN=a=b" yields "a".
				String[] strArray = token.split("=");
				if (token.startsWith("CN=")) {
					certificateDetails.put("CertificateName", strArray[1]);
				} else if (token.startsWith("UID=")) {
					certificateDetails.put("Topic", strArray[1]);
				}
			}
		}

		X500Principal issuerPrincipal = cert.getIssuerX500Principal();
		// X500Principal.getName() returns the RFC 2253 form, with no space after the commas, so
		// these tokens need no trimming.
		String issuerDistingushedName = issuerPrincipal.getName();
		String arrOfStr[] = null;
		if (issuerDistingushedName != null) {
			arrOfStr = issuerDistingushedName.split(",");
			String[] strArray = null;
			String str;
			for (int i = 0; i < arrOfStr.length; i++) {
				str = arrOfStr[i];
				strArray = str.split("=");
				if (str.startsWith("CN=")) {
					certificateDetails.put("IssuerName", strArray[1]);
				} else if (str.startsWith("OU=")) {
					certificateDetails.put("IssuerOrganizationalUnitName", strArray[1]);
				} else if (str.startsWith("O=")) {
					certificateDetails.put("IssuerOrganizationName", strArray[1]);
				}
			}
		}

		// The pattern has no zone, so both dates are rendered in the JVM's default time zone and
		// locale.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
		certificateDetails.put("CreationDate", sdf.format(notBefore));
		certificateDetails.put("ExpiryDate", sdf.format(notAfter));
		certificateDetails.put("SignatureAlgorithm", cert.getSigAlgName());
		certificateDetails.putAll(getKeyInformation(cert));
		return certificateDetails;
	}

	/**
	 * The size in bits comes from the number that fixes the key's strength: the RSA modulus, the
	 * EC group order, or the DSA or DH prime p, falling back to the public value y when there are
	 * no parameters. A 2048-bit RSA modulus gives KeyLength "2048". An unrecognised key type gives
	 * an empty map, and a size of 0 gives "N/A".
	 */
	private Map<String, String> getKeyInformation(X509Certificate cert) {
		final Map<String, String> keyInfo = new HashMap<>(2);
		final PublicKey publicKey = cert.getPublicKey();
		try {
			int len = -1;
			String keyAlgorithm = null;
			if (publicKey instanceof RSAPublicKey) {
				final RSAPublicKey rsapub = (RSAPublicKey) publicKey;
				len = rsapub.getModulus().bitLength();
				keyAlgorithm = "RSA";
			} else if (publicKey instanceof ECPublicKey) {
				final ECPublicKey ecpub = (ECPublicKey) publicKey;
				final ECParameterSpec spec = ecpub.getParams();
				if (spec != null) {
					len = spec.getOrder().bitLength();
				} else {
					len = 0;
				}
				keyAlgorithm = "ECC";
			} else if (publicKey instanceof DSAPublicKey) {
				final DSAPublicKey dsapub = (DSAPublicKey) publicKey;
				if (dsapub.getParams() != null) {
					len = dsapub.getParams().getP().bitLength();
				} else {
					len = dsapub.getY().bitLength();
				}
				keyAlgorithm = "DSA";
			} else if (publicKey instanceof DHPublicKey) {
				final DHPublicKey dhpub = (DHPublicKey) publicKey;
				if (dhpub.getParams() != null) {
					len = dhpub.getParams().getP().bitLength();
				} else {
					len = dhpub.getY().bitLength();
				}
				keyAlgorithm = "DH";
			}
			if (keyAlgorithm != null) {
				keyInfo.put("KeyAlgorithm", keyAlgorithm);
				if (len > 0) {
					keyInfo.put("KeyLength", String.valueOf(len));
				} else {
					keyInfo.put("KeyLength", "N/A");
				}
			}
			return keyInfo;
		} catch (final Exception e) {
			// A failure while reading the key yields no key fields instead of failing the whole
			// details map.
			return Collections.emptyMap();
		}
	}

	/**
	 * Splits on ", ", the separator of getSubjectDN().getName(), and returns the first CN value,
	 * or null when there is none; a null certificate throws NullPointerException.
	 */
	public String getCertificateName(X509Certificate certificate) {
		String subjectName = certificate.getSubjectDN().getName();
		for (String param : subjectName.split(", ")) {
			String[] prop = param.split("=");
			if ("CN".equals(prop[0])) {
				return prop[1];
			}
		}
		return null;
	}

}
