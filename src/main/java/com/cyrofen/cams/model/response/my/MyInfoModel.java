package com.cyrofen.cams.model.response.my;

/**
 * 我的信息
 */
public class MyInfoModel {
}
