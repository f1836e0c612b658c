/*
 * A compat button that styles itself in code. Both constructors end in the two-argument one, which
 * sets the round background drawable, white text, and a 6 dp elevation converted to pixels.
 */
package com.cyrofen.cams.extended;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.cyrofen.cams.R;
import com.cyrofen.cams.util.DensityUtils;

/**
 * 悬浮在列表上方的圆形按钮
 */
public class FloatingDraftButton extends AppCompatButton {

    public FloatingDraftButton(Context context) {
        this(context, null);
    }

    public FloatingDraftButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.shape_floating_draft_button_bg);
        setTextColor(getResources().getColor(R.color.white));
        ViewCompat.setElevation(this, DensityUtils.dp2px(context, 6));
    }
}
