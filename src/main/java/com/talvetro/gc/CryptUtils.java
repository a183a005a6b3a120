/*
 * Encrypts strings to Base64 text and decrypts them back, using AES with a key derived from a
 * passphrase. DGCInternal uses it to wrap the access token and secret before they are written to
 * the database, and to unwrap them when reading. One instance holds one key, so a value only
 * decrypts with an instance built from the same passphrase.
 */
package com.talvetro.gc;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * 用来加密保存在数据库中的token：AES，密钥为给定字符串的MD5，结果为Base64文本。
 */
public class CryptUtils {
    /**
     * ECB with PKCS5 padding always pads to whole 16-byte blocks: "abc" (3 bytes) becomes one
     * 16-byte block, which Base64 turns into 24 characters.
     */
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private final SecretKeySpec mKey;

    public CryptUtils(String key) {
        try {
            // The MD5 digest is always 16 bytes, so the key is AES-128 whatever the length of the
            // passphrase.
            mKey = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8")), "AES");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 加密；null得到null。
     */
    public String encrypt(String plain) {
        // Null passes through, so a missing token or secret is stored as a NULL column rather than
        // failing.
        if (plain == null) {
            return null;
        }
        try {
            // A new Cipher is made for each call because Cipher instances keep state and must not
            // be shared across threads.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, mKey);
            return new String(Base64.encodeBase64(cipher.doFinal(plain.getBytes("UTF-8"))), "US-ASCII");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 解密<code>encrypt</code>的结果；null或者无法解密的文本得到null。
     */
    public String decrypt(String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, mKey);
            // Decoding reverses encrypt: Base64 to bytes, decrypt, then UTF-8; a wrong key or
            // corrupt text usually surfaces as a padding failure.
            return new String(cipher.doFinal(Base64.decodeBase64(encrypted.getBytes("US-ASCII"))), "UTF-8");
        } catch (GeneralSecurityException | java.io.UnsupportedEncodingException e) {
            // Returning null lets callers treat an unreadable stored value the same as an absent
            // one.
            return null;
        }
    }
}
