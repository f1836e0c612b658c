/*
 * Turns a channel record into its page by passing the channel id and name to
 * ArticleChannelFragment.newInstance; every type value yields the same article list page.
 */
package com.cyrofen.cams.main.article;

import android.support.v4.app.Fragment;

import com.cyrofen.cams.ViewModel.ArticleListPagerViewModel;

/**
 * 按栏目创建文章栏目页中的页面
 */
public class ChannelFragmentFactory {

    /**
     * @param type 页面类型，1 为文章列表（目前唯一的类型）
     */
    public static Fragment newInstance(int type, ArticleListPagerViewModel.ArticleChannelBean.QueryBean channel) {
        return ArticleChannelFragment.newInstance(channel.getId(), channel.getName());
    }

    /**
     * 栏目页面的宿主
     */
    public interface ChannelFragmentCallback {
    }
}
