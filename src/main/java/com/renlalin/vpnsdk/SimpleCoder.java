/*
 * Wraps javax.crypto AES/CBC/PKCS5Padding with Base64 on both sides. generate makes keys and IVs,
 * and encode and decode each build a fresh Cipher from the same key and IV and run one doFinal.
 */
package com.renlalin.vpnsdk;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in CBC mode for the stored account. Keys, IVs and cipher texts travel as Base64 strings.
 */
public class SimpleCoder {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * A random 16-byte value, usable as a key or an IV.
     */
    public static String generate() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        // 16 bytes give 24 Base64 characters, the last two being "=" padding.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static Cipher cipher(int mode, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // A 16-byte key selects AES-128; the IV must be 16 bytes or init throws.
        cipher.init(mode, new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES"),
                new IvParameterSpec(Base64.decode(iv, Base64.NO_WRAP)));
        return cipher;
    }

    public static String encode(String key, String iv, String text) throws Exception {
        // Padding rounds up to whole 16-byte blocks and always adds at least one byte: 5 bytes of
        // text give 16, and 16 bytes give 32.
        byte[] data = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String decode(String key, String iv, String text) throws Exception {
        byte[] data = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(text, Base64.NO_WRAP));
        return new String(data, StandardCharsets.UTF_8);
    }
}
