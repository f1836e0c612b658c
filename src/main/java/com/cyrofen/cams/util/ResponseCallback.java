package com.cyrofen.cams.util;

import com.android.volley.VolleyError;
import com.cyrofen.cams.model.response.ResponseError;

import org.json.JSONObject;

/**
 * ApiClient.request 的回调：code 为 0 时收到整个返回的 JSON，否则收到错误；
 * responseError 为 null 表示请求没有得到服务器的错误信息
 */
public interface ResponseCallback {
    void onSuccess(JSONObject response);

    void onError(VolleyError error, ResponseError responseError);
}
