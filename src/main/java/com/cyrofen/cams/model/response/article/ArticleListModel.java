package com.cyrofen.cams.model.response.article;

/**
 * 文章列表
 */
public class ArticleListModel {
}
