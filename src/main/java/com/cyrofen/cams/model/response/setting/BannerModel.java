package com.cyrofen.cams.model.response.setting;

/**
 * 首页横幅
 */
public class BannerModel {
}
