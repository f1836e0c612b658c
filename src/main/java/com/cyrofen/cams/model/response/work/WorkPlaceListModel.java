/*
 * A page of work places with a total count. Each QueryBean has an id, a name and an address, and
 * every field is read-only.
 */
package com.cyrofen.cams.model.response.work;

import java.util.List;

/**
 * 工作场所列表
 */
public class WorkPlaceListModel {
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
        private String placeName;
        private String address;

        public String getId() {
            return id;
        }

        public String getPlaceName() {
            return placeName;
        }

        public String getAddress() {
            return address;
        }
    }
}
