/*
 * Signs a user in with account and password, or starts WeChat authorization, and then either
 * returns the session to the calling activity or opens MainPagerActivity. onCreate reads the
 * intent first, so a caller that is already logged in gets its result without any input. It then
 * builds the views and immediately requests an authorization model through AccountManager. Login
 * needs that model: loginWithServer sends its auth_code and encrypts the password with its secret
 * and modulus. The loggingIn and pendingLogin flags are shared between the button handler and both
 * network callbacks; they stop a second request from starting and let a rejected authorization be
 * refreshed and the login resent automatically.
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
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.VolleyError;
import com.cyrofen.cams.AuthHelper;
import com.cyrofen.cams.MyApplication;
import com.cyrofen.cams.R;
import com.cyrofen.cams.common.RandomState;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.util.AccountManager;
import com.cyrofen.cams.util.CryptoUtil;
import com.cyrofen.cams.util.DialogUtil;
import com.cyrofen.cams.util.LoadingUtil;
import com.cyrofen.cams.util.ResponseCallback;
import com.cyrofen.cams.extended.EditTextWithCustomError;
import com.cyrofen.cams.main.article.ArticleDetailActivity;
import com.cyrofen.cams.main.home.MainPagerActivity;
import com.cyrofen.cams.model.AuthorizeModel;
import com.cyrofen.cams.model.response.ResponseError;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private EditTextWithCustomError accountEdit;
    private EditTextWithCustomError passwordEdit;
    private EditTextWithCustomError errorField = null;
    private ImageButton wxLoginButton;

    private Context context;
    private TextView errorTipsView;
    private Drawable errorIcon;
    private String errorMessage = "";

    private String account;
    private String password;
    /**
     * -1 means the activity was started normally; any other value means a caller expects a result,
     * and the value is echoed back under "QUESID" on success, on back and in navigateIfLoggedIn.
     */
    private int questionId = -1;
    /**
     * True when the intent or a freshly stamped user-info record says a session already exists.
     */
    private boolean loginStatus;
    /**
     * Set while authorization or login is in flight, and validateAndLogin ignores clicks while it
     * is true. It stays true after a successful login because the activity then finishes.
     */
    private boolean loggingIn;
    /**
     * Only set when the server rejects the authorization with code 7001. It tells
     * fetchAuthorization's success callback to resend the login, and loginWithServer clears it.
     */
    private boolean pendingLogin;
    private Button loginButton;
    private Toolbar toolbar;

    private TextView agreementView;
    /**
     * Optional value from the caller, passed back unchanged in the result intent when present.
     */
    private String loginState;

    /**
     * Static handle to the live activity, set in onCreate and cleared in onDestroy.
     */
    public static LoginActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this;
        instance = this;

        // Reading the intent comes first because it may finish immediately. finish() does not end
        // onCreate, so the views are still built and authorization is still requested afterwards.
        readIntent();
        initViews();
        bindListeners();
        fetchAuthorization();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Treats the user as logged in if loginStatus is already set, or if the user info was stamped
     * less than 2000 ms ago. A timestamp set 1500 ms ago passes, while one set 2500 ms ago does
     * not. A waiting caller gets only QUESID back, without the token and secret that readIntent
     * and the login callback include.
     */
    public void navigateIfLoggedIn() {
        if (MyApplication.getInstance().getUserInfo().getTimestamp() + 2000 > System.currentTimeMillis()) {
            loginStatus = true;
        }
        if (loginStatus) {
            if (questionId != -1) {
                Intent intent = new Intent();
                intent.putExtra("QUESID", questionId);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                startActivity(new Intent(context, MainPagerActivity.class));
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static handle only if it still points here, so a newer LoginActivity created
        // before this one is destroyed keeps its reference.
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * When EX_LOGIN_STATUS is true, the form is skipped entirely. A caller with a questionId
     * receives the stored token and secret, and everyone else is sent to MainPagerActivity; in
     * both cases this activity finishes.
     */
    private void readIntent() {
        Intent intent = getIntent();
        questionId = intent.getIntExtra("QUESID", -1);
        loginState = intent.getStringExtra("loginState");
        loginStatus = intent.getBooleanExtra("EX_LOGIN_STATUS", false);
        if (loginStatus) {
            if (questionId != -1) {
                String accessToken = MyApplication.getInstance().getUserInfo().getToken();
                String accessSecret = MyApplication.getInstance().getUserInfo().getSecret();

                // 该请求码需要对Secret二次加密
                if (questionId == 5005) {
                    accessSecret = CryptoUtil.encode(accessSecret, true);
                }

                Intent data = new Intent();
                data.putExtra("QUESID", questionId);
                if (loginState != null){
                    data.putExtra("loginState", loginState);
                }
                data.putExtra("token", accessToken);
                data.putExtra("secret", accessSecret);
                setResult(RESULT_OK, data);

                finish();
            } else {
                startActivity(new Intent(context, MainPagerActivity.class));
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // All four buttons share this listener and are told apart by view id. The Enter key on the
        // password field also ends up here, through performClick on the login button.
        switch (v.getId()) {
            case R.id.login_btn:
                validateAndLogin();
                break;
            case R.id.rp_nav_btn:
                Intent intent = new Intent(context, RecoverPasswordSmsVerifyActivity.class);
                startActivity(intent);
                break;
            case R.id.reg_nav_btn:
                Intent regIntent = new Intent(context, MobileRegisterActivity.class);
                startActivity(regIntent);
                break;
            case R.id.wx_login_btn:
                sendWeChatAuth();
                break;
        }
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        TextView title = findViewById(R.id.toolbar_title);
        title.setText(String.format("登陆%s", getString(R.string.app_name)));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        errorIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_error, null);
        errorIcon.setBounds(new Rect(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight()));

        errorTipsView = findViewById(R.id.error_tips_tv);
        accountEdit = findViewById(R.id.account_et);
        passwordEdit = findViewById(R.id.password_et);
        passwordEdit.setOnKeyListener(enterKeyListener);
        passwordEdit.setImeOptions(EditorInfo.IME_ACTION_GO);

        loginButton = findViewById(R.id.login_btn);
        wxLoginButton = findViewById(R.id.wx_login_btn);

        // Prefills the account field with the stored user name.
        accountEdit.setText(MyApplication.getInstance().getUserInfo().getUserName());

        agreementView = findViewById(R.id.agr_tv);
        String content = agreementView.getText().toString();
        SpannableString ss = new SpannableString(content);
        String userAgreementId = "865adeda-e4b0-40c0-8fec-dc34f968dc1b";
        String privacyPolicyId = "0b8656f6-a8d8-4878-8c0f-6679660462f3";
        // The spans use fixed character offsets into the layout text (15 to 20 and 22 to 31), so
        // they must be moved if that text changes, and setSpan throws if the text is shorter than
        // 32 characters. LinkMovementMethod below is what lets the spans receive taps.
        ss.setSpan(new ArticleLinkSpan(userAgreementId), 15, 21, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ArticleLinkSpan(privacyPolicyId), 22, 32, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        agreementView.setText(ss);
        agreementView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void bindListeners() {
        loginButton.setOnClickListener(this);

        Button rpButton = findViewById(R.id.rp_nav_btn);
        Button regButton = findViewById(R.id.reg_nav_btn);
        rpButton.setOnClickListener(this);
        regButton.setOnClickListener(this);
        wxLoginButton.setOnClickListener(this);

        ToggleButton toggleButton = findViewById(R.id.togglePwd_btn);
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean show) {
                // Saves the cursor before swapping the transformation method and restores it
                // afterwards, because changing the method would otherwise lose the cursor
                // position.
                int startIndex = passwordEdit.getSelectionStart();
                if (show) {
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                passwordEdit.setSelection(startIndex);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow just finishes, leaving the default canceled result without QUESID,
        // unlike the back key in onKeyDown.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Requires the WeChat app to be installed; otherwise only a toast is shown. The state joins a
     * random part and questionId with "|", so the questionId travels with the authorization
     * request.
     */
    private void sendWeChatAuth() {
        IWXAPI wxapi = MyApplication.getInstance().getWxApi();
        if (wxapi == null || !wxapi.isWXAppInstalled()) {
            Toast.makeText(LoginActivity.this, "用户未安装微信", Toast.LENGTH_SHORT).show();
            return;
        }

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state =  RandomState.generate() + "|" + questionId;
        wxapi.sendReq(req);
    }

    View.OnKeyListener enterKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            // Reacts only to key-up, so one press of Enter gives one click, and returning true
            // consumes the event. performClick goes through onClick, so the loggingIn guard still
            // applies.
            if ( (keyCode == KeyEvent.KEYCODE_ENTER) && (keyEvent.getAction() == KeyEvent.ACTION_UP)) {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                }
                loginButton.performClick();
                return true;
            }
            return false;
        }
    };

    /**
     * Returns at once while loggingIn is set, and that includes the initial authorization request.
     * The password is checked before the account, so when both fail, the account message
     * overwrites the password message and is the one shown.
     */
    private void validateAndLogin() {
        if (loggingIn) return;

        account = accountEdit.getText().toString();
        password = passwordEdit.getText().toString();
        boolean hasError = false;

        if (TextUtils.isEmpty(password) || !isValidPassword(password)) {
            errorField = passwordEdit;
            hasError = true;
            errorMessage = "密码输入错误";
        }

        if (TextUtils.isEmpty(account) || !isValidAccount(account)) {
            errorField = accountEdit;
            hasError = true;
            errorMessage = "账号输入错误";
        }

        if (hasError) {
            errorTipsView.setText(errorMessage);
        } else {
            errorMessage = "";
            errorTipsView.setText(errorMessage);
            loginWithServer();
        }
    }

    /**
     * This check and isValidPassword both accept six or more characters: "abcde" fails and
     * "abcdef" passes. No other format check is made.
     */
    private boolean isValidAccount(String account) {
        return account.length() > 5;
    }

    private boolean isValidPassword(String password) {
        return password.length() > 5;
    }

    /**
     * Sets loggingIn during the request, so the login button does nothing until an authorization
     * model is saved. On success the model is stored through AuthHelper, where loginWithServer
     * reads it back, and any login deferred by a 7001 rejection is resent. On error the flag is
     * cleared and the server message, if any, is shown in an alert, with no retry.
     */
    private void fetchAuthorization() {
        loggingIn = true;
        AccountManager.getInstance().requestAuthorize(context, new AccountManager.AuthorizeCallback() {
            @Override
            public void onSuccess(AuthorizeModel authorizeModel) {
                loggingIn = false;
                AuthHelper.saveAuthorizeModel(authorizeModel);
                if (pendingLogin) {
                    loginWithServer();
                }
            }

            @Override
            public void onError(VolleyError error, ResponseError errorBody) {
                loggingIn = false;
                if (errorBody != null) {
                    DialogUtil.showAlert(
                            context,
                            errorBody.getMsg(),
                            "温馨提示"
                    );
                }
            }
        });
    }

    /**
     * Reads the authorization model that fetchAuthorization saved, so it depends on that request
     * having succeeded first.
     */
    public void loginWithServer() {
        LoadingUtil.show(context, "");
        loggingIn = true;
        pendingLogin = false;
        final AuthorizeModel authorizeModel = AuthHelper.getAuthorizeModel();
        String url = MyApplication.getInstance().getServerConfig().getServer() + "/api/account/login/";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("auth_code", authorizeModel.auth_code);
        params.put("account", account);
        // The plaintext is the password, "|", then the authorization secret, encrypted with the
        // model's modulus. For example, password "abc123" with secret "k" encrypts "abc123|k".
        params.put("password", CryptoUtil.encrypt(password + "|" + authorizeModel.secret, authorizeModel.modulus));
        ApiClient.request(context, url, "LoginActivity_Authorize", params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                LoadingUtil.dismiss();
                Log.i("LoginActivity", "login response received");
                LoadingUtil.dismiss();
                Log.i("LoginActivity", "login response received");
                String token = "";

                // If data.token is missing, the exception is only printed and the initial token
                // value is passed on unchanged.
                try {
                    JSONObject payload = data.getJSONObject("data");
                    token = payload.getString("token");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The token and authorization secret go to AccountManager, which reports the
                // outcome through onResult. The stored user info is read back only after that.
                AccountManager.getInstance().loginWithToken(context, token, authorizeModel.secret, new AccountManager.LoginCallback() {
                    @Override
                    public void onResult(boolean success) {
                        // On success, a caller with a questionId gets QUESID, the optional
                        // loginState, the token and the secret as RESULT_OK; otherwise
                        // MainPagerActivity opens. Either way finish() runs and loggingIn stays
                        // set. On failure only the flag is cleared, so the user can try again.
                        if (success) {
                            if (questionId != -1) {
                                String accessToken = MyApplication.getInstance().getUserInfo().getToken();
                                String accessSecret = MyApplication.getInstance().getUserInfo().getSecret();

                                // 该请求码需要对Secret二次加密
                                if (questionId == 5005) {
                                    accessSecret = CryptoUtil.encode(accessSecret, true);
                                }

                                Intent data = new Intent();
                                data.putExtra("QUESID", questionId);
                                if (loginState != null){
                                    data.putExtra("loginState", loginState);
                                }
                                data.putExtra("token", accessToken);
                                data.putExtra("secret", accessSecret);
                                setResult(RESULT_OK, data);
                            } else {
                                startActivity(new Intent(context, MainPagerActivity.class));
                            }
                            finish();
                        } else {
                            loggingIn = false;
                        }
                    }
                });

            }

            @Override
            public void onError(VolleyError error, ResponseError errorBody) {
                // Code 7001 refreshes the authorization and retries through pendingLogin with no
                // user action. Other server errors show their message under the form, and errors
                // without a body only clear the loading state.
                loggingIn = false;
                LoadingUtil.dismiss();
                if (errorBody != null) {
                    if (errorBody.getCode() == 7001) {
                        pendingLogin = true;
                        fetchAuthorization();
                    } else {
                        errorTipsView.setText(errorBody.getMsg());
                    }
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends RESULT_CANCELED with QUESID when a caller is waiting, so the caller can tell
        // which request was abandoned, and then finishes.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (questionId != -1) {
                Intent intent = new Intent();
                intent.putExtra("QUESID", questionId);
                setResult(RESULT_CANCELED, intent);
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Clickable part of the agreement text that opens ArticleDetailActivity for one article id,
     * drawn in a fixed link color without an underline.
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
            startActivity(intent);
        }


    }
}
