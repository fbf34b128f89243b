/*
 * Validates login input, posts the login form and persists the session; it also uploads
 * coordinates for the logged-in user. doLogin reads the fields through LoginView and checks, in
 * order, for an empty phone, a length other than 11 and an empty password. On a "10000" response
 * it saves the returned token, phone number and login flag in DRARIRAConfig before calling
 * loginSucceed. doLonLat sends the saved token, so it depends on a prior successful login.
 */
package org.drarira.warning.LoginAndRegister;

import android.content.Context;
import android.text.TextUtils;

import com.squareup.okhttp.Request;

import java.util.HashMap;
import java.util.Map;

import org.drarira.Bean.M_Bean;
import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.MD5Util;
import org.drarira.Utils.MyLog;
import org.drarira.Utils.OkHttpClientManager;
import org.drarira.warning.DrariraApplication;
import org.drarira.warning.R;

public class LoginPresenter {

    private static final String TAG = "LoginPresenter";

    private LoginView mView;

    private DRARIRAConfig drariraConfig;

    public LoginPresenter(LoginView view,Context context){
        mView = view;
        // The config is obtained with the application context; the constructor's context argument
        // is unused.
        drariraConfig = DRARIRAConfig.getInstance(DrariraApplication.context);
    }

    /**
     * 登录操作
     */
    public void doLogin(){
        // Trimming means surrounding spaces do not count toward the 11-character check; for
        // example, 11 digits followed by a space still pass.
        final String phoneNo = mView.getPhoneNumber().trim();
        String password = mView.getPassword();

        // Once set, cancel skips the later checks, so only the first failing check shows an error.
        boolean cancel = false;

        if (TextUtils.isEmpty(phoneNo)){
            mView.showPhoneNoError(R.string.error_field_phoneempty);
            cancel = true;
        }
        // Only the length is checked, not whether the characters are digits.
        if (!cancel && phoneNo.length()!=11){
            mView.showPhoneNoError(R.string.error_phone_number_require_11);
            cancel = true;
        }
        if (!cancel && TextUtils.isEmpty(password)){
            mView.showPasswordError(R.string.error_field_passwordempty);
            cancel = true;
        }
        if (!cancel){
            Map<String,String> map = new HashMap<>();
            map.put("ccserm","YOUR_CCSERM_KEY");
            map.put("mobile",phoneNo);
            map.put("pwd",MD5Util.ToMD5(password));
            // "hx" carries the device token stored in DRARIRAConfig.
            map.put("hx",drariraConfig.getDiviceToken());
            OkHttpClientManager.postAsyn("https://203.0.113.10/index.php/Api/Userinfo/login",
                    map,new OkHttpClientManager.ResultCallback<M_Bean<String>>(){

                        @Override
                        public void onError(Request request, Exception e) {
                            MyLog.e("okhttp",e.toString());
                            e.printStackTrace();

                        }

                        @Override
                        public void onResponse(M_Bean<String> bean) {
                            if (bean.getCode().equals("10000")){
                                // The result code is saved as the session token that doLonLat
                                // later sends.
                                drariraConfig.saveToken(bean.getResultCode());
                                // Saved so LoginActivity can prefill this number on the next
                                // launch.
                                drariraConfig.savePhoneNumber(phoneNo);
                                drariraConfig.setIsLogin(true);
                                mView.loginSucceed();
                            }else{
                                mView.loginFaild(bean.getMessage());
                            }
                        }
                    });
        }


    }
    public void doLonLat(){
        // Casting to float before string conversion shortens the text; for example, 39.904200001
        // becomes "39.9042".
        String lat = ""+(float)mView.getLatitude();
        String lon = ""+(float)mView.getLongitude();
        Map<String,String> map = new HashMap<>();
        map.put("token",drariraConfig.getToken());
        map.put("ccserm","YOUR_CCSERM_KEY");
        map.put("lat",lat);
        map.put("lon",lon);
        OkHttpClientManager.postAsyn("https://203.0.113.10/index.php/Api/Userinfo/userLonLat",
                map,new OkHttpClientManager.ResultCallback<M_Bean<String>>(){

                    // Both callbacks are empty, so the upload's outcome has no effect on the app.
                    @Override
                    public void onError(Request request, Exception e) {
                    }
                    @Override
                    public void onResponse(M_Bean<String> response) {
                    }
                });
    }
}
