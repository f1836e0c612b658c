package com.cyrofen.cams.util;

import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密工具：RSA（服务器授权下发的模数）、AES（验证码+iv 为密钥）、编码与随机串
 */
public class CryptoUtil {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String LETTERS_DIGITS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final String DIGITS = "0123456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * 可还原的编码（Base64，结果固定）；urlSafe 为 true 时使用 URL 安全字符且不补 "="
     */
    public static String encode(String text, boolean urlSafe) {
        if (text == null) {
            return null;
        }
        int flags = Base64.NO_WRAP;
        if (urlSafe) {
            flags |= Base64.URL_SAFE | Base64.NO_PADDING;
        }
        return Base64.encodeToString(text.getBytes(UTF8), flags);
    }

    /**
     * RSA 公钥加密：modulus 为十六进制模数，公钥指数 65537，PKCS#1 填充，结果为 Base64
     */
    public static String encrypt(String plain, String modulus) {
        try {
            RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(modulus, 16), BigInteger.valueOf(65537));
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(spec);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.encodeToString(cipher.doFinal(plain.getBytes(UTF8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("RSA encrypt failed", e);
        }
    }

    /**
     * AES/CBC/PKCS5 加密：密钥为 key 的 SHA-256 摘要，iv 为 16 个字符，结果为 Base64
     */
    public static String encrypt(String plain, String key, String iv) {
        try {
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv.getBytes(UTF8)));
            return Base64.encodeToString(cipher.doFinal(plain.getBytes(UTF8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("AES encrypt failed", e);
        }
    }

    /**
     * 随机串；digitsOnly 为 true 时只含数字
     */
    public static String randomString(boolean digitsOnly, int length) {
        String chars = digitsOnly ? DIGITS : LETTERS_DIGITS;
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /**
     * 新账号的会话密钥
     */
    public static String generateSecret() {
        return randomString(false, 32);
    }
}
