/*
 * Connects page calls to a ZGleJsApi.Callback: setCallback registers one bridge handler per
 * callback method, and each handler parses the page's JSON string into named arguments. register
 * wraps every handler so that calls arriving after the activity starts finishing are dropped
 * without a reply. handleConfig and openArticle answer the page at once with a success result.
 * getUserInfo, login and openQues pass the CallBackFunction on, so the callback answers when it is
 * ready.
 */
package com.cyrofen.cams.web;

import android.app.Activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnedex.jsbridge.BridgeHandler;
import com.ralnedex.jsbridge.CallBackFunction;
import com.ralnedex.sdk.ZGleJsApi;
import com.ralnedex.sdk.ZGleWebView;

/**
 * 把 ZGleJsApi.Callback 的方法注册为页面可调用的同名处理器，页面传来的 JSON 参数按名称取出
 */
public class WebJsBridge {

    private Activity activity;
    private ZGleWebView webView;

    public WebJsBridge(Activity activity, ZGleWebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public void setCallback(final ZGleJsApi.Callback callback) {
        register("handleConfig", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                JsonObject params = parse(data);
                JsonElement config = params.get("config");
                JsonElement quesParam = params.get("quesParam");
                // Missing or wrongly typed values become an empty object or array, so the callback
                // never receives null here.
                callback.handleConfig(config != null && config.isJsonObject() ? config.getAsJsonObject() : new JsonObject(),
                        quesParam != null && quesParam.isJsonArray() ? quesParam.getAsJsonArray() : new JsonArray());
                // Replies code 0 right after the callback returns; the page learns nothing about
                // what the callback did with the config.
                function.onCallBack(ZGleJsApi.buildResult(0, null, null));
            }
        });
        register("openArticle", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                JsonObject params = parse(data);
                callback.openArticle(text(params, "code"), text(params, "title"));
                function.onCallBack(ZGleJsApi.buildResult(0, null, null));
            }
        });
        register("getUserInfo", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Accepts either the string "true" or the boolean true, since getAsString turns
                // both into "true"; anything else, or a missing key, means false.
                callback.getUserInfo("true".equals(text(parse(data), "object")), function);
            }
        });
        register("login", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                callback.login(text(parse(data), "loginState"), function);
            }
        });
        register("openQues", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                JsonObject params = parse(data);
                callback.openQues(text(params, "batchId"), text(params, "surveyId"), text(params, "appId"),
                        text(params, "entId"), text(params, "userId"), function);
            }
        });
    }

    /**
     * 宿主页面关闭后页面的调用不再处理
     */
    private void register(String name, final BridgeHandler handler) {
        webView.registerHandler(name, new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                if (!activity.isFinishing()) {
                    // A dropped call never invokes function, so a page callback waiting on it gets
                    // no answer.
                    handler.handler(data, function);
                }
            }
        });
    }

    private JsonObject parse(String data) {
        try {
            // Null data is parsed as an empty string, which is not a JSON object and so leads to
            // the empty result.
            JsonElement element = JsonParser.parseString(data == null ? "" : data);
            if (element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        } catch (RuntimeException e) {
            // 参数不是 JSON 对象时按无参数处理
        }
        return new JsonObject();
    }

    private String text(JsonObject params, String name) {
        JsonElement e = params.get(name);
        // Missing keys and JSON null both give null; numbers and booleans come back as text, so 12
        // becomes "12".
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
