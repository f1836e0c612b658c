/*
 * Runs the second step of password recovery by SMS: the user confirms an account id, asks the
 * server to text a captcha, then submits that captcha for checking. sendSmsCaptcha starts a
 * 60-second resend countdown on the main handler and stores the phone number the server returns.
 * verifyCaptcha sends that stored number with the encrypted captcha. On success it opens
 * RecoverPasswordSetPasswordActivity and closes itself. Text watchers on the two inputs and the
 * countdown runnable all share accountValid, captchaSent and countdownSeconds to decide when the
 * captcha and submit buttons are enabled.
 */
package com.cyrofen.cams.main.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.cyrofen.cams.MyApplication;
import com.cyrofen.cams.R;
import com.cyrofen.cams.model.response.ResponseError;
import com.cyrofen.cams.model.response.account.SendSmsCaptchaModel;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.util.CryptoUtil;
import com.cyrofen.cams.util.DialogUtil;
import com.cyrofen.cams.util.JsonUtil;
import com.cyrofen.cams.util.LoadingUtil;
import com.cyrofen.cams.util.ResponseCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过手机号找回密码 - 验证短信验证码
 */
public class RecoverPasswordSmsVerifyActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Used both as the Log tag and as the prefix of each ApiClient request tag, so the two
     * requests stay distinguishable.
     */
    private String logTag = "RecoverPasswordSmsVerifyActivity";

    private Context context;

    private EditText accountEditText, captchaEditText;
    private Button backButton, sendButton, getCaptchaButton, submitButton;
    private TextView errorTipsView;

    /**
     * accountValid holds when the account text has at least 6 characters. captchaSent becomes true
     * only after a successful send response.
     */
    private boolean accountValid, captchaSent;
    /**
     * Both are refreshed by the text watchers. loginId is read again, trimmed, when a captcha is
     * requested.
     */
    private String loginId, captcha;

    /**
     * 发送短信验证码后获取到的手机号
     */
    private String phoneNumber;

    /**
     * Resend delay in seconds. countdownSeconds equals this value whenever no countdown is
     * running.
     */
    private final int resendInterval = 60;
    /**
     * The account watcher checks this against resendInterval, so typing never re-enables the
     * captcha button while a countdown is counting down.
     */
    private int countdownSeconds = resendInterval;
    /**
     * Created while the activity is constructed, so the countdown runnable posted to it runs on
     * that thread and can touch views.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover_password_sms_verify);

        this.context = this;

        this.initViews();

        this.bindListeners();
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(null);
        toolbar.setSubtitle(null);
        setSupportActionBar(toolbar);

        ViewGroup actionBarContent = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_common_actionbar, null);
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        layoutParams.setMargins(0, 0, 0, 0);
        actionBarContent.setLayoutParams(layoutParams);
        toolbar.addView(actionBarContent);

        final TextView titleTextView = findViewById(R.id.title_tv);
        titleTextView.setText("取回密码");

        this.backButton = findViewById(R.id.back_btn);

        this.sendButton = findViewById(R.id.send_btn);
        this.sendButton.setVisibility(View.INVISIBLE);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.getCaptchaButton = findViewById(R.id.get_captcha_btn);
        this.submitButton = findViewById(R.id.submit_btn);

        this.accountEditText = findViewById(R.id.account_et);
        this.captchaEditText = findViewById(R.id.captcha_et);
        this.errorTipsView = findViewById(R.id.error_tips_tv);

        // A non-empty stored phone number takes precedence over the user name as the prefilled
        // account.
        String phoneNumber = MyApplication.getInstance().getUserInfo().getPhoneNumber();
        String userName = MyApplication.getInstance().getUserInfo().getUserName();
        if (phoneNumber != null && phoneNumber.length() > 0) {
            userName = phoneNumber;
        }
        if (userName != null && userName.length() > 0) {
            this.getCaptchaButton.setEnabled(true);

            this.accountEditText.setText(userName);
            // This is set by hand because the text watchers are attached only later in
            // bindListeners, so this setText does not run afterTextChanged.
            this.accountValid = userName.length() >= 6;
            this.captchaEditText.setFocusable(true);
            this.captchaEditText.setFocusableInTouchMode(true);
            this.captchaEditText.requestFocus();
            this.captchaEditText.requestFocusFromTouch();
        }

        // One-shot timer that toggles the soft keyboard one second after setup. It cancels itself
        // after the single run.
        final Timer keyboardTimer = new Timer();
        keyboardTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                keyboardTimer.cancel();
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending countdown tick so the runnable cannot update the button after the
        // activity is gone.
        handler.removeCallbacks(countdownRunnable);
    }

    private void bindListeners() {
        this.backButton.setOnClickListener(this);

        this.getCaptchaButton.setOnClickListener(this);
        this.submitButton.setOnClickListener(this);

        this.accountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-evaluated on every edit. Fewer than 6 characters always disables the captcha
                // button, while 6 or more enables it only when no countdown is active.
                loginId = s.toString();
                if (loginId.length() >= 6) {
                    accountValid = true;

                    if (countdownSeconds == resendInterval) {
                        getCaptchaButton.setEnabled(true);
                    }
                } else {
                    accountValid = false;

                    getCaptchaButton.setEnabled(false);
                }
            }
        });

        this.captchaEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                captcha = s.toString();
                // Submit needs at least 5 captcha characters and a successful send. The check runs
                // only when this field's text changes.
                if (captcha.length() >= 5 && captchaSent) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                }
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow closes the screen, just as back_btn does in onClick.
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.get_captcha_btn:
                sendSmsCaptcha();
                break;
            case R.id.submit_btn:
                verifyCaptcha();
                break;
            case R.id.back_btn:
                finish();
                break;
            default:
                break;
        }
    }


    /**
     * Ticks once a second. Starting from 60, it shows 60, 59 … down to 2 and reposts itself each
     * time. On the tick that shows 1, the count drops to 0, is reset to 60, and the button text is
     * replaced with the resend label. The button is re-enabled only if the account is still valid.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            getCaptchaButton.setText(countdownSeconds + "秒后可重发 ");
            getCaptchaButton.setEnabled(false);

            countdownSeconds--;
            if (countdownSeconds > 0) {
                handler.postDelayed(this, 1000);
            } else {
                countdownSeconds = resendInterval;
                if (accountValid) {
                    getCaptchaButton.setText("重新发送");
                    getCaptchaButton.setEnabled(true);
                }
            }
        }
    };


    /**
     * 发送短信验证码
     */
    public void sendSmsCaptcha() {
        // Removing first keeps only one tick chain alive, so repeated sends cannot make the
        // countdown run at double speed. The first tick, and the button disabling, comes one
        // second later.
        handler.removeCallbacks(countdownRunnable);
        handler.postDelayed(countdownRunnable, 1000);

        errorTipsView.setVisibility(View.INVISIBLE);

        CryptoUtil.randomString(false, 16);
        MyApplication.getInstance().getUserInfo().getSecret();
        loginId = accountEditText.getText().toString().trim();

        errorTipsView.setText("手机验证码发送中…");
        errorTipsView.setVisibility(View.VISIBLE);

        String url = MyApplication.getInstance().getServerConfig().getServer() + "/api/account/send-sms-captcha";
        Map<String, Object> params = new HashMap<>();
        params.put("loginId", loginId);
        params.put("module", 3);

        // The response's data object is parsed into SendSmsCaptchaModel, and its message is shown
        // in green.
        ApiClient.request(this.context, url, this.logTag + "_send-sms-captcha", params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LoadingUtil.dismiss();

                Log.i(logTag, response.toString());

                try {
                    SendSmsCaptchaModel model = JsonUtil.fromJson(response.getString("data"), SendSmsCaptchaModel.class);
                    // Kept for verifyCaptcha and the next screen, which use this server-returned
                    // number rather than the typed account.
                    phoneNumber = model.getPhoneNumber();

                    errorTipsView.setText(model.getMessage());

                    captchaSent = true;

                    errorTipsView.setText(model.getMessage());
                    errorTipsView.setVisibility(View.VISIBLE);
                    errorTipsView.setTextColor(context.getResources().getColor(R.color.text_green));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error, ResponseError responseError) {
                LoadingUtil.dismiss();

                // Only a server-described error is shown, in orange. Without a ResponseError the
                // tips view keeps the sending message.
                if (responseError != null) {
                    errorTipsView.setText(responseError.getMsg());
                    errorTipsView.setVisibility(View.VISIBLE);
                    errorTipsView.setTextColor(context.getResources().getColor(R.color.text_orange));
                }
            }
        });
    }


    /**
     * 验证短信验证码
     */
    public void verifyCaptcha() {
        // A new 16-character random iv is generated for every check and sent alongside the
        // encrypted value.
        String iv = CryptoUtil.randomString(false, 16);
        MyApplication.getInstance().getUserInfo();

        // keyMaterial is the captcha text followed by the iv. Both are passed with the captcha to
        // CryptoUtil.encrypt to form enCaptcha.
        String keyMaterial = captcha + iv;
        String url = MyApplication.getInstance().getServerConfig().getServer() + "/api/account/sms-captcha-check";
        Map<String, Object> params = new HashMap<>();
        params.put("phoneNumber", phoneNumber);
        params.put("enCaptcha", CryptoUtil.encrypt(captcha, keyMaterial, iv));
        params.put("iv", iv);

        ApiClient.request(this.context, url, this.logTag + "_sms-captcha-check", params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LoadingUtil.dismiss();
                Log.i(logTag, response.toString());

                // The phone number and plain captcha are handed to the set-password screen.
                // finish() removes this screen from the back stack.
                Intent intent = new Intent(context, RecoverPasswordSetPasswordActivity.class);
                intent.putExtra("phoneNumber", phoneNumber);
                intent.putExtra("captcha", captcha);
                startActivity(intent);
                finish();
            }

            @Override
            public void onError(VolleyError error, ResponseError responseError) {
                // A server error is shown both in an alert and in the tips line. The typed captcha
                // is kept so the user can correct it and submit again.
                LoadingUtil.dismiss();
                if (responseError != null) {
                    DialogUtil.showAlert(context, responseError.getMsg(), "温馨提示");

                    errorTipsView.setText(responseError.getMsg());
                    errorTipsView.setTextColor(context.getResources().getColor(R.color.text_orange));
                }
            }
        });
    }
}
