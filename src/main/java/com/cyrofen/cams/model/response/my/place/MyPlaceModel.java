/*
 * Read-only identity of one of the user's places: its id, name and address.
 */
package com.cyrofen.cams.model.response.my.place;

/**
 * 我的场所
 */
public class MyPlaceModel {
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
