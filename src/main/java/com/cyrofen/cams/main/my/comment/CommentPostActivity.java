/*
 * Reads the topic, the quote and an optional parent comment from the launching Intent, then shows
 * the quote and a live character counter. The typed message goes out through CommentPostViewModel.
 * The view model's commentId LiveData decides the outcome: resultObserver hides the loading
 * indicator, then keeps the screen open on null or finishes it on an id. The submit button is
 * enabled only from three characters on, and onClick checks the same minimum again before
 * submitting.
 */
package com.cyrofen.cams.main.my.comment;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrofen.cams.BaseActivity;
import com.cyrofen.cams.R;
import com.cyrofen.cams.main.my.comment.viewmodels.CommentPostViewModel;
import com.cyrofen.cams.util.DialogUtil;
import com.cyrofen.cams.util.LoadingUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts a new comment or a reply on a topic. The caller gets RESULT_OK once the comment is
 * posted.
 */
public class CommentPostActivity extends BaseActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private CommentPostViewModel viewModel;
    private TextView quoteView;
    private EditText messageEdit;
    private Button submitButton;
    private TextView numView;
    /**
     * This activity, passed as the Context to DialogUtil, LoadingUtil and the view model.
     */
    private CommentPostActivity activity;

    // 主题类型
    private int topicType;
    // 主题Id
    private String topicId;
    // 引用内容
    private String quote;
    // 引用标题
    private String quoteTag;
    // 父评论ID
    private String parentId;
    // 父评论用户
    private String parentUserName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_comment_comment_post);

        activity = this;

        Intent intent = getIntent();
        // topicType defaults to 0 when the extra is absent, and absent string extras are null; a
        // null parentId means a new comment rather than a reply.
        topicType = intent.getIntExtra("topicType", 0);
        topicId = intent.getStringExtra("topicId");
        quote = intent.getStringExtra("quote");
        quoteTag = intent.getStringExtra("quoteTag");
        parentId = intent.getStringExtra("parentId");
        parentUserName = intent.getStringExtra("parentUserName");

        viewModel = ViewModelProviders.of(this).get(CommentPostViewModel.class);
        // Observing with this activity as owner ties delivery to its lifecycle, so no result is
        // delivered after the screen is destroyed.
        viewModel.getCommentId().observe(this, resultObserver);

        initViews();
        initListeners();
    }

    /**
     * Upper bound on message length in characters, enforced in afterTextChanged.
     */
    private int maxLength = 720;

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView titleView = findViewById(R.id.toolbar_title);
        titleView.setSelected(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        quoteView = findViewById(R.id.quote_tv);
        // Example: with quoteTag "Re:" the text is "Re: " plus the quote, and both spans cover
        // indices 0 to 3, so only the tag is orange and 1.1 times larger while the space and the
        // quote keep the normal style.
        if (quoteTag != null) {
            int orangeColor = getResources().getColor(R.color.orange);
            // 代表显示图形的大小，为原尺寸的1.1倍
            float proportion = 1.1f;
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(orangeColor);
            RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(proportion);
            int startIndex = 0;
            int endIndex = quoteTag.length();
            SpannableStringBuilder quoteWithTag = new SpannableStringBuilder(quoteTag + " " + quote);
            quoteWithTag.setSpan(foregroundColorSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            quoteWithTag.setSpan(relativeSizeSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            quoteView.setText(quoteWithTag);
        } else {
            quoteView.setText(quote);
        }

        messageEdit = findViewById(R.id.message_et);
        numView = findViewById(R.id.num_tv);
        submitButton = findViewById(R.id.submit_btn);

        // Reply mode depends only on a non-null parentId; otherwise the title and hint keep the
        // layout's defaults.
        if (parentId != null) {
            titleView.setText("回复评论");
            messageEdit.setHint("回复" + parentUserName);
        }
    }

    private void initListeners() {
        messageEdit.addTextChangedListener(new TextWatcher() {
            // The text as passed to beforeTextChanged, compared with maxLength after each edit.
            private CharSequence lastText;
            private int selectionStart;
            private int selectionEnd;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                lastText = s;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = s.length();
                numView.setText("" + length);

                selectionStart = messageEdit.getSelectionStart();
                selectionEnd = messageEdit.getSelectionEnd();
                // Example: with 725 characters and the cursor at 600, tempSelection is 600 - 5 =
                // 595, so characters 595 to 599 are removed and the cursor is put back at 595.
                if (lastText.length() > maxLength) {
                    // All characters past the limit go at once, from just before the cursor.
                    int tempSelection = selectionEnd - (length - maxLength);
                    s.delete(tempSelection, selectionEnd);
                    messageEdit.setText(s);
                    messageEdit.setSelection(tempSelection);
                }

                // The same threshold of 3 is checked in onClick; since this runs after every edit,
                // deleting below 3 characters disables the button again.
                if (length >= 3) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                }
            }
        });

        submitButton.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // 返回按钮: 返回上一页
            closeActivity();
        }

        // The up button finishes through closeActivity, and the item is still passed on to the
        // superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        if (viewId == R.id.submit_btn) {
            // 点击提交按钮
            if (messageEdit.getText().length() < 3) {
                DialogUtil.showAlert(activity, "评论内容不得小于3个字符", "");
                return;
            }
            submitComment();
        }
    }

    /**
     * Runs on every value. null comes after a dismissed error alert, or at once when the request
     * fails without an error body, and keeps the screen open with the text.
     */
    private Observer<String> resultObserver = new Observer<String>() {
        @Override
        public void onChanged(String value) {
            // 关闭等待状态
            LoadingUtil.dismiss();
            if (value == null) {
                return;
            }
            // 设置结果并关闭窗口
            setResult(RESULT_OK);
            finish();
        }
    };

    /**
     * Shows the loading indicator, which only resultObserver hides, then posts topicType, topicId
     * and the message; parentId is added only for a reply, and an empty parentId is treated as
     * none.
     */
    private void submitComment() {
        // 显示等待状态
        LoadingUtil.show(activity, "");

        Map<String, Object> map = new HashMap<>();
        map.put("topicType", topicType);
        map.put("topicId", topicId);
        map.put("message", messageEdit.getText().toString());

        if (parentId != null && parentId.length() > 0) {
            map.put("parentId", parentId);
        }

        // baseUrl comes from BaseActivity.
        viewModel.submitComment(activity, baseUrl + "/api/my/comment/comment-post", map);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            // 返回按键事件
            closeActivity();
            // The back press is handled here without calling super, so closeActivity alone ends
            // the screen; every other key, and the back key's up event, go to the superclass.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 关闭窗口
     */
    private void closeActivity() {
        finish();
    }
}
