package org.drarira.warning;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.MD5Util;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import server.DrariraServer;

/** Runs the server stand-in for each test and points the app's requests at it. */
public abstract class ServerTest {
    protected DrariraServer server;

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

    /** Posts a form to the server stand-in directly (setting up data other screens made); returns the answer. */
    protected JsonObject post(String action, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder("ccserm=test");
        for (int i = 0; i < keyValues.length; i += 2) {
            body.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        return send(action, "application/x-www-form-urlencoded", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The same as a multipart form with one photo as pic0 (an archive or alert made with a picture). */
    protected JsonObject post(String action, File pic0, String... keyValues) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < keyValues.length; i += 2) {
            body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + keyValues[i] + "\"\r\n\r\n"
                    + keyValues[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"pic0\"; filename=\"" + pic0.getName()
                + "\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(Files.readAllBytes(pic0.toPath()));
        body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return send(action, "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray());
    }

    private static final String BOUNDARY = "----drarira-test";

    private JsonObject send(String action, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port()
                + "/index.php/Api/" + action).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** A small PNG in the app's files dir, as a photo on the phone. */
    protected static File photo() throws Exception {
        File f = new File(DrariraApplication.context.getFilesDir(), "photo.png");
        try (OutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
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
