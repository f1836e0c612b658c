/*
 * One page of article summaries. Each QueryBean carries an id, a title, an author and a numeric
 * creation time.
 */
package com.cyrofen.cams.model.response.article;

import java.util.List;

/**
 * 文章列表
 */
public class ArticleListModel {
    private List<QueryBean> query;

    public List<QueryBean> getQuery() {
        return query;
    }

    /**
     * Its key field is named id, unlike the articleId field of HomeArticleListModel's items.
     */
    public static class QueryBean {
        private String id;
        private String title;
        private String author;
        private long created;

        public String getId() {
            return id;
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
