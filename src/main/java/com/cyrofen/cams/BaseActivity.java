package com.cyrofen.cams;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.cyrofen.cams.model.GUserModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 页面基类：服务器地址、服务器配置、当前用户、用户角色和应用设置
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected String baseUrl;
    protected ServerConfig serverConfig;
    // 未登录时为 null
    protected GUserModel currentUser;
    protected List<String> roles;
    protected SharedPreferences sharedPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serverConfig = MyApplication.getInstance().getServerConfig();
        baseUrl = serverConfig.getServer();
        sharedPrefs = getSharedPreferences("CamsPreferences", Context.MODE_PRIVATE);
        loadCurrentUser();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从登录页返回时刷新当前用户
        loadCurrentUser();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // onActivityResult 先于 onResume 调用，登录页的返回结果要用到最新的用户
        loadCurrentUser();
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void loadCurrentUser() {
        GUserModel user = MyApplication.getInstance().getUserInfo();
        if (user.getToken() == null) {
            currentUser = null;
            roles = new ArrayList<>();
        } else {
            currentUser = user;
            roles = user.getRoles() == null ? new ArrayList<String>() : user.getRoles();
        }
    }
}
