package com.cyrofen.cams.model.response.work;

/**
 * 工作场所测评列表
 */
public class WorkPlaceAssessListModel {
}
