package com.cyrofen.cams.util;

import android.app.Activity;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.cyrofen.cams.MyApplication;
import com.cyrofen.cams.share.CurrentShare;
import com.cyrofen.cams.share.ShareContent;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.ByteArrayOutputStream;

/**
 * 页面分享：加载分享缩略图，把 share.CurrentShare 中的分享内容发到微信
 */
public class ActivityHelper {

    // 微信要求缩略图小于 32KB
    private static final int THUMB_SIZE = 120;

    private Activity activity;

    public ActivityHelper(Activity activity) {
        this.activity = activity;
    }

    public void loadThumbnail(String url, final ThumbnailCallback callback) {
        Glide.with(activity).load(url).asBitmap().into(new SimpleTarget<Bitmap>(THUMB_SIZE, THUMB_SIZE) {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                callback.onLoaded(out.toByteArray());
            }
        });
    }

    /**
     * @param scene 0 微信好友，1 朋友圈
     */
    public void share(int scene) {
        IWXAPI api = MyApplication.getInstance().getWxApi();
        if (!api.isWXAppInstalled()) {
            ToastUtils.show(activity, "用户未安装微信");
            return;
        }
        ShareContent content = CurrentShare.getInstance().getShareContent();
        if (content == null) {
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = content.getUrl();
        WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = content.getTitle();
        message.description = content.getContent();
        message.thumbData = content.getThumbData();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        req.scene = scene == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    public interface ThumbnailCallback {
        void onLoaded(byte[] thumbData);
    }
}
