/*
 * Keeps one process-wide ShareContent. A page stores it through the static setter, and share or
 * copy-link actions read it back through the single instance.
 */
package com.cyrofen.cams.share;

/**
 * 当前页面的分享内容（页面分享和复制链接时设置并读取）
 */
public class CurrentShare {

    private static CurrentShare instance = new CurrentShare();

    private ShareContent shareContent;

    public static CurrentShare getInstance() {
        return instance;
    }

    public static void setShareContent(ShareContent content) {
        instance.shareContent = content;
    }

    public ShareContent getShareContent() {
        return shareContent;
    }

    public String getShareUrl() {
        // Returns null rather than failing when no content has been set.
        return shareContent == null ? null : shareContent.getUrl();
    }
}
