/*
 * Describes how assessments at a place are set up. ProfileBean holds the video recording limits
 * and the place name. categorys lists the assessment categories, each with a level, a selected
 * flag and a front weight. All fields are read-only here.
 */
package com.cyrofen.cams.model.response.assess;

import java.util.List;

/**
 * 场所测评配置：场所设置与测评分类
 */
public class PlacePartConfigModel {
    private ProfileBean profile;
    private List<CategorysBean> categorys;

    public ProfileBean getProfile() {
        return profile;
    }

    public List<CategorysBean> getCategorys() {
        return categorys;
    }

    public static class ProfileBean {
        private boolean videoEnable;
        // 毫秒
        private long videoMinDuration;
        private long videoMaxDuration;
        // -1 为自定义
        private int videoQuality;
        private String placeName;

        public boolean isVideoEnable() {
            return videoEnable;
        }

        public long getVideoMinDuration() {
            return videoMinDuration;
        }

        public long getVideoMaxDuration() {
            return videoMaxDuration;
        }

        public int getVideoQuality() {
            return videoQuality;
        }

        public String getPlaceName() {
            return placeName;
        }
    }

    public static class CategorysBean {
        private String id;
        private String name;
        private String notes;
        /**
         * The score is kept as text, so any numeric use needs parsing by the caller.
         */
        private String score;
        // 0 为根分类
        private int lvl;
        /**
         * This flag arrives with the data. There is no setter, so toggling a choice means tracking
         * it somewhere else.
         */
        private boolean selected;
        private int frontWeight;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getNotes() {
            return notes;
        }

        public String getScore() {
            return score;
        }

        public int getLvl() {
            return lvl;
        }

        public boolean isSelected() {
            return selected;
        }

        public int getFrontWeight() {
            return frontWeight;
        }
    }
}
