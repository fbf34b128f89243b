package com.umeng.message;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.umeng.message.entity.UMessage;

/**
 * Stand-in for the Umeng push SDK's click handler: what happens when a delivered message is opened
 * ({@link PushAgent#deliver}). Apps override the actions; these defaults open the app, the message's
 * activity or its URL, and do nothing for the rest.
 */
public class UmengNotificationClickHandler {

    /** The stand-in posts no notification of its own, so there is none to clear. */
    public void dismissNotification(Context context, UMessage msg) {
    }

    /** Opens the app's launcher activity. */
    public void launchApp(Context context, UMessage msg) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** Opens the activity class that the message names. */
    public void openActivity(Context context, UMessage msg) {
        if (!TextUtils.isEmpty(msg.activity)) {
            context.startActivity(new Intent().setClassName(context, msg.activity.trim())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** Shows the message's URL in the app that views it. */
    public void openUrl(Context context, UMessage msg) {
        if (!TextUtils.isEmpty(msg.url)) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(msg.url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** Updates are not pushed through the stand-in. */
    public void autoUpdate(Context context, UMessage msg) {
    }

    /** The app's own action for a message with {@code custom} set; nothing by default. */
    public void dealWithCustomAction(Context context, UMessage msg) {
    }
}
