package com.cyrofen.cams;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.cyrofen.cams.location.LocationHelper;
import com.cyrofen.cams.model.GUserModel;
import com.cyrofen.cams.util.JsonUtil;
import com.ralnedex.ninegridview.NineGridView;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 应用入口：保存登录会话、服务器配置和微信接口
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    // 应用内共用的定位（发随手拍时取当前位置）
    public LocationHelper locationHelper;

    private ServerConfig serverConfig;
    private SharedPreferences userPrefs;
    private GUserModel userInfo;
    private IWXAPI wxApi;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        serverConfig = new ServerConfig(this);
        locationHelper = new LocationHelper(this);
        // 会话保存在 SharedPreferences 中，重启应用后仍然有效
        userPrefs = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        String json = userPrefs.getString("user", null);
        if (json != null) {
            userInfo = JsonUtil.fromJson(json, GUserModel.class);
        }
        if (userInfo == null) {
            userInfo = new GUserModel();
        }
        // 九宫格图片（随手拍列表）用 Glide 加载
        NineGridView.setImageLoader(new NineGridView.ImageLoader() {
            @Override
            public void onDisplayImage(Context context, ImageView imageView, String url) {
                Glide.with(context).load(url).into(imageView);
            }

            @Override
            public Bitmap getCacheImage(String url) {
                return null;
            }

            @Override
            public void onDisplayImage(Context context, ImageView imageView, String url, int maxWidth, int maxHeight) {
                Glide.with(context).load(url).override(maxWidth, maxHeight).into(imageView);
            }
        });
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    /**
     * 当前用户，不为 null；token 为 null 表示未登录
     */
    public GUserModel getUserInfo() {
        return userInfo;
    }

    /**
     * 保存登录会话（AccountManager 登录成功后调用）
     */
    public void setUserInfo(String token, String secret, GUserModel user, long timestamp) {
        if (user == null) {
            user = new GUserModel();
        }
        user.setToken(token);
        user.setSecret(secret);
        user.setTimestamp(timestamp);
        userInfo = user;
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putString("user", JsonUtil.toJson(user));
        editor.commit();
    }

    public SecretConfig getSecretConfig() {
        return new SecretConfig(userInfo.getSecret());
    }

    public IWXAPI getWxApi() {
        if (wxApi == null) {
            String appId = getString(R.string.wx_app_id);
            wxApi = WXAPIFactory.createWXAPI(this, appId, true);
            wxApi.registerApp(appId);
        }
        return wxApi;
    }

    /**
     * 当前会话的密钥
     */
    public static class SecretConfig {
        private String secret;

        public SecretConfig(String secret) {
            this.secret = secret;
        }

        public String getSecret() {
            return secret;
        }
    }
}
