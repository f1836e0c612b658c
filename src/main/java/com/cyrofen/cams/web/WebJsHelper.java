/*
 * Applies the page's handleConfig data to a floating popup image over the web view, using static
 * state. init stores the context, web view and image view and hides the popup; it must run before
 * handleConfig, which otherwise does nothing. Each config call replaces the earlier image and
 * click target, or hides the popup when no image is given.
 */
package com.cyrofen.cams.web;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralnedex.sdk.ZGleWebView;

/**
 * 页面配置（handleConfig）：config 中有 popupImage 时在页面上显示浮动图片，点击打开 popupUrl，
 * quesParam 中的 {name, value} 作为参数加在链接后
 */
public class WebJsHelper {

    private static Context context;
    private static ZGleWebView webView;
    private static ImageView popupView;

    public static void init(Context ctx, ZGleWebView view, ImageView popup) {
        context = ctx;
        webView = view;
        popupView = popup;
        popupView.setVisibility(View.GONE);
    }

    public static void handleConfig(JsonObject config, JsonArray quesParam) {
        if (popupView == null) {
            return;
        }
        String image = text(config, "popupImage");
        String url = text(config, "popupUrl");
        if (image == null || image.length() == 0) {
            popupView.setVisibility(View.GONE);
            return;
        }
        // Glide loads the image into the view asynchronously, while the view is made visible right
        // away.
        Glide.with(context).load(image).into(popupView);
        popupView.setVisibility(View.VISIBLE);
        if (url == null || url.length() == 0) {
            // Clearing the listener keeps an earlier popup's link from staying active when the new
            // config has no URL.
            popupView.setOnClickListener(null);
            return;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        if (quesParam != null) {
            // Each {"name":..,"value":..} object adds one query parameter. For example, popupUrl
            // ".../s?x=0" with [{"name":"a","value":"1"}] becomes ".../s?x=0&a=1". Entries that
            // are not objects or have no name are skipped.
            for (JsonElement e : quesParam) {
                if (e.isJsonObject()) {
                    String name = text(e.getAsJsonObject(), "name");
                    if (name != null) {
                        builder.appendQueryParameter(name, text(e.getAsJsonObject(), "value"));
                    }
                }
            }
        }
        // The link is built once here, so the installed listener keeps this target until the next
        // config call replaces it.
        final String link = builder.build().toString();
        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link opens inside the same web view.
                webView.loadUrl(link);
            }
        });
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
