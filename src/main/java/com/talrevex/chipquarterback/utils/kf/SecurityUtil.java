/*
 * Hashing and AES helpers. encrypt and decrypt derive both the key and the CBC IV from the same
 * passphrase through SHA-256 hex, so one passphrase always yields the same key and IV and decrypt
 * reverses encrypt. Ciphertext is carried as Base64. An instance also keeps a growing string
 * buffer, and appendAndHash returns an MD5 over everything accumulated so far.
 */
package com.talrevex.chipquarterback.utils.kf;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtil {

    /**
     * Grows for the life of the instance; nothing in the class clears it.
     */
    private String buffer = "";

    /**
     * Returns its argument, or "" for null without touching the buffer.
     */
    public String append(String str) {
        if(str == null) {
            return "";
        }

        buffer += str;

        return str;
    }

    // Appends the SHA-256 prefix of the input to the buffer and returns the MD5 of the whole buffer
    public synchronized String appendAndHash(String str) {
        try {
            // Adds 32 hex characters (the first 16 bytes of SHA-256) per call, so the hash depends
            // on every earlier append; any failure returns "".
            buffer += sha256Prefix(str);

            return SecurityUtil.md5(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public static synchronized String md5(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");

            digest.update(str.getBytes());

            byte[] byteArray = digest.digest();

            // MD5 yields 16 bytes, so the result is 32 hex characters.
            return toHexRange(byteArray, 0, byteArray.length);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String sha256Prefix(String str) throws Exception {
        byte[] dataBytes = str.getBytes("UTF-8");
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        String encodeStr = toHex(md.digest(dataBytes));

        return encodeStr.substring(0, 32);
    }

    private static AlgorithmParameterSpec makeIv(String str) throws Exception{
        IvParameterSpec ivSpec;
        byte[] dataBytes = str.getBytes("UTF-8");
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        String encodeStr;
        String iv;

        md.digest(dataBytes);

        encodeStr = toHex(md.digest(dataBytes));
        // Takes the last 16 hex characters of the hash as ASCII bytes, giving the 16-byte IV that
        // AES-CBC requires.
        iv = encodeStr.substring(encodeStr.length()-16, encodeStr.length());
        ivSpec = new IvParameterSpec(iv.getBytes());

        return ivSpec;
    }

    private static SecretKeySpec makeKey(String str) throws Exception{
        byte[] dataBytes = str.getBytes("UTF-8");
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // Takes the first 16 hex characters as ASCII bytes, giving a 16-byte AES-128 key.
        String key = toHex(md.digest(dataBytes)).substring(0, 16);

        return new SecretKeySpec(key.getBytes(), "AES");
    }

    public static synchronized String encrypt(String message, String encryptionKey) {
        byte[] data1 = null;

        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, SecurityUtil.makeKey(encryptionKey), SecurityUtil.makeIv(encryptionKey));

            // On any exception data1 stays null, and "" is returned instead of throwing.
            data1 = c.doFinal(message.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(data1 == null) {
            return "";
        }

        return Base64.encodeToString(data1, Base64.NO_WRAP);
    }

    /**
     * Unlike encrypt, failures such as a wrong passphrase or bad padding propagate to the caller.
     */
    public static synchronized String decrypt(String message, String encryptionKey) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, SecurityUtil.makeKey(encryptionKey), SecurityUtil.makeIv(encryptionKey));

        byte [] data1 = c.doFinal(Base64.decode(message, Base64.DEFAULT));

        if(data1 == null) {
            return "";
        } else {
            // Leading and trailing whitespace is trimmed from the plaintext.
            return new String(data1).trim();
        }
    }

    public static String toHex(byte[] buf) {
        String sets = "";

        for (int i = 0; i < buf.length; i++)
        {
            // Masking keeps the value in 0..255, so negative bytes don't become long ffffff
            // strings; a value below 16 gets a leading zero, so 0x0a gives "0a".
            int cc = buf[i] & 0xff;

            String s = Integer.toHexString(cc);

            if (s.length() == 1){

                sets += "0";
            }

            sets += s;
        }

        return sets;
    }

    static String toHexRange(byte[] buf, int pos, int len)
    {
        StringBuilder buffer = new StringBuilder();

        int n;

        // Writes len bytes starting at pos, high nibble first. For byte 0xAB (-85): -85>>4 is -6,
        // and -6&15 is 10, which gives 'a'; then -85&15 is 11, which gives 'b'.
        while(len-- > 0)
        {
            n = buf[pos++];
            n >>= 4;
            n &= 15;

            if(n >= 10){
                n += 'a' - 10;
            }else{
                n += '0';
            }

            buffer.append((char)n);

            n = buf[pos - 1];
            n &= 15;

            if(n >= 10){
                n += 'a' - 10;
            }else{
                n += '0';
            }

            buffer.append((char) n);
        }
        return buffer.toString();
    }
}
