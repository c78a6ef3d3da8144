package com.adventnet.tools.update.installer;

import com.zoho.tools.CertificateUtil;

import java.io.InputStream;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

/**
 * Stand-in for the update manager's patch check: a .ppm is a jar, and it passes only when every
 * entry is signed by a certificate that the keystore in the given folder holds.
 */
public class PatchIntegrityVerifier {

	private static final Pattern SIGNATURE_FILES = Pattern.compile("META-INF/(MANIFEST\\.MF|[^/]+\\.(SF|RSA|DSA|EC))", Pattern.CASE_INSENSITIVE);

	public static PatchIntegrityState verifyPatch(String ppmPath, String keyStoreDir, String keyStorePassword) throws Exception {
		KeyStore keyStore = CertificateUtil.loadKeyStore(keyStoreDir, keyStorePassword);
		int signedEntries = 0;
		try (JarFile jar = new JarFile(ppmPath, true)) {
			byte[] buffer = new byte[8192];
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				// the signers are known only once the entry has been read to its end
				try (InputStream in = jar.getInputStream(entry)) {
					while (in.read(buffer) != -1) {
					}
				} catch (SecurityException e) {
					return PatchIntegrityState.TAMPERED;
				}
				if (entry.isDirectory() || SIGNATURE_FILES.matcher(entry.getName()).matches()) {
					continue;
				}
				CodeSigner[] signers = entry.getCodeSigners();
				if (signers == null) {
					return PatchIntegrityState.NOT_SIGNED;
				}
				if (!isTrusted(keyStore, signers)) {
					return PatchIntegrityState.UNTRUSTED_SIGNER;
				}
				signedEntries++;
			}
		}
		return signedEntries > 0 ? PatchIntegrityState.SUCCESS : PatchIntegrityState.NOT_SIGNED;
	}

	private static boolean isTrusted(KeyStore keyStore, CodeSigner[] signers) throws Exception {
		for (CodeSigner signer : signers) {
			if (keyStore.getCertificateAlias(signer.getSignerCertPath().getCertificates().get(0)) != null) {
				return true;
			}
		}
		return false;
	}
}
