/*
 * Static helpers: a file's modification time, where a null path gives 0, and the MD5 digest of a
 * byte array as hex text.
 */
package com.cyrofen.cams.helper;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文件工具：文件时间与内容摘要
 */
public class FileUtils {

    /**
     * 文件的修改时间（毫秒）；文件不存在时为 0
     */
    public static long getFileTime(String path) {
        if (path == null) {
            return 0;
        }
        return new File(path).lastModified();
    }

    /**
     * 内容的 MD5，32 位小写十六进制
     */
    public static String bytesToMD5(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            StringBuilder text = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff keeps each byte in the range 0–255, so -1 prints as ff and
                // every byte takes exactly two digits.
                text.append(String.format("%02x", b & 0xff));
            }
            return text.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
