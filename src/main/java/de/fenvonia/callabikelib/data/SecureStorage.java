package de.fenvonia.callabikelib.data;

import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** 
* Keeps track of username and password. 
* 
*/ 
public class SecureStorage { 
	
	/**
	 * Prefix marking all stored values which have already been encrypted.
	 **/
	private static final String ENCRYPTION_PREFIX = "#2denkerENCR$";

	/**
	 * The preference entry for the encryption key.
	 */
	private static final String KEY_PREF = "CryptKeyPref";

	private static final String HEX = "0123456789ABCDEF";

	/**
	 * Password's Shared Preference.
	 */
	SharedPreferences preferences;

	/**
	 * Constructor.
	 * 
	 * @param pref
	 *            password's Shared Preference.
	 */
	public SecureStorage(SharedPreferences pref) {
		preferences = pref;
	}
	
	/**
	 * Generates an MD5 hash.
	 * 
	 * @param input
	 *            Message to hash.
	 * @return The MD5 hash, or null if input is null or something went wrong.
	 *         The result is a 32 character string consisting of digits and
	 *         lowercase letters.
	 */
	public String md5(String input) {
		if (input != null) {
			MessageDigest digester;
			try {
				digester = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				return null;
			}
			byte[] digest;
			try {
				byte[] md5input = input.getBytes("UTF8");
				digester.update(md5input, 0, md5input.length);
				digest = digester.digest();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
			// toHex emits uppercase. Lowercasing with a fixed locale gives the documented form on
			// every device: 16 digest bytes become 32 lowercase hex characters.
			return toHex(digest).toLowerCase(Locale.ENGLISH);
		}
		return null;
	}

	/**
	 * Encrypts the provided cleartext.
	 * 
	 * @param cleartext
	 *            The cleartext to encrypt.
	 * @return The encrypted cleartext, i.e. the corresponding ciphertext. In
	 *         contrast to the result from the `encrypt(byte[], byte[])`
	 *         function, this ciphertext is already prefixed by the
	 *         `ENCRYPTION_PREFIX` and uses hex encoding.
	 */
	public String encrypt(String cleartext) {
		byte[] rawString;
		try {
			rawString = cleartext.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		// If encryption fails, toHex(null) yields "", so the result is the prefix alone.
		return ENCRYPTION_PREFIX + toHex(encrypt(getRawKey(), rawString));
	}

	/**
	 * Decrypts the provided ciphertext.
	 * 
	 * @param encrypted
	 *            The ciphertext to decrypt. This method assumes that the
	 *            message is prefixed by the `ENCRYPTION_PREFIX` and expects it
	 *            to be hex encoded.
	 * @return The decrypted ciphertext, i.e. the corresponding cleartext. The
	 *         result will be null if decryption failed.
	 */
	public String decrypt(String encrypted) {
		// Every occurrence of the prefix is removed, not only the leading one. The rest must be
		// hex.
		encrypted = encrypted.replace(ENCRYPTION_PREFIX, "");
		byte[] rawString = toByte(encrypted);
		byte[] decrypted = decrypt(getRawKey(), rawString);
		return (decrypted == null) ? null : new String(decrypted);
	}

	/**
	 * This method stores the password in the Shared Preference after encrypting
	 * it.
	 * 
	 * @param keyPass
	 *            key for this entry
	 * @param password
	 *            password to be encrypted
	 */
	public void store(String keyPass, String password) {
		String passwordCoded = encrypt(password);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(keyPass, passwordCoded);
		// apply() writes to disk in the background, but later reads through the same preferences
		// see the new value at once.
		edit.apply();
	}

	/**
	 * Removes the entry with the specified key.
	 * 
	 * @param keyPass
	 *            The key of the entry to be deleted.
	 */
	public void remove(String keyPass) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.remove(keyPass);
		edit.apply();
	}

	/**
	 * Retrieves the password from the Shared Preference.
	 * 
	 * @param keyPass
	 *            key for this entry
	 * @return Password in cleartext. The return value will be null if there is
	 *         no entry.
	 */
	public String retrieve(String keyPass) {
		return retrieve(keyPass, null);
	}

	/**
	 * Retrieves the password from the Shared Preference.
	 * 
	 * @param keyPass
	 *            key for this entry
	 * @param defaultValue
	 *            default result to provide if there is no entry.
	 * @return Password in cleartext, or defaultValue if there is no entry.
	 */
	public String retrieve(String keyPass, String defaultValue) {
		String password = preferences.getString(keyPass, null);
		if (password != null) {
			// Values without the prefix count as old cleartext. They are returned as they are and
			// rewritten encrypted, so each entry is migrated on its first read.
			if (isPasswordEncrypted(password)) {
				// Decryption can fail and yield null. An existing entry then returns null rather
				// than defaultValue.
				password = decrypt(password);
			} else {
				/*
				 * The password is not encrypted. We encrypt it now.
				 */
				store(keyPass, password);
			}
		} else {
			password = defaultValue;
		}
		return password;
	}

	/**
	 * Retrieves the master key, generating and storing it if none exists yet.
	 * 
	 * @return The master key, or null if something went wrong.
	 */
	private byte[] getRawKey() {
		// The key is stored hex-encoded under KEY_PREF, created on first use and reused
		// afterwards. If that entry is lost, a new key is generated and every earlier stored value
		// fails to decrypt.
		String keyString = preferences.getString(KEY_PREF, null);
		if (keyString == null) {
			SecretKey key;
			try {
				key = generateKey();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				return null;
			}
			byte[] rawKey = key.getEncoded();
			SharedPreferences.Editor edit = preferences.edit();
			// A 256-bit key is 32 bytes, giving a 64-character hex string.
			keyString = toHex(rawKey);
			edit.putString(KEY_PREF, keyString);
			edit.apply();
		}
		return toByte(keyString);
	}

	/**
	 * We want to encrypt all passwords which have not been encrypted yet. This
	 * function identifies those that are encrypted.
	 * 
	 * @param pwd
	 *            password
	 * @return true, if password is encrypted, false otherwise
	 */
	private boolean isPasswordEncrypted(String pwd) {
		// Only the prefix decides the state, so any value starting with it is treated as
		// ciphertext.
		return (pwd.startsWith(ENCRYPTION_PREFIX));
	}

	/**
	 * This function generates the master key.
	 * 
	 * @return created SecretKey object
	 * @throws NoSuchAlgorithmException
	 *             if no Provider supports a KeyGeneratorSpi implementation for
	 *             the specified algorithm.
	 */
	private SecretKey generateKey() throws NoSuchAlgorithmException {
		final SecureRandom seed = new SecureRandom();
		// Do *not* seed secureRandom! Automatically seeded from system
		// Entropy.
		final KeyGenerator kgen = KeyGenerator.getInstance("AES");
		// 256 bits gives a 32-byte AES key.
		kgen.init(256, seed);
		final SecretKey key = kgen.generateKey();
		return key;
	}

	/**
	 * Conducts encryption.
	 * 
	 * @param raw
	 *            AES key
	 * @param clear
	 *            text to be encrypted
	 * @return encrypted text, or null if encryption failed
	 */
	private byte[] encrypt(byte[] raw, byte[] clear) {
		byte[] encrypted;
		try {
			final SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			final Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			encrypted = cipher.doFinal(clear);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return encrypted;
	}

	private byte[] decrypt(byte[] raw, byte[] encrypted) {
		final SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		byte[] decrypted;
		try {
			final Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			decrypted = cipher.doFinal(encrypted);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return decrypted;
	}

	/**
	 * Converts a hex string into bytes.
	 *
	 */
	private byte[] toByte(String hexString) {
		// Two hex characters make one byte, and a trailing odd character is ignored, so "0A1"
		// becomes {0x0A}. Non-hex characters throw NumberFormatException.
		final int len = hexString.length() / 2;
		final byte[] result = new byte[len];
		for (int i = 0; i < len; i++)
			result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2),
					16).byteValue();
		return result;
	}

	private String toHex(byte[] buf) {
		// Null becomes the empty string, which toByte turns back into an empty array.
		if (buf == null)
			return "";
		StringBuffer result = new StringBuffer(2 * buf.length);
		for (int i = 0; i < buf.length; i++) {
			appendHex(result, buf[i]);
		}
		return result.toString();
	}

	private static final void appendHex(StringBuffer sb, byte b) {
		// The high nibble is written first. Masking after the shift removes sign extension, so
		// byte -1 gives "FF".
		sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
	}
}
