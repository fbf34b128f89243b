/*
 * Reacts to clicks on push notifications delivered by the Umeng message library. openActivity
 * starts the activity named in the message and carries every extra across, or falls back to the
 * library's default when no name is given. dealWithCustomAction routes two custom action names to
 * either the alert detail screen or the alert dialog screen, copying selected extras into the
 * intent. The remaining overrides log and then defer to the library's own handling.
 */
package org.drarira.Umeng;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.umeng.common.message.Log;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.util.HashMap;
import java.util.Map;

import org.drarira.Utils.MyLog;
import org.drarira.warning.AlertDialogActivity;
import org.drarira.warning.AlertManger.AlertDetailInfoActivity;

/**
 * Description: 自定义通知处理(com.umeng.message.UmengNotificationClickHandler 实现类)
 */
public class CustomNotificationHandler extends UmengNotificationClickHandler {

    private static final String TAG = CustomNotificationHandler.class.getName();

    @Override
    public void dismissNotification(Context context, UMessage msg) {
        Log.d(TAG, "dismissNotification");
        super.dismissNotification(context, msg);
    }

    @Override
    public void launchApp(Context context, UMessage msg) {
        Log.d(TAG, "launchApp");
        super.launchApp(context, msg);
        new HashMap<String, String>().put("action", "launch_app");
    }

    @Override
    public void openActivity(Context context, UMessage msg) {
        // A null, empty or whitespace-only activity name counts as absent and goes to the
        // library's default handling.
        if(msg.activity != null && !TextUtils.isEmpty(msg.activity.trim())){
            // 拷贝extra数据
            Intent intent = new Intent();
            intent = copyExtras(intent, msg);
            // 默认情况下，intent启动的目标activity应该已经在AndroidManifest.xml
            // 设置了正确的intent-filter
            intent.setClassName(context, msg.activity);
            // The context here need not be an Activity, and starting an activity from such a
            // context requires the new-task flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Sets alert_id again after copyExtras; if the message carries no alert_id, this puts
            // a null extra.
            intent.putExtra("alert_id",msg.extra.get("alert_id"));
            context.startActivity(intent);
        } else {
            super.openActivity(context, msg);
        }
        MyLog.d(TAG, "openActivity");

        Map<String,String> map = msg.extra;
        // With at least one extra, logs the value under "ceshi", which is null when that key is
        // missing; with no extras, logs a fixed text.
        if (map.size() >=1)
            MyLog.d(TAG,map.get("ceshi"));
        else
            MyLog.d(TAG,"空的");
    }

    @Override
    public void openUrl(Context context, UMessage msg) {
        Log.d(TAG, "openUrl");
        super.openUrl(context, msg);
        new HashMap<String, String>().put("action", "open_url");
    }

    @Override
    public void dealWithCustomAction(Context context, final UMessage msg) {
        // Any custom value other than the two cases below starts nothing.
        switch (msg.custom) {
            case "warning":
                Intent intent = new Intent();
                intent.setClass(context,AlertDetailInfoActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("wid",msg.extra.get("wid"));
                context.startActivity(intent);
                break;
            // Passes four extras by name; a key missing from the message yields a null extra
            // rather than an error.
            case "guardian":
                Intent intent1 = new Intent();
                intent1.setClass(context,AlertDialogActivity.class);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent1.putExtra("uname",msg.extra.get("uname"));
                intent1.putExtra("mobile",msg.extra.get("mobile"));
                intent1.putExtra("chldname",msg.extra.get("chldname"));
                intent1.putExtra("chldid",msg.extra.get("chldid"));
                context.startActivity(intent1);
                break;
        }
    }

    @Override
    public void autoUpdate(Context context, UMessage msg) {
        Log.d(TAG, "autoUpdate");
        super.autoUpdate(context, msg);
        new HashMap<String, String>().put("action", "auto_update");
    }

    private Intent copyExtras(Intent intent, UMessage msg) {

        // Returns the intent untouched when any input is null.
        if(intent == null || msg == null || msg.extra == null) return intent;

        for(Map.Entry<String, String> entry : msg.extra.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Entries with a null key are skipped, while null values are still copied.
            if(key != null) {
                intent.putExtra(key, value);
            }
        }
        return intent;
    }

}
