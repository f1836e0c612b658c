package com.cyrofen.cams.model.response.free;

/**
 * 随手拍列表
 */
public class FreeListModel {
}
