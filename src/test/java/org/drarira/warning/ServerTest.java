package org.drarira.warning;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.MD5Util;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import server.DrariraServer;

/** Runs the server stand-in for each test and points the app's requests at it. */
public abstract class ServerTest {
    protected DrariraServer server;
    /** The bytes posted as each photo: a test that looks at the photos sets a real image. */
    protected byte[] photo = {1};

    @Before
    public void startServer() throws Exception {
        server = DrariraServer.start(0);
        System.setProperty("drarira.server", "http://127.0.0.1:" + server.port());
        // the app keeps these in statics: a test starts from a fresh app, as a process would
        DRARIRAConfig.drariraConfig = null;
        Field f = EventBus.class.getDeclaredField("defaultInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("drarira.server");
    }

    /** Idles the main looper until cond holds: the server's answers reach the app on OkHttp's threads first. */
    protected static void await(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) return;
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", cond.call());
    }

    /**
     * Opens the screen and taps its place row before the server has answered the area list; once the list
     * has come, taps beside the menu and on the row again: the menu's top level then.
     */
    protected <A extends Activity> ListView areasAfterAnEarlyTap(Class<A> screen, int placeRow) throws Exception {
        final A a;
        synchronized (server) { // the server answers only after the first tap
            a = Robolectric.buildActivity(screen).setup().get();
            a.findViewById(placeRow).performClick();
        }
        PopupWindow early = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        await(() -> !((List<?>) ReflectionHelpers.getField(a, "provinceList")).isEmpty());
        early.dismiss();
        a.findViewById(placeRow).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return (ListView) ((ViewGroup) menu.getContentView()).getChildAt(0);
    }

    /**
     * The user does what asks for a permission, refuses it, does it again and allows it; the system reports each answer.
     * Returns what the screen started, other than the permission dialogs.
     */
    protected static List<Intent> refuseThenAllow(Activity screen, Runnable ask) {
        List<Intent> started = new ArrayList<>();
        for (int answer : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            ask.run();
            ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
            screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{answer});
            for (Intent i; (i = shadowOf(screen).getNextStartedActivity()) != null; )
                if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) started.add(i);
        }
        return started;
    }

    /** Runs step with the server out of reach, as without a network, until failed holds; then the server is reached again. */
    protected void offline(Runnable step, Callable<Boolean> failed) throws Exception {
        System.setProperty("drarira.server", "http://127.0.0.1:1");
        step.run();
        await(failed);
        System.setProperty("drarira.server", "http://127.0.0.1:" + server.port());
    }

    /** A finger drags over the view from y = from to y = to. */
    protected static void drag(View v, int from, int to) {
        long t = SystemClock.uptimeMillis();
        int step = from < to ? 20 : -20;
        for (int y = from; y != to + step; y += step) {
            int action = y == from ? MotionEvent.ACTION_DOWN : y == to ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + Math.abs(y - from), action, 100, y, 0));
        }
    }

    /** Posts a form to the server stand-in directly (setting up data other screens made); returns the answer. */
    protected JsonObject post(String action, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder("ccserm=test");
        for (int i = 0; i < keyValues.length; i += 2) {
            body.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port()
                + "/index.php/Api/" + action).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Posts a multipart form with the files pic0.. (each {@link #photo}) to the server stand-in, as the app's uploads do. */
    protected void postWithPhotos(String action, int photos, String... keyValues) throws Exception {
        MultipartBuilder form = new MultipartBuilder().type(MultipartBuilder.FORM);
        for (int i = 0; i < keyValues.length; i += 2) form.addFormDataPart(keyValues[i], keyValues[i + 1]);
        for (int i = 0; i < photos; i++) {
            form.addFormDataPart("pic" + i, "p" + i + ".png", RequestBody.create(MediaType.parse("image/png"), photo));
        }
        new OkHttpClient().newCall(new Request.Builder().post(form.build())
                .url("http://127.0.0.1:" + server.port() + "/index.php/Api/" + action).build()).execute().body().close();
    }

    /** Registers a user and logs in through the server's API; returns the token. */
    protected String registerUser(String phone, String password) throws Exception {
        post("Public/getCode", "mobile", phone, "type", "register");
        post("Userinfo/register", "mobile", phone, "code", server.smsCode(phone), "pwd", MD5Util.ToMD5(password), "type", "3");
        return post("Userinfo/login", "mobile", phone, "pwd", MD5Util.ToMD5(password)).get("resultCode").getAsString();
    }

    /** A user registered and logged in on this device, as the login screen leaves it; returns the token. */
    protected String loggedIn(String phone) throws Exception {
        String token = registerUser(phone, "secret1");
        DRARIRAConfig config = DRARIRAConfig.getInstance(DrariraApplication.context);
        config.saveToken(token);
        config.savePhoneNumber(phone);
        config.setIsLogin(true);
        return token;
    }
}
