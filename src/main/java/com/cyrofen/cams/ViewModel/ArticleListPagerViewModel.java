/*
 * Mirrors the channel-list response as nested beans: ArticleChannelBean holds a list of QueryBean
 * channels, each with an id and a name. Only getters exist, so nothing in this code changes a
 * channel after it is read.
 */
package com.cyrofen.cams.ViewModel;

import java.util.List;

/**
 * 文章栏目页的数据：/api/article/article-channel 返回的栏目列表
 */
public class ArticleListPagerViewModel {

    public static class ArticleChannelBean {
        private List<QueryBean> query;

        public List<QueryBean> getQuery() {
            return query;
        }

        /**
         * 栏目：name 为 tab 标题
         */
        public static class QueryBean {
            private String id;
            private String name;

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }
        }
    }
}
