/*
 * Backs a ViewPager with a fixed list of fragments supplied by the caller, and takes each tab
 * title from the channelName argument that ArticleChannelFragment.newInstance stores.
 */
package com.cyrofen.cams.main.article;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * 文章栏目页的 ViewPager 适配器，页面标题为栏目名称
 */
public class ArticlePagerAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragments;

    public ArticlePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles rely on every fragment in the list having been created through
        // ArticleChannelFragment.newInstance, which puts channelName into its arguments.
        return fragments.get(position).getArguments().getString("channelName");
    }
}
