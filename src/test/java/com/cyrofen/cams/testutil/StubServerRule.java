/*
 * Test rule that keeps one stub HTTP server for the app to talk to and helpers that act on it.
 * server() starts the server lazily on the app's configured port, or restarts it if it has
 * stopped. before() resets its data from the seed before each test, and after() closes the app's
 * shared dialogs. login() opens a session on that server and installs the user on MyApplication.
 * await() pumps the main looper until the asynchronous answer has arrived.
 */
package com.cyrofen.cams.testutil;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyrofen.cams.MyApplication;
import com.cyrofen.cams.model.GUserModel;
import com.cyrofen.cams.util.JsonUtil;
import com.cyrofen.cams.util.LoadingUtil;
import com.cyrofen.cams.util.MenuDialogManager;
import com.google.gson.JsonObject;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import stub.StubServer;

/**
 * {@code @Rule public final StubServerRule stub = new StubServerRule();} — one stub server per test JVM on the port of the
 * app's server_url, its data reset from the seed before each test. {@link #server()} gives it to the test.
 */
public class StubServerRule extends ExternalResource {
    /**
     * Static, so every rule instance loaded by the same class loader shares one server across
     * tests.
     */
    private static StubServer server;

    public static synchronized StubServer server() {
        // Starts a server when none exists yet or the last one is no longer running.
        if (server == null || !server.isRunning()) {
            int port = StubServer.configuredUrl().getPort();
            long deadline = System.currentTimeMillis() + 10_000;
            // Retries every 200 ms for up to 10 s: each busy port first gets a stop request, and
            // after the deadline the last IllegalStateException is rethrown to the test.
            while (true) {
                try {
                    server = StubServer.start(port);
                    break;
                } catch (IllegalStateException busy) {
                    stopOtherSandbox(port);  // the stub server of another Robolectric sandbox in this JVM holds the port
                    if (System.currentTimeMillis() > deadline) throw busy;
                    sleep(200);
                }
            }
        }
        return server;
    }

    @Override
    protected void before() {
        server().reset();
    }

    /** Closes the app's shared dialogs while this test's windows still exist. */
    @Override
    protected void after() {
        LoadingUtil.dismiss();
        MenuDialogManager.getInstance().dismiss();
    }

    /** Logs the seed user userId in (a session on the stub server, secret "secret"); returns the token. */
    public static String login(String userId) {
        // The copy gets userId and token added below, so the row held by the store stays as
        // seeded.
        JsonObject row = server().store().find("users", userId).deepCopy();
        String token = server().newSession(row);
        row.addProperty("userId", userId);
        row.addProperty("token", token);
        // Installs the token, the secret, the user parsed back from the row and the current time
        // as the login time, so the app's later requests carry this session.
        MyApplication.getInstance().setUserInfo(token, "secret", JsonUtil.fromJson(row.toString(), GUserModel.class), System.currentTimeMillis());
        return token;
    }

    /** Idles the main looper (Volley delivers there) until cond holds; fails after 10 s. */
    public static void await(BooleanSupplier cond) {
        long deadline = System.currentTimeMillis() + 10_000;
        // The condition is checked before each idle, so an answer that has already arrived costs
        // no wait; the 20 ms sleep gives the network thread time to respond.
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for the stub server's answer");
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    private static void stopOtherSandbox(int port) {
        try {
            // A refused or failed request is ignored: the retry loop in server() decides whether
            // the port has come free.
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + StubServer.STOP_PATH).openConnection();
            c.setRequestMethod("POST");
            c.setRequestProperty("pid", String.valueOf(ProcessHandle.current().pid()));
            c.getResponseCode();
            c.disconnect();
        } catch (IOException ignored) {
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked so that server() and await() need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
