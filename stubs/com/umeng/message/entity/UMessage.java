package com.umeng.message.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Umeng push SDK's message. What a click does follows from what is set: {@code custom}
 * (the app's own action), else {@code activity} (a class to open), else {@code url}, else the app opens.
 */
public class UMessage {
    public String custom;
    public String activity;
    public String url;
    /** Key-value pairs sent with the message; never null. */
    public Map<String, String> extra = new HashMap<>();
}
