package com.cyrofen.cams.model;

/**
 * Photo Exif 信息
 */

public class PhotoExifModel {
    /**
     * Public fields with no logic, filled from a photo's Exif data.
     */
    public long photoTime;
    public String model;
    public int degree;
}
