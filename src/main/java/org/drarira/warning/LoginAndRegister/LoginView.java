/*
 * Contract that lets LoginPresenter read credentials and coordinates from LoginActivity and report
 * validation and login outcomes back.
 */
package org.drarira.warning.LoginAndRegister;

public interface LoginView {

    String getPhoneNumber();

    String getPassword();

    void showPhoneNoError(int cause);

    void showPasswordError(int cause);

    void loginSucceed();

    void loginFaild(String reason);
    double getLatitude();
    double getLongitude();
}
