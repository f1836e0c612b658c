package com.cyrofen.cams.model.response.my.place;

/**
 * 我的场所测评列表
 */
public class MyPlaceAssessListModel {
}
