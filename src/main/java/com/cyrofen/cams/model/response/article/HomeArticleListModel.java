package com.cyrofen.cams.model.response.article;

/**
 * 首页文章列表
 */
public class HomeArticleListModel {
}
