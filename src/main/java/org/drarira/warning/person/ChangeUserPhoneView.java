/*
 * Callbacks and input getters the phone-change presenter uses to reach its screen.
 */
package org.drarira.warning.person;

public interface ChangeUserPhoneView {
	void bindSucceed();

	String getAuthCode();

	String getPhoneNumber();

	void getPhoneNumberSuccess();

	void showError(String str);

	void showNetWorkError();

	void showToast(int i);
}
