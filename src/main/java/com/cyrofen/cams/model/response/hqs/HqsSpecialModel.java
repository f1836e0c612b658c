package com.cyrofen.cams.model.response.hqs;

/**
 * 专题
 */
public class HqsSpecialModel {
}
