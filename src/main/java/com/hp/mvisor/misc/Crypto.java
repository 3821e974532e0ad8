package com.hp.mvisor.misc;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encryption of the secrets the controller keeps: the service token sent to
 * deployed agents, and the passwords of the destination machines. AES-GCM
 * with a key made when the application starts; the text is Base64 of the IV
 * and the cipher text.
 */
public final class Crypto {

    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_SIZE = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final SecretKey KEY = newKey();

    private static volatile String token;

    private Crypto() {
    }

    private static SecretKey newKey() {
        try {
            return KeyGenerator.getInstance("AES").generateKey();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps the controller's service token, encrypted; returns it encrypted. */
    public static String saltedToken(String serviceToken) {
        try {
            token = encrypt(serviceToken);
            return token;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("cannot encrypt the service token", e);
        }
    }

    /** The service token kept by {@link #saltedToken}, encrypted. */
    public static String getToken() {
        return token;
    }

    public static String encrypt(String text) throws GeneralSecurityException {
        byte[] iv = new byte[IV_SIZE];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_SIZE + sealed.length).put(iv).put(sealed).array());
    }

    public static String decrypt(String encrypted) throws GeneralSecurityException {
        byte[] bytes = Base64.getDecoder().decode(encrypted);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, bytes, 0, IV_SIZE));
        return new String(cipher.doFinal(bytes, IV_SIZE, bytes.length - IV_SIZE), StandardCharsets.UTF_8);
    }

    /** A random UUID without its dashes. */
    public static StringBuffer getTrimmedUuid() {
        return new StringBuffer(UUID.randomUUID().toString().replace("-", ""));
    }
}
