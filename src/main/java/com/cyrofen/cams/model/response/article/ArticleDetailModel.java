/*
 * Holds what is needed to present one article: text fields, HTML contents with the stylesheet and
 * script URLs that go with them, interaction counts and flags, and a nested share block. Every
 * value is read-only here because there are no setters, so a screen that changes liked or
 * likeCount must keep its own copy.
 */
package com.cyrofen.cams.model.response.article;

import java.util.List;

/**
 * 文章详情
 */
public class ArticleDetailModel {
    private String title;
    private String webLink;
    private String jsExUrl;
    private String author;
    private String readText;
    /**
     * createdText and created both describe the creation time, one as display text and one as a
     * number. Nothing in this class keeps them in step.
     */
    private String createdText;
    private long created;
    private String copyright;
    private String other;
    // HTML
    private String contents;
    /**
     * Either list is null unless it is filled from outside, since neither field has an
     * initializer.
     */
    private List<String> cssUrls;
    private List<String> jsUrls;
    private boolean commentEnable;
    private boolean liked;
    private int likeCount;
    private int commentCount;
    private ShareBean share;

    public String getTitle() {
        return title;
    }

    public String getWebLink() {
        return webLink;
    }

    public String getJsExUrl() {
        return jsExUrl;
    }

    public String getAuthor() {
        return author;
    }

    public String getReadText() {
        return readText;
    }

    public String getCreatedText() {
        return createdText;
    }

    public long getCreated() {
        return created;
    }

    public String getCopyright() {
        return copyright;
    }

    public String getOther() {
        return other;
    }

    public String getContents() {
        return contents;
    }

    public List<String> getCssUrls() {
        return cssUrls;
    }

    public List<String> getJsUrls() {
        return jsUrls;
    }

    public boolean isCommentEnable() {
        return commentEnable;
    }

    public boolean isLiked() {
        return liked;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public ShareBean getShare() {
        return share;
    }

    /**
     * These fields line up with ShareContent's, except that this holds a thumbnail URL where
     * ShareContent expects thumbnail bytes.
     */
    public static class ShareBean {
        private String url;
        private String title;
        private String content;
        private String thumbUrl;

        public String getUrl() {
            return url;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public String getThumbUrl() {
            return thumbUrl;
        }
    }
}
