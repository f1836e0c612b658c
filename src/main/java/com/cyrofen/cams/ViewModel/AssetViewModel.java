/*
 * Mirrors the asset-list response: each asset carries a name, notes and its list of issues. Each
 * issue records the current user's order count and an order type code.
 */
package com.cyrofen.cams.ViewModel;

import java.util.List;

/**
 * 资产列表（/api/asset/asset-list）
 */
public class AssetViewModel {

    public static class AssetBean {
        private List<QueryBean> query;

        public List<QueryBean> getQuery() {
            return query;
        }

        /**
         * 资产及其各期活动
         */
        public static class QueryBean {
            private String name;
            private String notes;
            /**
             * No default list is assigned, so this stays null when the response leaves it out.
             */
            private List<IssueQueryBean> issues;

            public String getName() {
                return name;
            }

            public String getNotes() {
                return notes;
            }

            public List<IssueQueryBean> getIssues() {
                return issues;
            }

            /**
             * The values are plain ints as delivered; nothing here checks that orderType is
             * actually 1 or 2.
             */
            public static class IssueQueryBean {
                private String id;
                private String name;
                // 当前用户在本期的点单数
                private int userOrderCount;
                // 1 按需预约，2 点赞抢单
                private int orderType;

                public String getId() {
                    return id;
                }

                public String getName() {
                    return name;
                }

                public int getUserOrderCount() {
                    return userOrderCount;
                }

                public int getOrderType() {
                    return orderType;
                }
            }
        }
    }
}
