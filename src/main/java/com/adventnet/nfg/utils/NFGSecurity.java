package com.adventnet.nfg.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the secrets the sensor keeps in its configuration. Values are stored as
 * cipher + "_" + key, so neither part holds "_": keys are hex or Base64, ciphers Base64.
 */
public class NFGSecurity {

	private static NFGSecurity nfgSecurity = new NFGSecurity();
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * decryptWithKey reads the first 12 bytes back as the IV, so both methods must use this same
	 * length.
	 */
	private static final int IV_LENGTH = 12;

	public static NFGSecurity getInstance() {
		return nfgSecurity;
	}

	/**
	 * A random 32-character hex text.
	 */
	public String getSecureRandomKey() {
		StringBuilder sb = new StringBuilder();
		for (byte b : randomBytes(16)) {
			// Adding 0x100 and dropping the first digit keeps leading zeros: byte 0x0a gives "10a"
			// and then "0a". 16 bytes give 32 characters.
			sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
		}
		return sb.toString();
	}

	public String getBase64RandomKey() {
		// 32 bytes encode to 44 Base64 characters, with one "=" of padding.
		return Base64.getEncoder().encodeToString(randomBytes(32));
	}

	/**
	 * AES-GCM with a key derived from the key text by SHA-256; the result is Base64 of IV and
	 * cipher text.
	 */
	public String encryptWithKey(String key, String plainText) {
		try {
			byte[] iv = randomBytes(IV_LENGTH);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The 128-bit tag is appended by doFinal, so any changed byte makes decryption throw.
			cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(128, iv));
			byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			// Layout is 12 IV bytes followed by the cipher text and tag, which is the order
			// decryptWithKey splits on.
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
		} catch (Exception e) {
			throw new IllegalStateException("encryption failed", e);
		}
	}

	public String decryptWithKey(String key, String cipherText) {
		try {
			byte[] data = Base64.getDecoder().decode(cipherText);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(128, data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException("decryption failed", e);
		}
	}

	private SecretKeySpec secretKey(String key) throws Exception {
		// SHA-256 always yields 32 bytes, so any key text becomes an AES-256 key.
		return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
	}

	private byte[] randomBytes(int length) {
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}
}
