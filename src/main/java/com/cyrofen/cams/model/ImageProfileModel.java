/*
 * Collects metadata about an image that is being uploaded. The class has setters and no getters,
 * so nothing in it reads the values back.
 */
package com.cyrofen.cams.model;

/**
 * 上传图片的信息：内容摘要、文件名、拍摄时间、文件时间、设备时间（毫秒）
 */
public class ImageProfileModel {
    private String feature;
    private String name;
    /**
     * The three times are set separately; none is derived from another here.
     */
    private long photoTime;
    private long photoFileTime;
    private long deviceTime;

    public void setFeature(String feature) {
        this.feature = feature;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhotoTime(long photoTime) {
        this.photoTime = photoTime;
    }

    public void setPhotoFileTime(long photoFileTime) {
        this.photoFileTime = photoFileTime;
    }

    public void setDeviceTime(long deviceTime) {
        this.deviceTime = deviceTime;
    }
}
