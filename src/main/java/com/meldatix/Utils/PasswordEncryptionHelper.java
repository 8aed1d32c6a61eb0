/*
 * Hashes a password with SHA-512 over its UTF-8 bytes and returns the 64-byte digest as 128
 * lower-case hex characters. Java platforms must support both SHA-512 and UTF-8, so the caught
 * exceptions are rethrown unchecked.
 */
package com.meldatix.Utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PasswordEncryptionHelper {

    /**
     * The SHA-512 hash of the password as lower-case hex, the form the server stores.
     */
    public static String get_SHA_512_SecurePassword(String password) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-512").digest(password.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // %02x keeps each byte two characters wide and treats it as unsigned: byte 10
                // becomes "0a", not "a", and byte -1 becomes "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
