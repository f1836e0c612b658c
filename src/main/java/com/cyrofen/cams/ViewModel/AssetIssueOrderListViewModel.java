/*
 * Holds one issue's order list and its vote settings as nested beans. AssetIssueOrderBean reaches
 * the QueryBean rows and one VoteModelBean, which are independent objects. Only the vote counts
 * have setters, so they are the only values a caller can change in place after a response is read.
 */
package com.cyrofen.cams.ViewModel;

import java.util.List;

/**
 * 一期活动的点单列表及投票信息（/api/asset/order-list-by-issue）
 */
public class AssetIssueOrderListViewModel {

    public static class AssetIssueOrderBean {
        private List<QueryBean> query;
        private VoteModelBean voteModel;

        public List<QueryBean> getQuery() {
            return query;
        }

        public VoteModelBean getVoteModel() {
            return voteModel;
        }

        public static class QueryBean {
            private String id;
            private String placeId;
            private String placeName;
            /**
             * startTime and endTime are kept as raw numbers; no unit or conversion is applied
             * anywhere in this class.
             */
            private long startTime;
            private long endTime;
            private String reason;
            private int voteCount;

            public String getId() {
                return id;
            }

            public String getPlaceId() {
                return placeId;
            }

            public String getPlaceName() {
                return placeName;
            }

            public long getStartTime() {
                return startTime;
            }

            public long getEndTime() {
                return endTime;
            }

            public String getReason() {
                return reason;
            }

            public int getVoteCount() {
                return voteCount;
            }

            /**
             * Changes only this row's count. The total in VoteModelBean is a separate field and is
             * not touched here, so a caller that updates both must also call setTotalCount.
             */
            public void setVoteCount(int voteCount) {
                this.voteCount = voteCount;
            }
        }

        public static class VoteModelBean {
            // 投票开始时间，毫秒；0 表示非投票活动
            private long startDate;
            private String themeId;
            private int totalCount;
            private int themeHits;

            public long getStartDate() {
                return startDate;
            }

            public String getThemeId() {
                return themeId;
            }

            public int getTotalCount() {
                return totalCount;
            }

            public void setTotalCount(int totalCount) {
                this.totalCount = totalCount;
            }

            public int getThemeHits() {
                return themeHits;
            }
        }
    }
}
