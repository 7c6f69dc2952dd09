/*
 * Seals and opens container payloads with authenticated encryption and derives the AES key from
 * the key string on every call. encrypt writes the IV first, so decrypt reads the IV back from the
 * first 12 bytes of its input. A wrong key string or any changed byte makes the GCM tag check
 * fail, and decrypt throws.
 */
package com.me.itomagent.remotecollector.datatransfer.object;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/GCM. The AES key is the SHA-256 of the key string; the output is a random 12-byte IV
 * followed by the ciphertext and its 16-byte tag.
 */
public class DCSecurityImpl implements DCSecurityIfc {

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private final SecureRandom random = new SecureRandom();

    @Override
    public byte[] encrypt(byte[] data, String key) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // GCM must not reuse an IV with the same key, and the key depends only on the key string,
        // so each call draws a fresh random IV.
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey(key), new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(data);
        // copyOf keeps the IV and extends the array to full length, and the ciphertext with its
        // tag goes in from byte 12. For example, 100 input bytes give 12 + 100 + 16 = 128 bytes.
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
        System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
        return out;
    }

    @Override
    public byte[] decrypt(byte[] data, String key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The input must hold at least the 12-byte IV and the 16-byte tag.
        cipher.init(Cipher.DECRYPT_MODE, aesKey(key), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }

    private static SecretKeySpec aesKey(String key) throws GeneralSecurityException {
        // SHA-256 always yields 32 bytes, so a key string of any length becomes an AES-256 key.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }
}
