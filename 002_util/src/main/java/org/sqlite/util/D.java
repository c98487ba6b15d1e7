/*
 * Encrypts and decrypts whole byte arrays with AES in ECB mode with PKCS5 padding under a fixed
 * key; e and d differ only in the mode they pass to c.
 */
package org.sqlite.util;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cifratura simmetrica (AES) della data di controllo salvata in l.xcd.
 */
final class D
{
    /**
     * The 16 ASCII bytes make an AES-128 key; a length other than 16, 24 or 32 bytes would make
     * init throw InvalidKeyException.
     */
    private static final byte[] K = "l.xcd/check-date".getBytes(StandardCharsets.US_ASCII);

    private D()
    {
    }

    /**
     * Padding rounds the output up to the next 16-byte block: an 8-byte input gives 16 bytes, and
     * a 16-byte input gives 32.
     */
    static byte[] e(byte[] bytes) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException
    {
        return c(Cipher.ENCRYPT_MODE).doFinal(bytes);
    }

    /**
     * Input whose length is not a multiple of 16 throws IllegalBlockSizeException, and altered
     * data usually fails the padding check with BadPaddingException.
     */
    static byte[] d(byte[] bytes) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException
    {
        return c(Cipher.DECRYPT_MODE).doFinal(bytes);
    }

    private static Cipher c(int mode) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException
    {
        // A new Cipher is created for each call, so no cipher state is shared between calls or
        // threads.
        final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(K, "AES"));
        return cipher;
    }
}
