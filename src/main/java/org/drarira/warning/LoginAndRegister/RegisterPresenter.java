/*
 * Drives a phone registration screen through the RegisterView interface. getCode checks the phone
 * number read from the view and asks the server to send a verification code, and doRegister posts
 * the phone, code and hashed password to the register endpoint. Both methods build a form map,
 * post it asynchronously through OkHttpClientManager and report back to the view from the
 * callback. A response code of "10000" takes the success path, and any other code passes the
 * server message to a failure method on the view.
 */
package org.drarira.warning.LoginAndRegister;

import android.content.Context;

import com.squareup.okhttp.Request;

import java.util.HashMap;
import java.util.Map;

import org.drarira.Bean.M_Bean;
import org.drarira.Utils.GeneralUtil;
import org.drarira.Utils.MD5Util;
import org.drarira.Utils.MyLog;
import org.drarira.Utils.OkHttpClientManager;
import org.drarira.warning.R;

public class RegisterPresenter {
    private RegisterView mView;
    private final static String TAG = "getauthcode";


    /**
     * The Context argument is accepted but not kept; only the view is stored.
     */
    public RegisterPresenter(RegisterView view, Context context) {
        this.mView = view;

    }

    /**
     * type is forwarded unchanged as the request's "type" field. getPhoneNumberSuccess is called
     * before the request is sent, so the view hears of a valid number even if the request later
     * fails.
     */
    public void getCode(String type) {
        String phone_nuber = mView.getPhoneNumber();
        if (!GeneralUtil.isPhoneNum(phone_nuber)) {
            mView.showToast(R.string.phone_type_error);
        } else {
            mView.getPhoneNumberSuccess();
            Map<String, String> map = new HashMap();
            map.put("ccserm", "CCSERM_KEY_PLACEHOLDER");
            map.put("mobile", phone_nuber);
            map.put("type", type);
            OkHttpClientManager.postAsyn("https://203.0.113.26/index.php/Api/Public/getCode", map, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
                // Network failures are only logged here; unlike the register request, the view is
                // not told.
                @Override
                public void onError(Request request, Exception e) {
                    MyLog.e("okhttp", e.toString());
                    e.printStackTrace();

                }

                @Override
                public void onResponse(M_Bean<String> response) {
                    if (response.getCode().equals("10000")) {

                        mView.showToast(R.string.message_successed);
                    } else {
                        MyLog.d("REGISTER", response.getMessage());
                        mView.getAuthCodeFaild(response.getMessage());
                    }

                }


            });


        }
    }

    public void doRegister() {
        String phoneNo = mView.getPhoneNumber();
        String authCode = mView.getAuthCode();
        String password = mView.getPassword();
        // Registration goes ahead only when phone, code and password are all non-empty per
        // GeneralUtil.isEmpty. The phone format check from getCode is not repeated here, so an
        // invalid number reaches the server.
        if (!(GeneralUtil.isEmpty(authCode) || GeneralUtil.isEmpty(password) || GeneralUtil.isEmpty(phoneNo))) {
            Map<String, String> paramsMap = new HashMap();
            paramsMap.put("ccserm", "CCSERM_KEY_PLACEHOLDER");
            paramsMap.put("mobile", phoneNo);
            paramsMap.put("code", authCode);
            // The password is sent as its MD5Util.ToMD5 digest, not as typed.
            paramsMap.put("pwd", MD5Util.ToMD5(password));
            // The type is fixed at "3" for this request, whereas getCode takes it from its caller.
            paramsMap.put("type", "3");
            OkHttpClientManager.postAsyn("https://203.0.113.26/index.php/Api/Userinfo/register", paramsMap, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
                @Override
                public void onError(Request request, Exception e) {
                    MyLog.e("okhttp", e.toString());
                    e.printStackTrace();
                    mView.showNetWorkError();
                }

                @Override
                public void onResponse(M_Bean<String> response) {
                    if (response.getCode().equals("10000")) {
                        mView.registerSucceed();
                    } else {
                        MyLog.d("REGISTER", response.getMessage()+response.getCode());
                        mView.registerFaild(response.getMessage());
                    }
                }
            });
        } else {
            mView.showToast(R.string.besure_message);
        }

    }
}
