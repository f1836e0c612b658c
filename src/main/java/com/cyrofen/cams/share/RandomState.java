package com.cyrofen.cams.share;

/**
 * 当前页面的分享内容（页面加载后设置，分享和复制链接时读取）
 */
public class RandomState {

    private static RandomState instance = new RandomState();

    private ShareContent shareContent;

    public static RandomState getInstance() {
        return instance;
    }

    public static void setShareContent(ShareContent content) {
        instance.shareContent = content;
    }

    public ShareContent getShareContent() {
        return shareContent;
    }

    public String getShareUrl() {
        return shareContent == null ? null : shareContent.getUrl();
    }
}
