// Stand-in for Matisse (com.zhihu.matisse, not served here): the media kinds a pick may offer.
package com.zhihu.matisse;

import java.util.EnumSet;
import java.util.Set;

/**
 * This holds fewer kinds than the library's MimeType and has no ofAll, ofImage or ofVideo helpers.
 */
public enum MimeType {
    JPEG("image/jpeg"),
    PNG("image/png"),
    GIF("image/gif"),
    BMP("image/x-ms-bmp"),
    MPEG("video/mpeg"),
    MP4("video/mp4"),
    AVI("video/avi");

    private final String mimeTypeName;

    MimeType(String mimeTypeName) {
        this.mimeTypeName = mimeTypeName;
    }

    public static Set<MimeType> of(MimeType type, MimeType... rest) {
        return EnumSet.of(type, rest);
    }

    @Override
    public String toString() {
        return mimeTypeName;
    }
}
