/*
 * Plain data holder for one grid image; the fields are public and carry no validation.
 */
package com.ralnedex.ninegridview;

/**
 * 九宫格中的一张图：缩略图地址、大图地址，以及所属视频（不为 null 时显示播放图标）
 */
public class ImageInfo {
    public String thumbnailUrl;
    public String bigImageUrl;
    public Object video;

    public Object getVideo() {
        return video;
    }
}
