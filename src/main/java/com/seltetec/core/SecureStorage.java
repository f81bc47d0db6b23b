/*
 * Stores string values AES-encrypted in a private shared-preferences file and offers an MD5 hex
 * helper. store encrypts the value and writes it as hex under the caller's key; retrieve reads the
 * hex back and decrypts it. Both go through getRawKey, which on first use generates a 256-bit AES
 * key, saves it as hex in the same file under KEY_PREF and returns it on every later call. toHex
 * and toByte convert between byte arrays and uppercase hex text.
 */
package com.seltetec.core;

import android.content.Context;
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

public class SecureStorage
{
    /**
     * Both the encrypted values and the key live in this one file, so callers must not use the
     * KEY_PREF name as their own key or the key would be overwritten.
     */
    private static final String PREF_NAME = "CryptPref";
    private static final String KEY_PREF = "CryptKeyPref";
    private static final String HEX = "0123456789ABCDEF";

    SecureStorage()
    {
    }

    /*
     * public access
     */

    public static String md5(String plainText)
    {
        if(plainText == null) return null;

        java.security.MessageDigest digest;
        String hashed = null;
        try
        {
            digest = java.security.MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e1)
        {
            e1.printStackTrace();
            return null;
        }

        byte[] data;
        try
        {
            data = plainText.getBytes("UTF8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return null;
        }

        digest.update(data, 0, data.length);
        byte md5sum[] = digest.digest();
        hashed = toHex(md5sum);
        // toHex emits uppercase digits, so the digest is lowered; a byte 0xAB becomes "ab".
        return hashed.toLowerCase(Locale.ENGLISH);
    }

    public static String encrypt(Context context,String clear)
    {
        byte[] enc = null;
        byte[] clearByte;
        try
        {
            clearByte = clear.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return null;
        }
        // If no key can be produced or encryption throws, enc is null and toHex turns it into an
        // empty string.
        enc = encrypt(getRawKey(context), clearByte);

        return toHex(enc);
    }

    public static String decrypt(Context context,String encrypted)
    {
        byte[] enc = toByte(encrypted);
        byte[] dec = decrypt(getRawKey(context), enc);
        // decrypt returns null on any cipher failure, such as text that is not valid ciphertext;
        // the bytes are decoded with the default charset.
        return dec == null ? null : new String(dec);
    }

    public static void store(Context context, String key, String value)
    {
        String crypt = encrypt(context, value);
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsPrivateEditor = settings.edit();
        prefsPrivateEditor.putString(key, crypt);
        prefsPrivateEditor.apply();
    }

    public static void remove(Context context, String key)
    {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsPrivateEditor = settings.edit();
        prefsPrivateEditor.remove(key);
        prefsPrivateEditor.apply();
    }

    public static String retrieve(Context context,String key)
    {
        return retrieve(context, key, null);
    }

    public static String retrieve(Context context, String key, String defValue)
    {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String crypt = settings.getString(key, null);
        // A missing entry returns defValue, but an entry that fails to decrypt returns null, not
        // defValue.
        if(crypt == null) return defValue;
        String value = decrypt(context, crypt);
        return value;
    }


    /*
     * private access
     */

    private static byte[] getRawKey(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String cryptKey = settings.getString(KEY_PREF, null);
        // The key is created lazily on the first encrypt or decrypt and persisted, so every later
        // call reuses it; clearing this file makes all stored values unreadable.
        if(cryptKey == null)
        {
            SecretKey key = null;
            try
            {
                key = generateKey();
            }
            catch (NoSuchAlgorithmException e1)
            {
                e1.printStackTrace();
                return null;
            }
            byte[] keyBytes = key.getEncoded();
            SharedPreferences.Editor prefsPrivateEditor = settings.edit();
            cryptKey = toHex(keyBytes);
            prefsPrivateEditor.putString(KEY_PREF, cryptKey);
            prefsPrivateEditor.apply();
        }
        // Round-trips through hex even when just generated, so both paths return the key in the
        // same form.
        return toByte(cryptKey);
    }

    private static SecretKey generateKey() throws NoSuchAlgorithmException
    {
        // Generate a 256-bit key
        final int outputKeyLength = 256;

        SecureRandom secureRandom = new SecureRandom();
        // Do *not* seed secureRandom! Automatically seeded from system entropy.
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        // 256 is the key size in bits, giving 32 key bytes and 64 hex characters.
        keyGenerator.init(outputKeyLength, secureRandom);
        SecretKey key = keyGenerator.generateKey();
        return key;
    }

    private static byte[] encrypt(byte[] raw, byte[] clear)
    {
        byte[] encrypted = null;
        try
        {
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            encrypted = cipher.doFinal(clear);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return encrypted;
    }

    private static byte[] decrypt(byte[] raw, byte[] encrypted)
    {
        byte[] decrypted = null;
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        try
        {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            decrypted = cipher.doFinal(encrypted);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return decrypted;
    }

    private static byte[] toByte(String hexString)
    {
        // Each two hex characters form one byte: "0A" gives 10, and "FF" gives 255, then -1 as a
        // byte. An odd trailing character is ignored.
        int len = hexString.length()/2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
        return result;
    }

    private static String toHex(byte[] buf)
    {
        // Null maps to an empty string, which is how failed encryption reaches callers.
        if (buf == null) return "";

        StringBuffer result = new StringBuffer(2*buf.length);
        for (int i = 0; i < buf.length; i++)
        {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private static void appendHex(StringBuffer sb, byte b)
    {
        // The high nibble then the low nibble index HEX, so byte -1 (0xFF) gives "FF"; masking
        // with 0x0f drops the sign-extension bits from the shift.
        sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
    }
}
