/*
 * Holds the phone-change logic behind ChangeUserPhoneView. getCode checks the number's format and
 * asks the server to send a code. dobind posts the number, the code and the login token. Both
 * report back only through the view, and any reply code other than 10000 reaches the view as the
 * server's error message.
 */
package org.drarira.warning.person;

import android.content.Context;

import com.squareup.okhttp.Request;

import java.util.HashMap;
import java.util.Map;

import org.drarira.Bean.M_Bean;
import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.GeneralUtil;
import org.drarira.Utils.MyLog;
import org.drarira.Utils.OkHttpClientManager;
import org.drarira.warning.R;

public class ChangeUserPhonePresenter {
	private static final String TAG = "ChangeUserPhonePresenter";
	private DRARIRAConfig drariraConfig;
	private ChangeUserPhoneView mView;

	public ChangeUserPhonePresenter(ChangeUserPhoneView regisetView, Context context) {
		this.mView = regisetView;
		drariraConfig = DRARIRAConfig.getInstance(context);
	}

	public void getCode(final String type) {
		String phone_nuber = this.mView.getPhoneNumber();
		// A number that fails the format check never reaches the server; the view only gets the
		// format-error toast.
		if (GeneralUtil.isPhoneNum(phone_nuber)) {
			Map<String, String> map = new HashMap<>();
			map.put("mobile", phone_nuber);
			map.put("ccserm", "YOUR_CCSERM_KEY");
			map.put("type", type);
			OkHttpClientManager.postAsyn("https://203.0.113.10/index.php/Api/Public/getCode", map, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
				// A network failure is only logged, so the countdown does not start and the user
				// sees no message.
				public void onError(Request request, Exception e) {
					MyLog.e(TAG, e.toString());
				}

				public void onResponse(M_Bean<String> response) {
					if (response.getCode().equals("10000")) {
						ChangeUserPhonePresenter.this.mView.getPhoneNumberSuccess();
						ChangeUserPhonePresenter.this.mView.showToast(R.string.message_successed);
						return;
					}
					ChangeUserPhonePresenter.this.mView.showError(response.getMessage());
				}
			});
			return;
		}
		this.mView.showToast(R.string.phone_type_error);
	}

	public void dobind() {
		final String phoneNo = this.mView.getPhoneNumber();
		final String authCode = this.mView.getAuthCode();
		// Only emptiness is checked here; the number's format is checked in getCode.
		if (GeneralUtil.isEmpty(authCode) || GeneralUtil.isEmpty(phoneNo)) {
			this.mView.showToast(R.string.besure_message);
			return;
		}
		final Map<String, String> map = new HashMap<>();
		map.put("token", drariraConfig.getToken());
		map.put("ccserm", "YOUR_CCSERM_KEY");
		map.put("mobile", phoneNo);
		map.put("code", authCode);
		for (String key : map.keySet()) {
			// token and verification code are not written to the log
			String value = ("token".equals(key) || "code".equals(key)) ? "***" : map.get(key);
			MyLog.d(TAG, key + " == " + value);
		}
		OkHttpClientManager.postAsyn("https://203.0.113.10/index.php/Api/Userinfo/revisemobile", map, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
			// As in getCode, a failed request reaches the view with no message.
			public void onError(Request request, Exception e) {
				MyLog.e(TAG, e.toString());
				e.printStackTrace();
			}

			public void onResponse(M_Bean<String> response) {
				if (response.getCode().equals("10000")) {
					ChangeUserPhonePresenter.this.mView.bindSucceed();
					return;
				}
				// Logs the message with the reply code appended, then shows the message alone.
				MyLog.d("REGISTER", response.getMessage() + response.getCode());
				ChangeUserPhonePresenter.this.mView.showError(response.getMessage());
			}
		});
	}
}
