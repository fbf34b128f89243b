package com.tencent.lbssearch.httpresponse;

import org.apache.http.Header;

/** Stand-in for the Tencent search SDK's answer listener, called on the main looper. */
public interface HttpResponseListener {
    void onSuccess(int statusCode, Header[] headers, BaseObject object);

    void onFailure(int statusCode, Header[] headers, String response, Throwable throwable);
}
