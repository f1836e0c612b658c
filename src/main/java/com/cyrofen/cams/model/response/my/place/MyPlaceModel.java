package com.cyrofen.cams.model.response.my.place;

/**
 * 我的场所
 */
public class MyPlaceModel {
}
