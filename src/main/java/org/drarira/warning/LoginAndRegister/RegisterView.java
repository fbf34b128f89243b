/*
 * Callbacks RegisterPresenter uses to read the phone, code and password fields and to report the
 * validation, code-request and registration results.
 */
package org.drarira.warning.LoginAndRegister;

public interface RegisterView {

    void showToast(int id);

    void getPhoneNumberSuccess();

    void getAuthCodeFaild(String str);

    void registerSucceed();

    void registerFaild(String str);

    String getPhoneNumber();

    String getAuthCode();

    String getPassword();

    void showNetWorkError();
}
