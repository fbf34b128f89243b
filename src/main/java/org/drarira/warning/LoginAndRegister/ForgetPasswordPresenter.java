/*
 * Performs the two network steps of password recovery: requesting an SMS code, then submitting a
 * new password together with that code. Both methods read input through ForgetPasswordView and
 * validate it locally. Each then posts a form asynchronously through OkHttpClientManager and
 * treats response code "10000" as success. Any other code sends the server's message to the
 * matching failure callback on the view.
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

public class ForgetPasswordPresenter {

    private static final String TAG = "ForgetPasswordPresenter";
    private ForgetPasswordView mView;

    /**
     * The context argument is not kept; only the view is used.
     */
    public ForgetPasswordPresenter(ForgetPasswordView view,Context context){
        mView = view;
    }

    /**
     * type is forwarded unchanged as the request's "type" field.
     */
    public void getCode(String type){
        String phone_nuber = mView.getPhoneNumber();
        // GeneralUtil.isPhoneNum gates the request; on failure the view shows phone_type_error and
        // nothing is sent.
        if (!GeneralUtil.isPhoneNum(phone_nuber)){
            mView.showToast(R.string.phone_type_error);
        }else{
            Map<String,String> map = new HashMap<>();
            map.put("ccserm","YOUR_CCSERM_KEY");
            map.put("mobile",phone_nuber);
            map.put("type",type);
            OkHttpClientManager.postAsyn("https://203.0.113.10/index.php/Api/Public/getCode",
                    map,new OkHttpClientManager.ResultCallback<M_Bean<String>>(){

                        @Override
                        public void onError(Request request, Exception e) {
                            MyLog.e(TAG,e.toString());
                        }

                        @Override
                        public void onResponse(M_Bean<String> bean) {
                            if (bean.getCode().equals("10000")){
                                // Starting the countdown before the success toast locks the link
                                // as soon as the server confirms.
                                mView.getPhoneNumberSuccess();
                                mView.showToast(R.string.message_successed);
                            }else{
                                MyLog.d("REGISTER",bean.getMessage());
                                mView.getAuthCodeFaild(bean.getMessage());
                            }
                        }
                    });
        }

    }

    public void doReset(){
        String phoneNo = mView.getPhoneNumber();
        String authCode = mView.getAuthCode();
        String password =  mView.getPassword();

        // Only checks for empty fields; if any is empty, showToast reports besure_message and also
        // dismisses the progress dialog the activity opened.
        if (GeneralUtil.isEmpty(authCode) || GeneralUtil.isEmpty(password) || GeneralUtil.isEmpty(phoneNo)){
            mView.showToast(R.string.besure_message);
        } else {
            Map<String,String> map = new HashMap<>();
            map.put("ccserm","YOUR_CCSERM_KEY");
            map.put("mobile",phoneNo);
            map.put("code",authCode);
            // The password is hashed with MD5Util before sending, and the same hash fills both
            // pwd1 and pwd2, so the two always match.
            map.put("pwd1",MD5Util.ToMD5(password));
            map.put("pwd2",MD5Util.ToMD5(password));
            OkHttpClientManager.postAsyn("https://203.0.113.10/index.php/Api/Userinfo/findPwd",
                    map,new OkHttpClientManager.ResultCallback<M_Bean<String>>(){

                        @Override
                        public void onError(Request request, Exception e) {
                            MyLog.e(TAG,e.toString());
                            e.printStackTrace();
                            // The error is routed to the view so the progress dialog is dismissed
                            // and a network message is shown.
                            mView.showNetWorkError();
                        }

                        @Override
                        public void onResponse(M_Bean<String> bean) {
                            if (bean.getCode().equals("10000")){
                                mView.resetSucceed();
                            }else{
                                MyLog.d("REGISTER",bean.getMessage()+bean.getCode());
                                // The server's message text is shown to the user as the failure
                                // reason.
                                mView.resetFaild(bean.getMessage());
                            }
                        }
                    });
        }

    }

}
