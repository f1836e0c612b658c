/*
 * Mutable holder for what a share action sends: a link, a title, description text and thumbnail
 * image bytes, each with a getter and a setter.
 */
package com.cyrofen.cams.share;

/**
 * 分享内容：链接、标题、描述和缩略图
 */
public class ShareContent {
    private String url;
    private String title;
    private String content;
    private byte[] thumbData;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public byte[] getThumbData() {
        return thumbData;
    }

    /**
     * Stores the array reference it is given without copying it, so later changes to that array
     * show through here.
     */
    public void setThumbData(byte[] thumbData) {
        this.thumbData = thumbData;
    }
}
