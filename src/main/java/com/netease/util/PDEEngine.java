/*
 * encrypt draws a new random IV for each call and puts it ahead of the cipher text. decrypt takes
 * the IV from the first 16 bytes and decrypts the remainder. Both derive the key from the package
 * name, so data stays readable only by an app with the same package name.
 */
package com.netease.util;

import android.content.Context;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the statistics cache with AES-CBC under a key derived from the package name. The
 * random IV is written before the cipher text. Both calls return null on failure.
 */
public class PDEEngine {
    /**
     * PKCS5 padding rounds the body up to a multiple of 16 bytes, e.g. 20 plaintext bytes give a
     * 32-byte body and 48 bytes of output.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    public static byte[] encrypt(Context context, byte[] data) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV makes two encryptions of equal data differ.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(context), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(data);
            byte[] out = new byte[IV_LENGTH + body.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(body, 0, out, IV_LENGTH, body.length);
            return out;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] decrypt(Context context, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Input shorter than 16 bytes, or a padding error, throws inside the try and returns
            // null.
            cipher.init(Cipher.DECRYPT_MODE, key(context), new IvParameterSpec(data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static SecretKeySpec key(Context context) throws Exception {
        // MD5 yields 16 bytes, so the key is AES-128 and the same for every call in one package.
        byte[] digest = MessageDigest.getInstance("MD5").digest(context.getPackageName().getBytes("UTF-8"));
        return new SecretKeySpec(digest, "AES");
    }
}
