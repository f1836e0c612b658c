/*
 * Sends the app's requests through one shared Volley queue. request posts a JSON body built from a
 * map, adds the user's token header, and sends each reply to the success or error callback
 * according to its code field. getString fetches raw text by GET without checking any envelope.
 * cancelAll drops queued requests by tag. Failures carry a ResponseError when the server supplied
 * a code, and null otherwise.
 */
package com.cyrofen.cams.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.cyrofen.cams.MyApplication;
import com.cyrofen.cams.model.response.ResponseError;
import com.cyrofen.cams.util.JsonUtil;
import com.cyrofen.cams.util.ResponseCallback;
import com.cyrofen.cams.util.StringResponseCallback;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求：POST JSON，返回 {code, msg, data}，code 为 0 表示成功
 */
public class ApiClient {

    /**
     * Created on first use and then reused by every method, so all requests share one queue and
     * one scope for cancelling.
     */
    private static RequestQueue requestQueue;

    private static RequestQueue getQueue(Context context) {
        if (requestQueue == null) {
            // Using the application context keeps this process-wide queue from holding on to the
            // calling Activity.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    public static void request(Context context, String url, String tag, Map<String, Object> params, final ResponseCallback callback) {
        JSONObject body;
        try {
            // A null map becomes an empty object, so the body is {} rather than absent. The map
            // goes through JsonUtil as text and is then parsed back into a JSONObject for Volley.
            body = new JSONObject(JsonUtil.toJson(params == null ? new HashMap<String, Object>() : params));
        } catch (JSONException e) {
            // A conversion failure is reported at once, on the calling thread, with no
            // ResponseError, and no request is queued.
            callback.onError(new VolleyError(e), null);
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A missing code defaults to -1, so a reply without one counts as an
                        // error. For example, {code:3, msg:"x"} yields onError with the message x
                        // and ResponseError(3, "x").
                        int code = response.optInt("code", -1);
                        if (code == 0) {
                            // The whole envelope is passed on, so callers unwrap data themselves.
                            callback.onSuccess(response);
                        } else {
                            String msg = response.optString("msg", "");
                            callback.onError(new VolleyError(msg), new ResponseError(code, msg));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // HTTP-level and network failures end up here. parseError recovers the
                        // server's code and msg when the error body holds them.
                        callback.onError(error, parseError(error));
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // 服务器凭 token 识别当前用户
                String token = MyApplication.getInstance().getUserInfo().getToken();
                if (token != null) {
                    headers.put("token", token);
                }
                return headers;
            }
        };
        // cancelAll matches on this tag, so requests that share a tag are cancelled together.
        request.setTag(tag);
        getQueue(context).add(request);
    }

    public static void getString(Context context, String url, String tag, final StringResponseCallback callback) {
        // There is no code check and no token header here: any successful body reaches onSuccess
        // as plain text.
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        callback.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(error);
                    }
                });
        request.setTag(tag);
        getQueue(context).add(request);
    }

    /**
     * 取消 tag 相同的请求：已取消的请求不再回调
     */
    public static void cancelAll(Context context, final String tag) {
        getQueue(context).cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                // The match uses equals on the given tag, so tag must not be null.
                return tag.equals(request.getTag());
            }
        });
    }

    /**
     * 失败的请求如果带有 {code, msg}，取出服务器的错误信息
     */
    private static ResponseError parseError(VolleyError error) {
        // Timeouts and connection failures carry no networkResponse, so they yield null.
        if (error.networkResponse == null || error.networkResponse.data == null) {
            return null;
        }
        try {
            // The body is decoded as UTF-8. A body that is not a JSON object, or that lacks code,
            // gives null. A missing msg falls back to empty text.
            JSONObject json = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
            if (!json.has("code")) {
                return null;
            }
            return new ResponseError(json.getInt("code"), json.optString("msg", ""));
        } catch (JSONException | UnsupportedEncodingException e) {
            return null;
        }
    }
}
