/*
 * Decides login state only by whether the app's current user info holds a non-null token. When the
 * token is missing, checkLogin can start the login screen for a result and can also finish the
 * caller. The two flags act independently, and the login screen is started before the finish.
 */
package com.cyrofen.cams.auth;

import android.app.Activity;
import android.content.Intent;

import com.cyrofen.cams.MyApplication;
import com.cyrofen.cams.main.account.LoginActivity;

/**
 * 检查是否已登录；未登录时可打开登录页（请求码 1001）或关闭当前页
 */
public class LoginChecker {

    private static LoginChecker instance;

    public static LoginChecker getInstance() {
        if (instance == null) {
            instance = new LoginChecker();
        }
        return instance;
    }

    public boolean checkLogin(Activity activity, boolean finishIfNotLogin, boolean startLogin) {
        if (MyApplication.getInstance().getUserInfo().getToken() != null) {
            return true;
        }
        if (startLogin) {
            Intent intent = new Intent(activity, LoginActivity.class);
            // 登录后返回 RESULT_OK 给当前页，而不是打开首页
            intent.putExtra("QUESID", 1001);
            activity.startActivityForResult(intent, 1001);
        }
        if (finishIfNotLogin) {
            activity.finish();
        }
        return false;
    }
}
