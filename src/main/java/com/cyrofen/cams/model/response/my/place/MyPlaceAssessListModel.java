/*
 * Holds one page of the user's own place assessments, with total kept separate from query, which
 * holds only this page's items.
 */
package com.cyrofen.cams.model.response.my.place;

import java.util.List;

/**
 * 我的场所测评列表（一页）
 */
public class MyPlaceAssessListModel {
    private List<QueryBean> query;
    private int total;

    public List<QueryBean> getQuery() {
        return query;
    }

    public int getTotal() {
        return total;
    }

    public static class QueryBean {
        private String id;
        private String catId;
        private String catName;
        private String contents;
        // 图片地址；视频测评时为视频封面
        private List<String> images;
        /**
         * Kept alongside images, so a video entry carries both its id and its cover.
         */
        private String videoId;
        /**
         * markNews, syncWeMedia and submitted are independent flags. This class ties none of them
         * to reviewStatusText.
         */
        private boolean markNews;
        private boolean syncWeMedia;
        private boolean submitted;
        // 复核状态的文字（待复核、通过、未通过）
        private String reviewStatusText;
        // 毫秒
        private long created;

        public String getId() {
            return id;
        }

        public String getCatId() {
            return catId;
        }

        public String getCatName() {
            return catName;
        }

        public String getContents() {
            return contents;
        }

        public List<String> getImages() {
            return images;
        }

        public String getVideoId() {
            return videoId;
        }

        public boolean isMarkNews() {
            return markNews;
        }

        public boolean isSyncWeMedia() {
            return syncWeMedia;
        }

        public boolean isSubmitted() {
            return submitted;
        }

        public String getReviewStatusText() {
            return reviewStatusText;
        }

        public long getCreated() {
            return created;
        }
    }
}
