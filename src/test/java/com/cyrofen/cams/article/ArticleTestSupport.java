package com.cyrofen.cams.article;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyrofen.cams.MyApplication;
import com.cyrofen.cams.model.GUserModel;
import com.cyrofen.cams.testutil.StubServerRule;
import com.cyrofen.cams.util.JsonUtil;
import com.google.gson.JsonObject;

/** Shared steps of the article tests. */
final class ArticleTestSupport {
    private ArticleTestSupport() {
    }

    /** Logs user 1 in (session on the stub server, secret "secret"); returns the token. */
    static String login() {
        JsonObject row = StubServerRule.server().store().find("users", "1").deepCopy();
        String token = StubServerRule.server().newSession(row);
        row.addProperty("userId", "1");
        GUserModel user = JsonUtil.fromJson(row.toString(), GUserModel.class);
        MyApplication.getInstance().setUserInfo(token, "secret", user, System.currentTimeMillis());
        return token;
    }

    /** Idles the main looper for ms (for answers that change nothing on screen). */
    static void idleFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
