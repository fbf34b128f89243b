/*
 * Asks the server whether a newer app build exists. doCheckUpdate reads the installed versionName
 * through PackageManager, posts it as "ver" to the update endpoint, and on a response code of
 * "10000" hands the link from the result payload to ICheckUpdateView.needUpdate. Any other code
 * and any network error are only logged, so the view hears nothing in those cases.
 */
package org.drarira.warning.Main;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.squareup.okhttp.Request;

import java.util.HashMap;
import java.util.Map;

import org.drarira.Bean.M_Bean;
import org.drarira.Bean.update;
import org.drarira.Utils.MyLog;
import org.drarira.Utils.OkHttpClientManager;

public class ChechUpatePresenter {
    private ICheckUpdateView mView;
    private Context mContext;
    private static final String TAG = "Update";

    public ChechUpatePresenter(ICheckUpdateView view, Context context) {
        this.mView = view;
        this.mContext = context;
    }

    public void doCheckUpdate() {
        PackageInfo packageInfo = null;
        try {
            PackageManager manager = mContext.getPackageManager();
            // The lookup uses this app's own package name, so it describes the running install.
            packageInfo = manager.getPackageInfo(mContext.getPackageName(), 1);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Map<String, String> fileMap = new HashMap<>();
        fileMap.put("ver", packageInfo.versionName);
        OkHttpClientManager.postAsyn("https://203.0.113.26/index.php/Api/Update/autoupdate", fileMap, new OkHttpClientManager.ResultCallback<M_Bean<update>>() {
            @Override
            public void onError(Request request, Exception e) {
                MyLog.w(TAG, e.toString());
            }

            @Override
            public void onResponse(M_Bean<update> response) {
                switch (response.getCode()) {
                    case "10000":
                        MyLog.w(TAG, "需要更新啊");
                        // Here getResultCode returns the parsed payload object, not a code; its
                        // link is the value the view receives.
                        String path = response.getResultCode().getLink();
                        mView.needUpdate(path);
                        break;
                    default:
                        MyLog.w(TAG, "不用更新啊");
                        break;
                }
            }
        });
    }
}
