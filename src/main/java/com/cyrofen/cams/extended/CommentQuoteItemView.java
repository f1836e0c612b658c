/*
 * A vertical LinearLayout that inflates its own layout and exposes its title, content and number
 * text views. It offers setters for their text and getters for callers that need the views
 * themselves.
 */
package com.cyrofen.cams.extended;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrofen.cams.R;

/**
 * description： 类似"引用消息"的样式
 */
public class CommentQuoteItemView extends LinearLayout {
    private TextView titleView;
    private TextView contentView;
    private final TextView numView;

    public CommentQuoteItemView(Context context) {
        this(context, null);
    }

    public CommentQuoteItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommentQuoteItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);

        // Inflating with this as the root attaches the layout's views directly to this view, which
        // lets the findViewById calls below find them.
        LayoutInflater
                .from(context)
                .inflate(R.layout.layout_comment_quote_item, this);

        titleView = findViewById(R.id.tv_title);
        numView = findViewById(R.id.num_tv);
        contentView = findViewById(R.id.tv_content);
    }

    /**
     * Returns the view itself so callers can style it, not just set its text.
     */
    public TextView getTitle() {
        return titleView;
    }

    public TextView getContent() {
        return contentView;
    }

    public void setTitle(CharSequence sequence) {
        titleView.setText(sequence);
    }

    public void setContent(CharSequence sequence) {
        contentView.setText(sequence);
    }

    public TextView getNum() {
        return numView;
    }

    public void setNum(CharSequence num) {
        numView.setText(num);
    }
}
