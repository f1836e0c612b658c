/*
 * Verifies a phone number with an SMS code and then creates the account. onCreate reads the phone
 * number, password and an optional open id/from pair from the intent, binds the views and sends a
 * code at once. Each send starts a one-second countdown on a static Handler, and the countdown
 * re-enables the resend button when it reaches zero. Submit, by button or Enter, is enabled only
 * once the code has 5 or more characters and is guarded by the submitting flag. createAccount
 * encrypts the code and the password with a key built from the code plus a random IV, then logs in
 * with the returned token before opening the main pager.
 */
package com.cyrofen.cams.main.account;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.cyrofen.cams.Logger;
import com.cyrofen.cams.MyApplication;
import com.cyrofen.cams.R;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.util.AccountManager;
import com.cyrofen.cams.util.CryptoUtil;
import com.cyrofen.cams.util.DialogUtil;
import com.cyrofen.cams.util.JsonUtil;
import com.cyrofen.cams.util.LoadingUtil;
import com.cyrofen.cams.util.ResponseCallback;
import com.cyrofen.cams.extended.EditTextWithCustomError;
import com.cyrofen.cams.main.home.MainPagerActivity;
import com.cyrofen.cams.model.response.ResponseError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileVerifyActivity extends AppCompatActivity {

    /**
     * Both values come from the launching intent; the password leaves this class only in encrypted
     * form inside createAccount.
     */
    private String phoneNumber;
    private String password;

    private Context context;

    /**
     * Kept equal to captchaEdit's text by the TextWatcher; it is sent and also forms the start of
     * the encryption key, so createAccount relies on it having been typed first.
     */
    private String captcha;

    private Button getCaptchaButton;
    private Button submitButton;
    private EditTextWithCustomError captchaEdit;
    private LinearLayout tipsLayout;
    private TextView tipsText;

    /**
     * Optional pair; when openId is non-null both are forwarded to account creation, even if
     * openFrom is null.
     */
    private String openId;
    private String openFrom;

    private final String tag = "MobileVerifyActivity";

    /**
     * Static, so the count persists across instances of this activity; the resend click resets it
     * to 60, but the send in onCreate starts from whatever value it holds.
     */
    private static int captchaCountdown = 60;
    private static Handler handler = new Handler();
    /**
     * One tick per second, chained by re-posting itself; sendCaptcha starts the chain and
     * onDestroy stops it.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Shows the value before decrementing, so the first tick displays 60.
            getCaptchaButton.setText(captchaCountdown + "秒后可重发 ");
            captchaCountdown--;

            // On the tick that shows 1 the count drops to 0, so this else branch resets it to 60
            // and at once replaces that text; the button becomes usable about 60 seconds after the
            // first post.
            if (captchaCountdown > 0) {
                handler.postDelayed(this, 1000);
            }else {
                captchaCountdown = 60;
                getCaptchaButton.setText("重新发送");
                getCaptchaButton.setEnabled(true);
            }
        }
    };

    /**
     * Set in trySubmit and cleared in both createAccount callbacks, so at most one account request
     * is in flight.
     */
    private boolean submitting;
    View.OnKeyListener enterKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            if (keyCode != KeyEvent.KEYCODE_ENTER || keyEvent.getAction() != KeyEvent.ACTION_UP) {
                // 不关注不是enter键up的事件
                return false;
            }

            //隐藏键盘

            InputMethodManager inputMethodManager = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
            }

            // 验证码未填完整时提交按钮不可用，回车也不提交
            if (submitButton.isEnabled()) {
                submitButton.performClick();
            }
            // Consumes the Enter key-up even when submit is disabled; key-down events still fall
            // through to default handling.
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_verify);

        context = this;

        // Assumes the intent carries extras; without them args is null and this throws.
        Bundle args = getIntent().getExtras();
        phoneNumber = args.getString("phoneNumber");
        password = args.getString("password");
        openId = args.getString("ex_open_id");
        openFrom = args.getString("ex_open_from");

        bindViews();
        setListeners();

        // The first code is sent as soon as the screen opens, which also starts the countdown.
        sendCaptcha();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The Handler is static and outlives this activity, so a pending tick must be removed here
        // or it would keep touching this activity's button.
        handler.removeCallbacks(countdownRunnable);
    }

    private void bindViews() {
        captchaEdit = findViewById(R.id.captcha_et);
        tipsLayout = findViewById(R.id.tips_layout);
        tipsText = findViewById(R.id.tips_tv);

        getCaptchaButton = findViewById(R.id.get_captcha_btn);
        submitButton = findViewById(R.id.submit_btn);

        captchaEdit.setOnKeyListener(enterKeyListener);
        captchaEdit.setImeOptions(EditorInfo.IME_ACTION_GO);
    }

    private void setListeners(){
        getCaptchaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the count so every resend gets a full 60-second window, and disables the
                // button until the countdown re-enables it.
                captchaCountdown = 60;
                getCaptchaButton.setEnabled(false);
                sendCaptcha();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trySubmit();
            }
        });

        captchaEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                captcha = editable.toString();

                // Example: "1234" keeps submit disabled and "12345" enables it; longer input is
                // also accepted.
                if (captcha.length() >= 5){
                    submitButton.setEnabled(true);
                }else {
                    submitButton.setEnabled(false);
                }
            }
        });

        ImageButton backButton = findViewById(R.id.header_back_ib);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }


    /**
     * Target type for JsonUtil when parsing the response's "data" string; only message is read.
     */
    public class SendResult {
        private String message;

        public String getMessage() {
            return message;
        }
    }
    public void sendCaptcha (){
        // Removing before posting keeps a single countdown chain; two chains would each decrement
        // the shared count, so it would fall by 2 per second.
        handler.removeCallbacks(countdownRunnable);
        handler.postDelayed(countdownRunnable,1000);

        tipsText.setText("正发送验证码至 "+phoneNumber+" …");
        tipsText.setVisibility(View.VISIBLE);
        tipsText.setTextColor(context.getResources().getColor(R.color.textPrimary));

        CryptoUtil.randomString(false,16);
        MyApplication.getInstance().getSecretConfig().getSecret();

        String url = MyApplication.getInstance().getServerConfig().getServer() + "/api/account/send-sms-captcha";
        Map<String,Object> param = new HashMap<>();

        param.put("loginId", phoneNumber);
        param.put("module", 1);

        ApiClient.request(context,url,"MobileVerifyActivity_send-sms-captcha",param, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                LoadingUtil.dismiss();
                Log.i(tag,jsonObject.toString());
                try {
                    // If "data" is missing, the JSONException is only printed and the tip keeps
                    // the "sending" text.
                    SendResult sendResult = JsonUtil.fromJson(jsonObject.getString("data"), SendResult.class);

                    tipsText.setText(sendResult.getMessage());
                    tipsText.setText(sendResult.getMessage());
                    tipsText.setVisibility(View.VISIBLE);
                    tipsText.setTextColor(context.getResources().getColor(R.color.text_green));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError volleyError, ResponseError responseError) {
                LoadingUtil.dismiss();
                // Without a ResponseError the tip is left unchanged; in either case the countdown
                // keeps running.
                if (responseError != null){
                    tipsText.setText(responseError.getMsg());
                    tipsText.setVisibility(View.VISIBLE);
                    tipsText.setTextColor(context.getResources().getColor(R.color.text_orange));
                }
            }
        });
    }

    private void trySubmit (){
        // Drops repeated taps while a request is pending.
        if (submitting){
            return;
        }

        submitting = true;

        createAccount();
    }

    private void createAccount () {
        // The loading indicator is dismissed in both callbacks below.
        LoadingUtil.show(context,"");

        // The 16-character IV is sent in plain as "iv"; with a 5-character code the key is 21
        // characters long.
        String iv = CryptoUtil.randomString(false,16);
        // 验证码拼接 iv 作为加密密钥
        String key = captcha + iv;
        // Generated locally, appended to the password after "|" (password "abc" becomes "abc|" +
        // secret), and later handed to loginWithToken.
        String secret = CryptoUtil.generateSecret();

        String appName = getString(R.string.app_name);
        String url = MyApplication.getInstance().getServerConfig().getServer() + "/api/account/create-mobile-account/";

        Map<String,Object> param = new HashMap<>();
        param.put("gid",MyApplication.getInstance().getServerConfig().getGid());
        param.put("phoneNumber",phoneNumber);
        param.put("enCaptcha",CryptoUtil.encrypt(captcha,key,iv));
        param.put("enPassword",CryptoUtil.encrypt(password + "|" + secret,key,iv));
        param.put("iv",iv);
        if (openId != null){
            param.put("ex_open_id", openId);
            param.put("ex_open_from", openFrom);
        }

        ApiClient.request(context,url,"MobileVerifyActivity_create-mobile-account",param, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // Cleared before the response is parsed, so a malformed reply still allows another
                // submit.
                submitting = false;

                LoadingUtil.dismiss();
                Logger.debug(tag, "create-mobile-account succeeded");
                try {
                    JSONObject data = jsonObject.getJSONObject("data");

                    String token = data.getString("token");

                    // The login uses the server token plus the locally generated secret; only on
                    // success does the alert appear, and its button opens MainPagerActivity and
                    // finishes this screen. On failure nothing more is shown.
                    AccountManager.getInstance().loginWithToken(context, token, secret, new AccountManager.LoginCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success){
                                // 登录成功
                                DialogUtil.showAlert(context, "账号注册成功，欢迎访问" + appName, "温馨提示", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent intent = new Intent(context, MainPagerActivity.class);
                                        startActivity(intent);
                                        finish();

                                    }
                                });
                            }
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError volleyError, ResponseError responseError) {
                submitting = false;

                LoadingUtil.dismiss();
                if (responseError != null){
                    // This error code sends the user back to LoginActivity with QUESID -1 and
                    // closes this screen; the alert is shown just before finish.
                    if ( responseError.getCode() == 7002) {
                        DialogUtil.showAlert(context, "授权超时，请重新授权", "温馨提示");
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.putExtra("QUESID", -1);
                        startActivity(intent);
                        finish();
                        return;
                    }

                    // Any other error shows the server message; without a ResponseError only the
                    // loading indicator is dismissed.
                    DialogUtil.showAlert(context,responseError.getMsg(),"温馨提示");
                }
            }
        });
    }

}
