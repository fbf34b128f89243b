/*
 * Reports the stored location to the server and uses the reply to detect a lost login. doLonLat
 * reads the token, latitude and longitude from the DRARIRAConfig singleton and posts them
 * asynchronously. It calls CheckLoginView.LoginFailed only when the response code is "40000"; a
 * "10000" reply, any other code and network errors cause no action.
 */
package org.drarira.warning.Main;

import android.content.Context;

import com.squareup.okhttp.Request;

import java.util.HashMap;
import java.util.Map;

import org.drarira.Bean.M_Bean;
import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.OkHttpClientManager;

public class CheckLoginPresenter {
    private Context context;
    private CheckLoginView mView;
    private DRARIRAConfig drariraConfig;

    public CheckLoginPresenter(CheckLoginView view, Context context) {
        this.mView = view;
        this.context = context;
        drariraConfig = DRARIRAConfig.getInstance(context);
    }

    public void doLonLat() {
        Map<String, String> pairs = new HashMap<>();
        pairs.put("token", drariraConfig.getToken());
        pairs.put("ccserm", "CCSERM_KEY_PLACEHOLDER");
        // Latitude and longitude become strings by concatenation with an empty string, so they are
        // sent in their default text form.
        pairs.put("lat", drariraConfig.getLatitude() + "");
        pairs.put("lon", drariraConfig.getLongitude() + "");
        OkHttpClientManager.postAsyn("https://203.0.113.26/index.php/Api/Userinfo/userLonLat", pairs, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {

            }

            @Override
            public void onResponse(M_Bean<String> response) {
                switch (response.getCode()) {
                    case "40000":
                        mView.LoginFailed();
                        break;
                    case "10000":

                        break;
                }
            }
        });
    }
}
