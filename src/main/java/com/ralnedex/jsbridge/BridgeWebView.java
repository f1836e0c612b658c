/*
 * A WebView that carries a two-way call bridge. A Java object named ZGleJsBridge is exposed to the
 * page, and BridgeWebViewClient injects BRIDGE_SCRIPT after each page load. The script's
 * callHandler forwards a handler name, a data string and a callback id to JsInterface.send. send
 * moves to the main thread, and dispatch looks up the handler and passes it a CallBackFunction.
 * That function evaluates the result back into the page through _handleResponse, which invokes and
 * removes the matching page callback.
 */
package com.ralnedex.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 页面与 Java 互相调用的 WebView。
 * 页面调用 WebViewJavascriptBridge.callHandler(name, data, callback)，由同名的 BridgeHandler 在主线程处理，
 * 处理结果经 CallBackFunction 交回页面的 callback。
 */
public class BridgeWebView extends WebView {

    /**
     * 页面中 Java 对象的名称
     */
    public static final String JS_OBJECT = "ZGleJsBridge";

    /**
     * The page-side script returns early if the bridge object already exists. It gives each page
     * callback an id of cb_, a counter, an underscore and the current time in ms, stringifies
     * non-string data, and fires WebViewJavascriptBridgeReady once installed.
     */
    static final String BRIDGE_SCRIPT = "(function(){if(window.WebViewJavascriptBridge)return;var cbs={},n=0;"
            + "window.WebViewJavascriptBridge={callHandler:function(name,data,cb){var id='';"
            + "if(cb){id='cb_'+(++n)+'_'+new Date().getTime();cbs[id]=cb;}"
            + JS_OBJECT + ".send(name||'',typeof data==='string'?data:JSON.stringify(data||{}),id);},"
            + "send:function(data,cb){this.callHandler('',data,cb);},"
            + "_handleResponse:function(id,data){var cb=cbs[id];if(cb){delete cbs[id];cb(data);}}};"
            + "var e=document.createEvent('Events');e.initEvent('WebViewJavascriptBridgeReady');document.dispatchEvent(e);})();";

    /**
     * Maps handler names to handlers; a later registration under the same name replaces the
     * earlier one.
     */
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    /**
     * Starts as DefaultHandler, so unknown names still answer with an empty string.
     */
    private BridgeHandler defaultHandler = new DefaultHandler();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new JsInterface(), JS_OBJECT);
        // Because the bridge client is installed here, a WebViewClient set later replaces it and
        // the script is no longer injected.
        setWebViewClient(new BridgeWebViewClient(this));
    }

    /**
     * 页面调用了未注册的名称（或不带名称）时使用的处理器
     */
    public void setDefaultHandler(BridgeHandler handler) {
        this.defaultHandler = handler;
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        // Null handlers are ignored, so they cannot remove an existing registration.
        if (handler != null) {
            handlers.put(handlerName, handler);
        }
    }

    private void dispatch(String handlerName, String data, final String callbackId) {
        BridgeHandler handler = handlers.get(handlerName);
        if (handler == null) {
            handler = defaultHandler;
        }
        // Reached only after setDefaultHandler(null); the call is then dropped and the page
        // callback never fires.
        if (handler == null) {
            return;
        }
        handler.handler(data, new CallBackFunction() {
            @Override
            public void onCallBack(final String result) {
                // The page sends an empty id when it passed no callback, so there is nothing to
                // answer.
                if (callbackId == null || callbackId.length() == 0) {
                    return;
                }
                // 页面脚本只能在主线程执行
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both arguments are quoted as JavaScript string literals, so quotes or
                        // line breaks in the result stay inside the string; a null result is sent
                        // as an empty string.
                        evaluateJavascript("WebViewJavascriptBridge._handleResponse(" + JSONObject.quote(callbackId) + ","
                                + JSONObject.quote(result == null ? "" : result) + ")", null);
                    }
                });
            }
        });
    }

    /**
     * 页面中的 ZGleJsBridge 对象。页面调用发生在 WebView 的后台线程，转到主线程处理。
     */
    public class JsInterface {

        @JavascriptInterface
        public void send(final String handlerName, final String data, final String callbackId) {
            // Posting runs every handler on the main thread, where dispatch and the handler map
            // are used.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch(handlerName, data, callbackId);
                }
            });
        }
    }
}
