/*
 * Defines what the bridge and the host share: the JSON result format sent back to the page, and
 * the callback interface whose methods match the page's handler names.
 */
package com.ralnedex.sdk;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralnedex.jsbridge.CallBackFunction;

/**
 * 页面可调用的 App 接口
 */
public class ZGleJsApi {

    /**
     * 交给页面的结果：{"code":code,"data":data,"msg":msg}，code 为 0 表示成功
     */
    public static String buildResult(int code, JsonObject data, String msg) {
        JsonObject result = new JsonObject();
        result.addProperty("code", code);
        result.add("data", data);
        result.addProperty("msg", msg);
        // Null data or msg is written as JSON null, so buildResult(0, null, null) gives
        // {"code":0,"data":null,"msg":null}.
        return result.toString();
    }

    /**
     * 由宿主页面实现的接口，每个方法对应页面调用的同名处理器
     */
    public interface Callback {
        void handleConfig(JsonObject config, JsonArray quesParam);

        void openArticle(String code, String title);

        /**
         * Methods that take a CallBackFunction must call it themselves to answer the page;
         * otherwise the page callback never fires.
         */
        void getUserInfo(boolean object, CallBackFunction callback);

        void login(String loginState, CallBackFunction callback);

        void openQues(String batchId, String surveyId, String appId, String entId, String userId, CallBackFunction callback);
    }
}
