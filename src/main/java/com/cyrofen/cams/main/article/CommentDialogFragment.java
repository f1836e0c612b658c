/*
 * Presents a text box for an article comment or a reply, with an optional quoted comment above it
 * and any earlier draft restored into the box. Submit posts the text; on success the host is first
 * told to clear its saved draft, then receives the new comment's id through onPosted, and the
 * dialog closes. If the dialog is dismissed without a successful post, onDismiss hands the current
 * text back through onQuoteSaved, so the host decides where drafts are kept. Drafts and results
 * reach the host only through the listener given to setListener.
 */
package com.cyrofen.cams.main.article;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.cyrofen.cams.MyApplication;
import com.cyrofen.cams.R;
import com.cyrofen.cams.model.response.ResponseError;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.util.DialogUtil;
import com.cyrofen.cams.util.LoadingUtil;
import com.cyrofen.cams.util.ResponseCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 写评论窗口：发表到 /api/my/comment/comment-post（文章评论，itemId 不为空时是对该评论的回复）。
 * 未发表就关闭时，输入的内容经 onQuoteSaved 交给宿主保存，下次打开时带回。
 */
public class CommentDialogFragment extends DialogFragment {

    // 评论主题类型：文章
    private static final int TOPIC_TYPE_ARTICLE = 1;

    /**
     * Not used by the dialog itself; it is passed back unchanged in both callbacks so the host can
     * tell which page a draft or post belongs to.
     */
    private int type;
    private String articleId;
    private String itemId;
    private String subItem;
    /**
     * Set only after a successful post, so that onDismiss no longer saves text that has already
     * been sent as a draft.
     */
    private boolean posted;
    private EditText messageEt;
    /**
     * Not stored in the arguments, so a dialog recreated by the system has no listener until the
     * host sets it again.
     */
    private CommentFragmentListener listener;

    /**
     * @param type      页面类型（宿主按它保存未发表的内容）
     * @param articleId 文章 id
     * @param itemId    被回复的评论 id，可为 null
     * @param subItem   被回复的评论内容，可为 null
     * @param quote     上次未发表的内容，可为 null
     */
    public static CommentDialogFragment newInstance(int type, String articleId, String itemId, String subItem, String quote) {
        CommentDialogFragment fragment = new CommentDialogFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("articleId", articleId);
        args.putString("itemId", itemId);
        args.putString("subItem", subItem);
        args.putString("quote", quote);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(CommentFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Fields are read from the arguments when the view is built; postComment and onDismiss
        // both run after this and rely on them.
        type = args.getInt("type");
        articleId = args.getString("articleId");
        itemId = args.getString("itemId");
        subItem = args.getString("subItem");

        View view = inflater.inflate(R.layout.fragment_comment_dialog, container, false);
        TextView quoteTv = view.findViewById(R.id.quote_tv);
        // A non-empty subItem shows the quoted comment with a reply prefix; otherwise the quote
        // line is hidden.
        if (subItem != null && subItem.length() > 0) {
            quoteTv.setText("回复：" + subItem);
            quoteTv.setVisibility(View.VISIBLE);
        } else {
            quoteTv.setVisibility(View.GONE);
        }
        messageEt = view.findViewById(R.id.message_et);
        String quote = args.getString("quote");
        // The cursor goes to the end of the restored draft so typing continues after it.
        if (quote != null) {
            messageEt.setText(quote);
            messageEt.setSelection(quote.length());
        }
        Button submitBtn = view.findViewById(R.id.submit_btn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postComment();
            }
        });
        return view;
    }

    private void postComment() {
        LoadingUtil.show(getContext(), "");
        String url = MyApplication.getInstance().getServerConfig().getServer() + "/api/my/comment/comment-post";
        Map<String, Object> params = new HashMap<>();
        // topicType is fixed to article comments and topicId carries the article. parentId is
        // added only for a non-empty itemId and turns the post into a reply.
        params.put("topicType", TOPIC_TYPE_ARTICLE);
        params.put("topicId", articleId);
        params.put("message", messageEt.getText().toString());
        if (itemId != null && itemId.length() > 0) {
            params.put("parentId", itemId);
        }
        ApiClient.request(getContext(), url, "CommentDialogFragment_post", params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LoadingUtil.dismiss();
                String commentId = null;
                try {
                    // If the reply lacks data.id, the exception is only printed and commentId
                    // stays null, so onPosted still runs, with a null id.
                    commentId = response.getJSONObject("data").getString("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                posted = true;
                if (listener != null) {
                    // The draft is cleared before onPosted, and posted is set before the dialog
                    // closes, so onDismiss does not save the sent text again.
                    listener.onQuoteSaved(type, null);
                    listener.onPosted(type, itemId, subItem, commentId);
                }
                // Dismissing with state loss allowed lets this callback close the dialog even when
                // it arrives after the host has saved its state.
                dismissAllowingStateLoss();
            }

            @Override
            public void onError(VolleyError error, ResponseError errorMessage) {
                // On error the dialog stays open with the text intact for another try; the alert
                // is shown only when there is a server message and the fragment still has a
                // context.
                LoadingUtil.dismiss();
                if (errorMessage != null && getContext() != null) {
                    DialogUtil.showAlert(getContext(), errorMessage.getMsg(), "温馨提示");
                }
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // messageEt is null if the view was never created, in which case there is no text to save.
        if (!posted && listener != null && messageEt != null) {
            listener.onQuoteSaved(type, messageEt.getText().toString());
        }
    }

    public interface CommentFragmentListener {
        /**
         * quoteId and quote are the replied-to comment's id and text as given to newInstance, null
         * for a top-level comment.
         */
        void onPosted(int pageType, String quoteId, String quote, String commentId);

        void onQuoteSaved(int pageType, String quote);
    }
}
