/*
 * Encodes a bitmap as JPEG bytes. It first caps the longest side, then lowers the quality, and
 * finally shrinks the image until the size limit is met.
 */
package com.cyrofen.cams.helper;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * 图片压缩：转成 JPEG，边长和字节数不超过给定的上限
 */
public class ImageUtils {

    /**
     * 最长边缩到 maxSide 像素以内，再压到 maxBytes 字节以内
     */
    public static byte[] sizeCompress(Bitmap bitmap, int maxSide, int maxBytes) {
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side > maxSide) {
            // For 4000 × 3000 and a maxSide of 1000, the scale is 0.25, giving 1000 × 750. max(1,
            // …) keeps a very thin side from rounding to 0.
            float scale = maxSide / (float) side;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        return sizeCompress(bitmap, maxBytes);
    }

    /**
     * 先降低质量，质量降到 10 仍超过 maxBytes 时再缩小尺寸
     */
    public static byte[] sizeCompress(Bitmap bitmap, int maxBytes) {
        while (true) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int quality = 90;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            // The qualities tried are 90, 80 and so on down to 10, so one pass encodes the image
            // at most nine times.
            while (out.size() > maxBytes && quality > 10) {
                quality -= 10;
                out.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            }
            // Once either side is 16 px or less, shrinking stops and the last encoding is
            // returned, even if it is still over maxBytes.
            if (out.size() <= maxBytes || bitmap.getWidth() <= 16 || bitmap.getHeight() <= 16) {
                return out.toByteArray();
            }
            // Each retry shrinks both sides to 80% and starts again at quality 90.
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 4 / 5, bitmap.getHeight() * 4 / 5, true);
        }
    }
}
