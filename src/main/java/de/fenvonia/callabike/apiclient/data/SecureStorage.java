/*
 * Keeps string values in SharedPreferences, encrypted with an AES key that is generated on first
 * use and saved hex-encoded in the same preferences under KEY_PREF. store writes the prefix
 * followed by the hex ciphertext. retrieve decrypts prefixed values and re-saves any plain value
 * in encrypted form. Every path goes through getRawKey, so once KEY_PREF is deleted, values
 * written earlier cannot be read back with the new key. md5 is a separate helper.
 */
package de.fenvonia.callabike.apiclient.data;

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

import timber.log.Timber;

public class SecureStorage {

    /**
     * This entry shares the store with the values, so a caller that stores a value under this name
     * overwrites the key.
     */
    private static final String KEY_PREF = "CryptKeyPref";

    private static final String HEX = "0123456789ABCDEF";

    SharedPreferences preferences;

    public SecureStorage(SharedPreferences pref) {
        preferences = pref;
    }

    public String md5(final String string) {
        // Null input gives null, and a missing algorithm or encoding is logged and also gives
        // null. A 16-byte MD5 digest becomes 32 lowercase hex characters.
        if (string == null) {
            return null;
        }
        String hash = null;
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Timber.e(e);
            return null;
        }
        byte[] bytes;
        try {
            bytes = string.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            Timber.e(e);
            return null;
        }
        digest.update(bytes, 0, bytes.length);
        bytes = digest.digest();
        hash = toHex(bytes).toLowerCase(Locale.ENGLISH);
        return hash;
    }

    public String encrypt(String pass) {
        byte[] password;
        try {
            password = pass.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Timber.e(e);
            return null;
        }
        byte[] rawKey = getRawKey();
        byte[] encrypted = encrypt(rawKey, password);
                // If encryption fails, the inner call returns null and toHex gives "", so the
                // result is the prefix alone.
                return ENCRYPTION_PREFIX
                        + toHex(encrypted);
    }

    private static final String ENCRYPTION_PREFIX = "#2denkerENCR$";

    public String decrypt(String pass) {
        // replace strips every occurrence of the prefix, not only a leading one, before the rest
        // is read as hex.
        pass = pass.replace(ENCRYPTION_PREFIX, "");
        byte[] encrypted = toByte(pass);
        byte[] rawKey = getRawKey();
        byte[] decrypted = decrypt(rawKey, encrypted);
        return (decrypted == null) ? null : new String(decrypted);
    }

    public void store(String key, String value) {
        String store = encrypt(value);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, store);
        editor.apply();
    }

    public void remove(String key) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.apply();
    }

    public String retrieve(String key) {
        return retrieve(key, null);
    }

    public String retrieve(String key, String fallback) {
        String raw = preferences.getString(key, null);
        if (raw == null) {
            return fallback;
        }
        // A prefixed value can still come back null if decryption fails; the fallback is used only
        // when the key is missing.
        if (isPasswordEncrypted(raw)) {
            return decrypt(raw);
        } else {
            // Plain value found: store it encrypted from now on
            store(key, raw);
            return raw;
        }
    }

    private byte[] getRawKey() {
        String rawkey = preferences.getString(KEY_PREF, null);
        // The key is created once, lazily: 256 random bits become 32 bytes and 64 hex characters.
        // apply makes the new key visible to the next getString at once.
        if (rawkey == null) {
            SecretKey key;
            try {
                key = generateKey();
            } catch (NoSuchAlgorithmException e) {
                Timber.e(e);
                return null;
            }
            byte[] raw = key.getEncoded();
            SharedPreferences.Editor editor = preferences.edit();
            rawkey = toHex(raw);
            editor.putString(KEY_PREF, rawkey);
            editor.apply();
        }
        return toByte(rawkey);
    }

    private boolean isPasswordEncrypted(String password) {
        return password.startsWith("#2denkerENCR$");
    }

    private SecretKey generateKey() throws NoSuchAlgorithmException {
        SecureRandom secureRandom = new SecureRandom();
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(256, secureRandom);
        return keyGenerator.generateKey();
    }

    private byte[] encrypt(byte[] raw, byte[] clear) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            return cipher.doFinal(clear);
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }

    private byte[] decrypt(byte[] raw, byte[] encrypted) {
        // Here the key spec is built outside the try, so a null key throws to the caller instead
        // of returning null.
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            return cipher.doFinal(encrypted);
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }

    private byte[] toByte(String hexString) {
        // Each byte takes two hex characters, and an odd trailing character is ignored. A non-hex
        // pair makes Integer.valueOf throw. For example, "AB" parses to 171, whose byteValue is
        // -85.
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        }
        return result;
    }

    private String toHex(byte[] buf) {
        if (buf == null) {
            return "";
        }
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private static final void appendHex(StringBuffer sb, byte b) {
        // Masking with 0x0f handles negative bytes: -85 (0xAB) shifts to -6 and masks to 10,
        // giving 'A', and the low nibble 11 gives 'B'.
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }
}
