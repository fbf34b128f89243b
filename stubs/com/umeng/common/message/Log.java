package com.umeng.common.message;

/** Stand-in for the Umeng push SDK's log: writes to Android's log. */
public class Log {
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
