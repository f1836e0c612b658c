/*
 * Lists topic entries under a version number. Each entry has a title, an update count and a
 * NavigateBean naming the page to open and its query parameters.
 */
package com.cyrofen.cams.model.response.zone;

import java.util.List;
import java.util.Map;

/**
 * 专题列表
 */
public class ZoneSpecialModel {
    private long version;
    private List<QueryBean> query;

    public long getVersion() {
        return version;
    }

    public List<QueryBean> getQuery() {
        return query;
    }

    public static class QueryBean {
        private String title;
        private int updateCount;
        private NavigateBean navigate;

        public String getTitle() {
            return title;
        }

        public int getUpdateCount() {
            return updateCount;
        }

        /**
         * The only setter in this model, so updateCount is the one value callers can change after
         * loading.
         */
        public void setUpdateCount(int updateCount) {
            this.updateCount = updateCount;
        }

        public NavigateBean getNavigate() {
            return navigate;
        }
    }

    /**
     * 跳转：页面名称及参数
     */
    public static class NavigateBean {
        private String page;
        /**
         * Maps parameter names to string values. It is null unless filled from outside, since it
         * has no initializer.
         */
        private Map<String, String> query;

        public String getPage() {
            return page;
        }

        public Map<String, String> getQuery() {
            return query;
        }
    }
}
