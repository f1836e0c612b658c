/*
 * Carries the single url returned for one uploaded image. It has no setter, so the value is
 * read-only here.
 */
package com.cyrofen.cams.model;

/**
 * 单张图片上传的结果
 */
public class ImageRespModel {
    private String url;

    public String getUrl() {
        return url;
    }
}
