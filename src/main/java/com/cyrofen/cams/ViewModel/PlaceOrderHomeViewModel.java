/*
 * Mirrors the place-booking list as nested beans, with one QueryBean per booking. The time fields
 * are kept as text.
 */
package com.cyrofen.cams.ViewModel;

import java.util.List;

/**
 * 场地预约记录（/api/user/place-order-list）
 */
public class PlaceOrderHomeViewModel {

    public static class PlaceOrderBean {
        private List<QueryBean> query;

        public List<QueryBean> getQuery() {
            return query;
        }

        public static class QueryBean {
            private String id;
            private String placeName;
            private String title;
            // "yyyy-MM-dd HH:mm"
            private String startTime;
            /**
             * Kept as text like startTime. Nothing here parses the two times or checks their
             * order, so a caller that compares them must parse both.
             */
            private String endTime;

            public String getId() {
                return id;
            }

            public String getPlaceName() {
                return placeName;
            }

            public String getTitle() {
                return title;
            }

            public String getStartTime() {
                return startTime;
            }

            public String getEndTime() {
                return endTime;
            }
        }
    }
}
