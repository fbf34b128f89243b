/*
 * Runs once per process before any screen. It stores the application context in a static field,
 * initializes Fresco, and registers the push agent with a custom notification click handler. The
 * device token is saved to the config when registration succeeds.
 */
package org.drarira.warning;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import org.drarira.Umeng.CustomNotificationHandler;
import org.drarira.Utils.DRARIRAConfig;

/**
 * 应用: 保存全局 Context, 初始化 Fresco, 注册推送 (设备号在登录时作为 hx 发送)
 */
public class DrariraApplication extends Application {

    /**
     * Holds the application context, so keeping it static does not retain any activity.
     */
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        Fresco.initialize(this);
        PushAgent pushAgent = PushAgent.getInstance(this);
        pushAgent.setNotificationClickHandler(new CustomNotificationHandler());
        pushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                DRARIRAConfig.getInstance(context).saveDiviceToken(deviceToken);
            }
        });
    }
}
