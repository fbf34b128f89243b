package com.umeng.socialize.bean;

/** Stand-in for the Umeng share SDK's platforms, each with the Android package of its app. */
public enum SHARE_MEDIA {
    QQ("com.tencent.mobileqq"),
    QZONE("com.qzone"),
    WEIXIN("com.tencent.mm"),
    WEIXIN_CIRCLE("com.tencent.mm"),
    SINA("com.sina.weibo");

    /** The app that receives a share to this platform, when it is installed. */
    public final String packageName;

    SHARE_MEDIA(String packageName) {
        this.packageName = packageName;
    }
}
