/*
 * Holds the search filters offered for assessments: a list of review statuses, each a label with
 * an int value, and a list of named date ranges.
 */
package com.cyrofen.cams.model.response;

import java.util.List;

/**
 * 测评搜索条件：审核状态与日期范围
 */
public class AssessSearchModel {
    private List<StatusListBean> statusList;
    private List<DateListBean> dateList;

    public List<StatusListBean> getStatusList() {
        return statusList;
    }

    public List<DateListBean> getDateList() {
        return dateList;
    }

    public static class StatusListBean {
        private String name;
        /**
         * The number a chosen status stands for, as opposed to the name that is displayed.
         */
        private int value;

        public String getName() {
            return name;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Each entry pairs a label with a start and an end bound. The class only stores them.
     */
    public static class DateListBean {
        private String name;
        private long startDate;
        private long endDate;

        public String getName() {
            return name;
        }

        public long getStartDate() {
            return startDate;
        }

        public long getEndDate() {
            return endDate;
        }
    }
}
