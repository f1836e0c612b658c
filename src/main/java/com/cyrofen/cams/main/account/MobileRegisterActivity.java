/*
 * First step of phone registration: collects a phone number and password and checks them locally
 * as they are typed and again on submit. It then asks the server whether the number can be
 * registered before moving on to MobileVerifyActivity. Two TextWatchers keep phoneValid and
 * passwordValid current and enable the next button only when both are true. The submitting flag
 * blocks a second server check while one is in flight. The open id and source received in the
 * intent are not used here but are forwarded unchanged to the verification step.
 */
package com.cyrofen.cams.main.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.cyrofen.cams.AuthHelper;
import com.cyrofen.cams.MyApplication;
import com.cyrofen.cams.R;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.util.LoadingUtil;
import com.cyrofen.cams.util.ResponseCallback;
import com.cyrofen.cams.extended.EditTextWithCustomError;
import com.cyrofen.cams.main.article.ArticleDetailActivity;
import com.cyrofen.cams.model.response.ResponseError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MobileRegisterActivity extends AppCompatActivity {
    private final String tag = "MobileRegisterActivity";

    private EditTextWithCustomError accountEdit;
    private EditTextWithCustomError passwordEdit;

    private Context context;
    private TextView errorTipsView;
    private Drawable errorIcon;
    private String errorMessage = "";

    /**
     * Updated only by the text watchers; the next button is enabled exactly when both are true.
     */
    private boolean phoneValid;
    private boolean passwordValid;
    /**
     * True between sending the phone check and receiving its response; validateAndSubmit returns
     * at once while it is set.
     */
    private boolean submitting;
    private String password;
    private String phoneNumber;
    private Button nextButton;

    /**
     * Both come from the starting intent and are null when it has no such extras, because
     * getStringExtra returns null for missing keys. They are only forwarded.
     */
    private String openId;
    private String openFrom;

    private TextView agreementView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_register);
        context = this;

        Intent intent = getIntent();
        openId = intent.getStringExtra("ex_open_id");
        openFrom = intent.getStringExtra("ex_open_from");

        initViews();
        bindListeners();
    }

    private void initViews() {
        errorIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_error, null);
        errorIcon.setBounds(new Rect(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight()));

        accountEdit = findViewById(R.id.account_et);
        passwordEdit = findViewById(R.id.password_et);
        errorTipsView = findViewById(R.id.error_tips_tv);
        nextButton = findViewById(R.id.next_btn);
        passwordEdit.setOnKeyListener(enterKeyListener);
        passwordEdit.setImeOptions(EditorInfo.IME_ACTION_GO);

        agreementView = findViewById(R.id.agr_tv);
        String content = agreementView.getText().toString();
        SpannableString ss = new SpannableString(content);
        String privacyPolicyId = "0b8656f6-a8d8-4878-8c0f-6679660462f3";
        // The single span covers fixed offsets 11 to 16 of the layout text, so it must move if
        // that text changes, and setSpan throws if the text has fewer than 17 characters.
        ss.setSpan(new ArticleLinkSpan(privacyPolicyId), 11, 17, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        agreementView.setText(ss);
        agreementView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void bindListeners() {
        LinearLayout headerLayout = findViewById(R.id.header_Layout);
        ImageButton backButton = findViewById(R.id.header_back_ib);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        /*--------输入判断----------*/

        accountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the message left by the last submit or server reply.
                errorTipsView.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputes phone validity on every change and re-evaluates the button. The
                // password watcher below does the same from its side, so the button reflects both
                // fields whichever one was edited last.
                phoneNumber = s.toString();
                if(isValidPhone(phoneNumber)){
                    phoneValid = true;
                }else{
                    phoneValid = false;
                }
                if(phoneValid && passwordValid){
                    nextButton.setEnabled(true);
                }else{
                    nextButton.setEnabled(false);
                }
            }
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                errorTipsView.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {
                password = s.toString();
                if (isValidPassword(password)) {
                    passwordValid = true;
                } else {
                    passwordValid = false;
                }
                if (passwordValid && phoneValid) {
                    nextButton.setEnabled(true);
                } else {
                    nextButton.setEnabled(false);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndSubmit();
            }
        });
    }

    /**
     * Checks both fields again before the server call. The phone is checked second, so when both
     * fail, its message overwrites the password message.
     */
    private void validateAndSubmit() {
        if (submitting) return;

        phoneNumber = accountEdit.getText().toString();
        password = passwordEdit.getText().toString();
        boolean hasError = false;
        if (!isValidPassword(password)) {
            hasError = true;
            errorMessage = "密码输入错误";
        }

        if (TextUtils.isEmpty(phoneNumber) || !isValidPhone(phoneNumber)) {
            hasError = true;
            errorMessage = "手机号输入错误";
        }

        if (hasError) {
            errorTipsView.setText(errorMessage);
        } else {
            errorTipsView.setText("");
            checkPhoneRegistered();
        }
    }

    /**
     * Both rules come from AuthHelper, so registration uses its format checks rather than the
     * length-only checks in LoginActivity.
     */
    private boolean isValidPhone(String phoneNumber) {
        return AuthHelper.isValidPhone(phoneNumber);
    }

    private boolean isValidPassword(String password) {
        return AuthHelper.isValidPassword(password);
    }

    View.OnKeyListener enterKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Enter on key-up hides the keyboard and clicks the next button, consuming the event.
            if ( (keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                }
                nextButton.performClick();
                return true;
            }
            return false;
        }
    };

    /**
     * Sends only the phone number. A success reply moves on, handing the phone, password, open id
     * and source to MobileVerifyActivity; this activity stays open, so back returns to the form.
     * Any error clears submitting and shows the server message when there is one.
     */
    private void checkPhoneRegistered() {
        LoadingUtil.show(context, "");
        submitting = true;
        String url = MyApplication.getInstance().getServerConfig().getServer() + "/api/account/phone-register-check";
        Map<String, Object> params = new HashMap<>();
        params.put("phoneNumber", phoneNumber);

        ApiClient.request(context, url, "MobileRegisterActivity_phone-register-check", params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                submitting = false;
                LoadingUtil.dismiss();
                Log.i(tag, data.toString());
                Intent intent = new Intent(context, MobileVerifyActivity.class);
                intent.putExtra("phoneNumber", phoneNumber);
                intent.putExtra("password", password);
                intent.putExtra("ex_open_id", openId);
                intent.putExtra("ex_open_from", openFrom);
                startActivity(intent);
            }

            @Override
            public void onError(VolleyError error, ResponseError errorBody) {
                submitting = false;
                LoadingUtil.dismiss();
                if (errorBody != null) {
                    errorTipsView.setText(errorBody.getMsg());
                }
            }
        });
    }

    /**
     * Uses the same link styling as in LoginActivity, but opens the article with footerHide "1"
     * and menuEnable "0", both passed as strings.
     */
    private class ArticleLinkSpan extends ClickableSpan {

        public int index = 0;

        private final String articleId;

        ArticleLinkSpan(String articleId) {
            this.articleId = articleId;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            //去掉下划线,并设置文字颜色
            ds.setColor(Color.parseColor("#5c87b2"));
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(final View widget) {
            Intent intent = new Intent(context, ArticleDetailActivity.class);
            intent.putExtra("articleId", articleId);
            intent.putExtra("footerHide", "1");
            intent.putExtra("menuEnable", "0");
            startActivity(intent);
        }
    }
}
