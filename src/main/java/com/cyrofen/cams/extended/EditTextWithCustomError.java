/*
 * Adds nothing to the compat edit text. Only the XML attribute constructor exists, so it is
 * created by inflation.
 */
package com.cyrofen.cams.extended;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * 账号、密码、验证码输入框
 */
public class EditTextWithCustomError extends AppCompatEditText {

    public EditTextWithCustomError(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
