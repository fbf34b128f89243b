/*
 * Contract between ForgetPasswordActivity and ForgetPasswordPresenter. The presenter pulls field
 * values through the getters and pushes outcomes back through the callbacks.
 */
package org.drarira.warning.LoginAndRegister;

public interface ForgetPasswordView {
    /**
     * 重置密码成功的回调
     */
    void resetSucceed();

    /**
     * 重置密码失败的回调
     * @param reason 失败的文案
     */
    void resetFaild(String reason);

    /**
     * 获得手机号码
     */
    String getPhoneNumber();

    /**
     * 获得验证码
     */
    String getAuthCode();

    /**
     * 获得密码
     */
    String getPassword();

    /**
     * 手机号码错误
     */
    void getPhoneNumberError();

    /**
     * 获取手机号码成功
     */
    void getPhoneNumberSuccess();

    /**
     * 获取手机验证码失败
     */
    void getAuthCodeFaild(String reason);

    /**
     * 服务器异常
     */
    void showNetWorkError();

    /**
     * 请输入所有的信息
     */
    void showinfoempty();

    /**
     * Takes a string resource id. The activity's implementation also dismisses any progress
     * dialog.
     */
    void showToast(int rid);
}
