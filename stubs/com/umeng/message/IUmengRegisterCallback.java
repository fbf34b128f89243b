package com.umeng.message;

/** Stand-in for the Umeng push SDK's registration callback: gets the device token, on the main looper. */
public interface IUmengRegisterCallback {
    void onSuccess(String deviceToken);
}
