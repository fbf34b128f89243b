package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import com.umeng.message.entity.UMessage;

import java.util.UUID;

/**
 * Stand-in for the Umeng push SDK's agent, as a service on the device. {@link #register} gives a
 * device token made on first use and kept in SharedPreferences (stable for the install), and
 * {@link #deliver} hands a message to the click handler as if the user had opened it: the custom
 * action when {@code custom} is set, else the activity, the URL, or the app.
 */
public class PushAgent {
    private static PushAgent instance;

    private final Context context;
    private UmengNotificationClickHandler clickHandler = new UmengNotificationClickHandler();

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    /** One per application (a new application, as in each Robolectric test, gets a new one). */
    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        clickHandler = handler;
    }

    /** Answers with the device token on the main looper. */
    public void register(final IUmengRegisterCallback callback) {
        SharedPreferences prefs = context.getSharedPreferences("umeng_push", Context.MODE_PRIVATE);
        String token = prefs.getString("device_token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("device_token", token).apply();
        }
        final String deviceToken = token;
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(deviceToken);
            }
        });
    }

    /** Delivers {@code msg} as the push service would when the user opens it. */
    public void deliver(UMessage msg) {
        if (!TextUtils.isEmpty(msg.custom)) {
            clickHandler.dealWithCustomAction(context, msg);
        } else if (!TextUtils.isEmpty(msg.activity)) {
            clickHandler.openActivity(context, msg);
        } else if (!TextUtils.isEmpty(msg.url)) {
            clickHandler.openUrl(context, msg);
        } else {
            clickHandler.launchApp(context, msg);
        }
    }
}
