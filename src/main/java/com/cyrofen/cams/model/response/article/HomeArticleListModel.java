/*
 * Article summaries for the home page. The shape matches ArticleListModel, but items are keyed by
 * articleId instead of id, so the two item types are not interchangeable.
 */
package com.cyrofen.cams.model.response.article;

import java.util.List;

/**
 * 首页文章列表
 */
public class HomeArticleListModel {
    private List<QueryBean> query;

    public List<QueryBean> getQuery() {
        return query;
    }

    /**
     * Each item is read-only; none of its four fields has a setter.
     */
    public static class QueryBean {
        private String articleId;
        private String title;
        private String author;
        private long created;

        public String getArticleId() {
            return articleId;
        }

        public String getTitle() {
            return title;
        }

        public String getAuthor() {
            return author;
        }

        public long getCreated() {
            return created;
        }
    }
}
