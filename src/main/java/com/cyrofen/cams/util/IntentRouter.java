package com.cyrofen.cams.util;

import android.content.Context;
import android.content.Intent;

import com.cyrofen.cams.Logger;
import com.cyrofen.cams.PlaceTopActivity;
import com.cyrofen.cams.main.article.ArticleDetailActivity;
import com.cyrofen.cams.main.article.ArticleListPagerActivity;
import com.cyrofen.cams.main.article.ArticleSpecialActivity;
import com.cyrofen.cams.main.asset.AssetHomeActivity;
import com.cyrofen.cams.main.place.PlaceHomeActivity;

import java.util.Map;

/**
 * 按页面名称打开页面：专题标题放入 spcTitle，参数原样放入 Intent（字符串）
 */
public class IntentRouter {

    /**
     * @return 未知页面返回 null
     */
    public static Intent buildIntent(Context context, String title, String page, Map<String, String> query) {
        Class<?> target;
        if ("article".equals(page)) {
            target = ArticleDetailActivity.class;
        } else if ("article-list".equals(page)) {
            target = ArticleListPagerActivity.class;
        } else if ("article-special".equals(page)) {
            target = ArticleSpecialActivity.class;
        } else if ("asset".equals(page)) {
            target = AssetHomeActivity.class;
        } else if ("place".equals(page)) {
            target = PlaceHomeActivity.class;
        } else if ("place-top".equals(page)) {
            target = PlaceTopActivity.class;
        } else {
            Logger.debug("IntentRouter", "未知页面 " + page);
            return null;
        }
        Intent intent = new Intent(context, target);
        intent.putExtra("spcTitle", title);
        if (query != null) {
            for (Map.Entry<String, String> entry : query.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        return intent;
    }
}
