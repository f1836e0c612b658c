/*
 * Declares only the callback a host implements to have a comment replied to; the fragment adds no
 * behaviour to Fragment.
 */
package com.cyrofen.cams.main.article;

import android.support.v4.app.Fragment;

/**
 * 文章评论列表（列表本身尚无宿主，只有文章详情页实现了它的回调接口）
 */
public class ArticleCommentListFragment extends Fragment {

    public interface CommentFragmentListener {
        /**
         * 请求回复一条评论
         *
         * @param itemId  被回复的评论 id
         * @param subItem 被回复的评论内容
         */
        void onCommentRequested(String itemId, String subItem);
    }
}
