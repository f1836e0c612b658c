/*
 * Home page banner entries. Each carries a title and an article id; this class has no image field.
 */
package com.cyrofen.cams.model.response.setting;

import java.util.List;

/**
 * 首页横幅
 */
public class BannerModel {
    private List<QueryBean> query;

    public List<QueryBean> getQuery() {
        return query;
    }

    public static class QueryBean {
        private String title;
        private String articleId;

        public String getTitle() {
            return title;
        }

        public String getArticleId() {
            return articleId;
        }
    }
}
