package com.cyrofen.cams.model.response.work;

/**
 * 工作场所列表
 */
public class WorkPlaceListModel {
}
