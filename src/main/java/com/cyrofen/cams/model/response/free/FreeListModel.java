/*
 * A list of quick-shot posts, each with the poster's nickname, the text, the image links, an
 * address and a creation time.
 */
package com.cyrofen.cams.model.response.free;

import java.util.List;

/**
 * 随手拍列表
 */
public class FreeListModel {
    private List<QueryBean> query;

    public List<QueryBean> getQuery() {
        return query;
    }

    public static class QueryBean {
        private String nickName;
        private String contents;
        // 图片地址，逗号分隔
        private String imageUrls;
        private String address;
        private long created;

        public String getNickName() {
            return nickName;
        }

        public String getContents() {
            return contents;
        }

        /**
         * Returns the raw comma-joined string; callers split it themselves.
         */
        public String getImageUrls() {
            return imageUrls;
        }

        public String getAddress() {
            return address;
        }

        public long getCreated() {
            return created;
        }
    }
}
