/*
 * Sends form and multipart POSTs through one shared OkHttpClient and returns the parsed result on
 * the main thread. Each URL first goes through redirect, then deliver enqueues the call. On
 * OkHttp's background thread the body is read, checked and parsed by Gson into the type captured
 * by the ResultCallback subclass, and exactly one of onResponse or onError is posted to the main
 * looper. Callbacks must be anonymous subclasses with a concrete type argument, because the
 * constructor reads that argument by reflection.
 */
package org.drarira.Utils;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLConnection;
import java.util.Map;

/**
 * 网络请求: 表单 POST 与文件上传, 返回的 JSON 按回调的泛型类型解析, 回调都在主线程执行
 */
public class OkHttpClientManager {

    /**
     * One client for all calls, so its connection pool and threads are shared.
     */
    private static final OkHttpClient mOkHttpClient = new OkHttpClient();
    private static final Gson mGson = new Gson();
    /**
     * Holds no state, so a single shared instance serves every upload.
     */
    private static final UploadDelegate mUploadDelegate = new UploadDelegate();

    /**
     * The one setting that points every request at another server: when the system property
     * drarira.server (e.g. http://127.0.0.1:8080) is set, it replaces the scheme, host and port of
     * the url; path and query stay. Without it the url is returned unchanged.
     */
    public static String redirect(String url) {
        String server = System.getProperty("drarira.server");
        // HttpUrl.parse gives null for text it cannot parse, so a malformed property acts as if it
        // were not set.
        HttpUrl target = server == null ? null : HttpUrl.parse(server);
        HttpUrl parsed = HttpUrl.parse(url);
        if (target == null || parsed == null) {
            return url;
        }
        return parsed.newBuilder().scheme(target.scheme()).host(target.host()).port(target.port())
                .build().toString();
    }

    /**
     * 异步表单 POST, 值为 null 的参数不发送
     */
    public static <T> void postAsyn(String url, Map<String, String> params, ResultCallback<T> callback) {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // A null value drops the key entirely rather than sending an empty field.
                if (entry.getValue() != null) {
                    builder.add(entry.getKey(), entry.getValue());
                }
            }
        }
        deliver(new Request.Builder().url(redirect(url)).post(builder.build()).build(), callback);
    }

    public static UploadDelegate getUploadDelegate() {
        return mUploadDelegate;
    }

    /**
     * 文件上传 (multipart/form-data), 文件部分以文件名上传, 值为 null 的参数不发送
     */
    public static class UploadDelegate {

        public <T> void postAsyn(String url, String[] fileKeys, File[] files, Map<String, String> params,
                                 ResultCallback<T> callback, Object tag) {
            // FORM sets the multipart/form-data content type that the server reads form fields and
            // files from.
            MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (entry.getValue() != null) {
                        builder.addFormDataPart(entry.getKey(), entry.getValue());
                    }
                }
            }
            // fileKeys and files are paired by index, so fileKeys must be at least as long as
            // files or an ArrayIndexOutOfBoundsException is thrown. Text fields are added before
            // the files.
            for (int i = 0; i < files.length; i++) {
                String fileName = files[i].getName();
                // The MIME type is guessed from the file extension, so "a.jpg" gives image/jpeg.
                // An unknown extension falls back to application/octet-stream.
                String mime = URLConnection.getFileNameMap().getContentTypeFor(fileName);
                builder.addFormDataPart(fileKeys[i], fileName, RequestBody.create(
                        MediaType.parse(mime == null ? "application/octet-stream" : mime), files[i]));
            }
            // The tag lets the caller identify or cancel this call through OkHttp.
            deliver(new Request.Builder().url(redirect(url)).post(builder.build()).tag(tag).build(), callback);
        }

        public <T> void postAsyn(String url, String fileKey, File file, Map<String, String> params,
                                 ResultCallback<T> callback, Object tag) {
            // Wraps one file in one-element arrays so both overloads share a single code path.
            postAsyn(url, new String[]{fileKey}, new File[]{file}, params, callback, tag);
        }
    }

    /**
     * Runs the call on OkHttp's threads; an IO failure, an HTTP error status, an empty body or a
     * body that does not parse into the callback's type goes to onError, else onResponse, both on
     * the main thread.
     */
    private static <T> void deliver(final Request request, final ResultCallback<T> callback) {
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request failed, IOException e) {
                sendFailed(failed, e, callback);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    // The body is read before the status check so an error message can include the
                    // server's text; string() consumes and closes the body.
                    String body = response.body().string();
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + ": " + body);
                    }
                    // Gson returns null for an empty body, and the next check turns that into an
                    // error.
                    T result = mGson.fromJson(body, callback.mType);
                    if (result == null) {
                        throw new IOException("empty response body");
                    }
                    sendSuccess(result, callback);
                } catch (IOException | JsonParseException e) {
                    // Parse failures report the request taken from the response, just as network
                    // failures report the failed request.
                    sendFailed(response.request(), e, callback);
                }
            }
        });
    }

    private static <T> void sendFailed(final Request request, final Exception e, final ResultCallback<T> callback) {
        // Posting to the main looper lets onError and onResponse update views directly.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(request, e);
            }
        });
    }

    private static <T> void sendSuccess(final T result, final ResultCallback<T> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(result);
            }
        });
    }

    /**
     * 请求回调, 以匿名子类的泛型参数 (如 M_Bean&lt;ArrayList&lt;Alert&gt;&gt;) 作为 JSON 的解析类型
     */
    public static abstract class ResultCallback<T> {
        final Type mType;

        public ResultCallback() {
            // Works only when the subclass gives a concrete type argument: new
            // ResultCallback<M_Bean<String>>(){} yields M_Bean<String>, but a raw subclass makes
            // the cast throw ClassCastException.
            mType = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        }

        public abstract void onError(Request request, Exception e);

        public abstract void onResponse(T response);
    }
}
