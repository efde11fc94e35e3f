package com.valneria.mobile_phone.lamembers.support;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of values stored in backups and of values the server expects encrypted.
 * <p>
 * One fixed AES-128 key, AES/CBC/PKCS5Padding, a random 16-byte IV put before the ciphertext, and
 * the whole encoded with standard Base64 (no line breaks), so decrypt(encrypt(x)) == x. An empty
 * value stays empty.
 */
public class AesCipherUtil {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    /** The project's own AES-128 key (16 bytes), shared with the backend that decrypts the values. */
    private static final byte[] DEFAULT_KEY = "lamembers-aes-k1".getBytes(StandardCharsets.UTF_8);
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Encrypts a value the server expects encrypted.
     */
    public static String encryptWithDefaultKey(String plainText) {
        return encrypt(plainText);
    }

    /**
     * Encrypts a value: Base64(IV + ciphertext). null and "" are returned as they are.
     */
    public static String encrypt(String plainText) {
        if (plainText == null || plainText.isEmpty()) {
            return plainText;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DEFAULT_KEY, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] result = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return Base64.getEncoder().encodeToString(result);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES encryption failed", e);
        }
    }

    /**
     * Decrypts a value made by encrypt. null and "" are returned as they are; a value that encrypt
     * did not make throws IllegalArgumentException.
     */
    public static String decrypt(String encryptedText) {
        if (encryptedText == null || encryptedText.isEmpty()) {
            return encryptedText;
        }
        byte[] data = Base64.getDecoder().decode(encryptedText);
        if (data.length <= IV_LENGTH) {
            throw new IllegalArgumentException("encrypted value too short");
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DEFAULT_KEY, "AES"),
                    new IvParameterSpec(data, 0, IV_LENGTH));
            byte[] decrypted = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("AES decryption failed", e);
        }
    }

    // decryptBasicAuth and decryptApiKey receive the code's own hidden strings (AppConfig.encodedValues*,
    // FirebaseProjectInitializer's keys); this build holds no decoder for them, so they hand back
    // what they are given, unchanged.
    public static String[] decryptBasicAuth(String[] encodedValues) {
        return encodedValues;
    }

    public static String decryptApiKey(String encodedApiKey) {
        return encodedApiKey;
    }
}
