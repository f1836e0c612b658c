/*
 * Read-only holder for three strings that are kept exactly as received. Nothing here parses
 * location into numbers.
 */
package com.cyrofen.cams.model.response.location;

/**
 * 坐标对应的地址；地点搜索结果另带该地点的坐标 location（"经度,纬度"）
 */
public class LocationSingleModel {
    private String addrPrefix;
    private String addrSuffix;
    private String location;

    public String getAddrPrefix() {
        return addrPrefix;
    }

    public String getAddrSuffix() {
        return addrSuffix;
    }

    public String getLocation() {
        return location;
    }
}
