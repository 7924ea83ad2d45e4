package com.velrevan.qhweishi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.velrevan.qhweishi.utils.Encrypt;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import stubserver.StubServer;

/**
 * Base of the app's tests: Robolectric hosts the app, the stubs/ backend runs in the same JVM on
 * loopback (the build's stub.args point the app's names at it).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        // androidx FileProvider keeps the folders of the first test that used it; Robolectric gives each test new ones.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Runs the main looper until the condition holds: the app's network calls run on their own threads. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            idle(50);
        }
    }

    /** Runs the main looper for a while. */
    protected static void idle(long millis) {
        ShadowLooper.idleMainLooper();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The activity that the screen started last, set up from its intent. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        return nextScreen(from, type).get();
    }

    /** As next, but hands back the controller, so that a test can close the screen again. */
    protected static <T extends Activity> ActivityController<T> nextScreen(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** The value of a detail row (its my_monitor_status text). */
    protected static String field(Activity a, int id) {
        return text(a.findViewById(id), R.id.my_monitor_status);
    }

    /** The backend's answer to an account login, as the login screen hands it to the home screen. */
    protected String loginResponse(String username, String password) throws Exception {
        JSONObject captcha = JSONUtil.parseObj(HttpUtil.get("https://www.monitor-host.example/api/auth/code"));
        JSONObject body = new JSONObject().set("username", username).set("password", Encrypt.encryptByPublicKey(password))
                .set("uuid", captcha.getStr("uuid")).set("code", server.lastCaptcha());
        return HttpRequest.post("https://www.monitor-host.example/api/auth/login").body(body.toString()).execute().body();
    }
}
