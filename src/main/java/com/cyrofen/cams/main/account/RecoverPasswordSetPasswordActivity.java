/*
 * Sets a new password at the end of phone recovery. onCreate takes the verified captcha and phone
 * number from the intent, and setupToolbar inflates a custom bar that supplies the title, back and
 * send buttons. The TextWatcher keeps password current and enables submit only while
 * AuthHelper.isValidPassword accepts it. resetPassword encrypts the password with the captcha plus
 * a random IV and posts it, and on success leads the user to LoginActivity.
 */
package com.cyrofen.cams.main.account;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.cyrofen.cams.AuthHelper;
import com.cyrofen.cams.MyApplication;
import com.cyrofen.cams.R;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.util.CryptoUtil;
import com.cyrofen.cams.util.DialogUtil;
import com.cyrofen.cams.util.LoadingUtil;
import com.cyrofen.cams.util.ResponseCallback;
import com.cyrofen.cams.model.response.ResponseError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RecoverPasswordSetPasswordActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Received from the previous step rather than typed here; it is used only as the start of the
     * encryption key and is never sent itself.
     */
    private String captcha;
    public String phoneNumber;
    /**
     * Updated on every edit and read by resetPassword.
     */
    public String password;

    private Context context;

    private Button sendButton;
    private Button backButton;
    private Button submitButton;

    private EditText passwordEdit;

    private String tag = "RecoverPasswordSetPasswordActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_recover_password_set_password);

        context = this;

        // Assumes the intent carries extras; without them args is null and this throws.
        Bundle args = getIntent().getExtras();

        captcha = args.getString("captcha");
        phoneNumber = args.getString("phoneNumber");

        this.setupToolbar();
        this.bindListeners();
    }

    public void setupToolbar() {

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        // Clears the default toolbar content so the inflated custom layout fills the whole bar.
        toolbar.setNavigationIcon(null);
        toolbar.setSubtitle(null);

        this.setSupportActionBar(toolbar);

        LayoutInflater inflater = this.getLayoutInflater();
        // Inflated with no parent, so its layout params are set explicitly before it is added to
        // the toolbar.
        ViewGroup barContainer = (ViewGroup)inflater.inflate(R.layout.layout_common_actionbar, null);

        Toolbar.LayoutParams lp = new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        lp.setMargins(0, 0, 0, 0);
        barContainer.setLayoutParams(lp);
        toolbar.addView(barContainer);

        // These views live inside the inflated bar and can be found only after addView has
        // attached it to the hierarchy.
        TextView title = findViewById(R.id.title_tv);
        title.setText("设置密码");

        this.backButton = findViewById(R.id.back_btn);

        this.sendButton = findViewById(R.id.send_btn);
        // INVISIBLE keeps the button's space in the bar, so the title stays where the layout
        // places it.
        this.sendButton.setVisibility(View.INVISIBLE);

        // Routes the home item through onOptionsItemSelected, which asks for confirmation before
        // leaving.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        submitButton = findViewById(R.id.submit_btn);

        passwordEdit = findViewById(R.id.password_et);
    }

    private void bindListeners(){
        backButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
            @Override
            public void afterTextChanged(Editable editable) {
                password = editable.toString();

                if (AuthHelper.isValidPassword(password)){
                    submitButton.setEnabled(true);
                }else {
                    submitButton.setEnabled(false);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The positive button finishes this screen; the negative one only closes the dialog.
        if (item.getItemId() == android.R.id.home){
            DialogUtil.showConfirm(context, "确定要取消密码设置吗？", "温馨提示", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        }
        // Falls through to super even after the dialog has been shown.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // The bar's back button finishes at once, without the confirmation used for the home item.
        switch (view.getId()){
            case R.id.submit_btn:
                resetPassword();
                break;
            case R.id.back_btn:
                finish();
                break;
        }
    }

    public void resetPassword (){
        // Dismissed in both callbacks; the submit button stays enabled while the request runs.
        LoadingUtil.show(context,"");

        // Only the password is encrypted; the IV goes in plain as "iv", and the key is the captcha
        // followed by these 16 characters.
        String iv = CryptoUtil.randomString(false,16);
        // 验证码拼接 iv 作为加密密钥
        String key = captcha + iv;

        String url = MyApplication.getInstance().getServerConfig().getServer() + "/api/account/phone-reset-password";
        Map<String,Object> param = new HashMap<>();

        param.put("phoneNumber", phoneNumber);
        param.put("enPassword", CryptoUtil.encrypt(password,key,iv));
        param.put("iv",iv);


        ApiClient.request(context,url,tag + "_phone-reset-password",param,new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                LoadingUtil.dismiss();
                Log.d(tag,jsonObject.toString());

                // The dialog's button opens LoginActivity and finishes this screen, so the user
                // has to log in again with the new password.
                DialogUtil.showAlert(context, "密码设置成功，请重新登陆", "温馨提示", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(context, LoginActivity.class);
                        startActivity(intent);
                        dialogInterface.dismiss();

                        finish();
                    }
                });
            }

            @Override
            public void onError(VolleyError volleyError, ResponseError responseError) {
                LoadingUtil.dismiss();
                // Without a ResponseError only the loading indicator is dismissed and no message
                // appears.
                if (responseError != null){
                    DialogUtil.showAlert(context,responseError.getMsg(),"温馨提示");
                }
            }
        });
    }

}
