package com.cyrofen.cams.model.response.location;

/**
 * 坐标对应的地址
 */
public class LocationSingleModel {
    private String addrPrefix;
    private String addrSuffix;

    public String getAddrPrefix() {
        return addrPrefix;
    }

    public String getAddrSuffix() {
        return addrSuffix;
    }
}
