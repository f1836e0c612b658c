/*
 * Describes one assessment item picked on the item selection page. All four fields are read-only
 * here: the class has no setters and no constructor arguments.
 */
package com.cyrofen.cams.model;

/**
 * 测评项目（测评项目选择页返回的结果）
 */
public class AssessCategoryModel {
    private String id;
    private String name;
    private String notes;
    // 发布选项权重：-1..3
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

    public int getFrontWeight() {
        return frontWeight;
    }
}
