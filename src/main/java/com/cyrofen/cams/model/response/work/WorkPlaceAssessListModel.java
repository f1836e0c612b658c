/*
 * Assessments across work places, with a total beside the page of QueryBean items. Each item names
 * its place and category and carries a numeric review status.
 */
package com.cyrofen.cams.model.response.work;

import java.util.List;

/**
 * 工作场所测评列表
 */
public class WorkPlaceAssessListModel {
    private int total;
    private List<QueryBean> query;

    public int getTotal() {
        return total;
    }

    public List<QueryBean> getQuery() {
        return query;
    }

    public static class QueryBean {
        private String id;
        private String placeId;
        private String placeName;
        private String catName;
        private String contents;
        /**
         * Unlike the other models here, created is text rather than a long, so it can be shown but
         * cannot be compared numerically without parsing.
         */
        private String created;
        /**
         * The review state is a number rather than text, and this class has no mapping from
         * numbers to labels.
         */
        private int reviewStatus;

        public String getId() {
            return id;
        }

        public String getPlaceId() {
            return placeId;
        }

        public String getPlaceName() {
            return placeName;
        }

        public String getCatName() {
            return catName;
        }

        public String getContents() {
            return contents;
        }

        public String getCreated() {
            return created;
        }

        public int getReviewStatus() {
            return reviewStatus;
        }
    }
}
