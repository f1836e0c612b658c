package com.cyrofen.cams.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.VolleyError;
import com.cyrofen.cams.MyApplication;
import com.cyrofen.cams.model.AuthorizeModel;
import com.cyrofen.cams.model.GUserModel;
import com.cyrofen.cams.model.response.ResponseError;
import com.cyrofen.cams.network.ApiClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号：向服务器申请登录授权，用登录得到的 token 取用户信息并保存会话
 */
public class AccountManager {

    private static AccountManager instance;

    public interface AuthorizeCallback {
        void onSuccess(AuthorizeModel model);

        void onError(VolleyError error, ResponseError errorBody);
    }

    public interface LoginCallback {
        void onResult(boolean success);
    }

    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /**
     * 申请授权：auth_code、secret 与加密密码用的 RSA 模数
     */
    public void requestAuthorize(Context context, final AuthorizeCallback callback) {
        String url = MyApplication.getInstance().getServerConfig().getServer() + "/api/account/authorize";
        ApiClient.request(context, url, "AccountManager_authorize", new HashMap<String, Object>(), new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    AuthorizeModel model = JsonUtil.fromJson(response.getString("data"), AuthorizeModel.class);
                    callback.onSuccess(model);
                } catch (JSONException e) {
                    callback.onError(new VolleyError(e), null);
                }
            }

            @Override
            public void onError(VolleyError error, ResponseError errorBody) {
                callback.onError(error, errorBody);
            }
        });
    }

    /**
     * 用 token 取用户信息，保存会话（token、secret、用户、登录时间）；用户管理的场所存入应用设置（placeId、placeName），没有则清除
     */
    public void loginWithToken(final Context context, final String token, final String secret, final LoginCallback callback) {
        String url = MyApplication.getInstance().getServerConfig().getServer() + "/api/account/user-info";
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("secret", secret);
        ApiClient.request(context, url, "AccountManager_user-info", params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    GUserModel user = JsonUtil.fromJson(data.toString(), GUserModel.class);
                    MyApplication.getInstance().setUserInfo(token, secret, user, System.currentTimeMillis());
                    SharedPreferences.Editor editor = context.getSharedPreferences("CamsPreferences", Context.MODE_PRIVATE).edit();
                    if (data.isNull("placeId")) {
                        editor.remove("placeId").remove("placeName");
                    } else {
                        editor.putString("placeId", data.getString("placeId")).putString("placeName", data.optString("placeName"));
                    }
                    editor.commit();
                    callback.onResult(true);
                } catch (JSONException e) {
                    callback.onResult(false);
                }
            }

            @Override
            public void onError(VolleyError error, ResponseError errorBody) {
                callback.onResult(false);
            }
        });
    }
}
