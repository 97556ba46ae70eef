/*
 * Stand-in for the AESObfuscator of Google Play's licensing library, which no package registry
 * serves. It encrypts values with AES under a key derived from the salt, the package name and the
 * device id, so that a value stored on one device for one app reads back only there.
 */
package com.google.android.vending.licensing;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator {
	private static final byte[] IV = { 16, 74, 71, -80, 32, 101, -47, 72, 117, -14, 0, -29, 70, 65, -12, 74 };
	private final SecretKeySpec key;

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			char[] password = (applicationId + deviceId).toCharArray();
			byte[] secret = factory.generateSecret(new PBEKeySpec(password, salt, 1024, 256)).getEncoded();
			key = new SecretKeySpec(secret, "AES");
		} catch (Exception e) {
			throw new RuntimeException("Invalid environment", e);
		}
	}

	private Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, key, new IvParameterSpec(IV));
		return cipher;
	}

	/** Encrypts the value together with the name it is stored under. */
	public String obfuscate(String original, String name) {
		if (original == null)
			return null;
		try {
			// Only the name goes before the value, unlike the licensing library, which also puts a
			// fixed header first, so values written by one do not read back in the other.
			return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal((name + original).getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new RuntimeException("Invalid environment", e);
		}
	}

	/** Decrypts a value; one stored under another name, key or salt is refused. */
	public String unobfuscate(String obfuscated, String name) throws ValidationException {
		if (obfuscated == null)
			return null;
		try {
			String plain = new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(obfuscated, Base64.DEFAULT)), "UTF-8");
			if (!plain.startsWith(name))
				throw new ValidationException("Header not found (invalid data or key):" + obfuscated);
			return plain.substring(name.length());
		} catch (ValidationException e) {
			throw e;
		} catch (Exception e) {
			throw new ValidationException(e.getMessage() + ":" + obfuscated);
		}
	}
}
