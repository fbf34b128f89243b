/*
 * Lets the user edit the stored nickname. The field starts with the current value and the cursor
 * at its end. Save posts the new name with the login token. Only a 10000 reply stores the name
 * locally and closes the screen; any other reply shows the server's message and keeps the screen
 * open.
 */
package org.drarira.warning.person;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.okhttp.Request;

import java.util.HashMap;
import java.util.Map;

import org.drarira.Bean.M_Bean;
import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.OkHttpClientManager;
import org.drarira.Utils.ToastShow;
import org.drarira.warning.BaseActivity;
import org.drarira.warning.R;

public class ChangeUserNameActivity extends BaseActivity implements View.OnClickListener {


	private EditText username;
	private DRARIRAConfig drariraConfig;
	private TextView save;
	private TextView back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_name);
		
		getSupportActionBar();
		setTitle("修改姓名");
		this.drariraConfig = DRARIRAConfig.getInstance(this);
		save = (TextView) findViewById(R.id.save);
		back = (TextView) findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);
		save.setVisibility(View.VISIBLE);

		this.username = ((EditText) findViewById(R.id.user_nick_name));
		this.username.setText(this.drariraConfig.getUserNickName());
		// The stored nickname must be non-null, since its length is read here to place the cursor
		// after the last character.
		username.setSelection(this.drariraConfig.getUserNickName().length());
		save.setOnClickListener(this);
		back.setOnClickListener(this);
		
		

	}

	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		case R.id.back:
			finish();
			break;
		case R.id.save:

			doSave(this.username.getText().toString());

			break;

		}
	}

	/**
	 * The text is sent as it is, even when empty. It is written to the local config only after the
	 * server accepts it, so a rejected name never replaces the saved one.
	 */
	public void doSave(final String string) {

		final Map<String, String> map = new HashMap();
		map.put("ccserm", "YOUR_CCSERM_KEY");
		map.put("token", this.drariraConfig.getToken());
		map.put("nickname", string);
		OkHttpClientManager.postAsyn("https://203.0.113.10/index.php/Api/Userinfo/alterUserm", map,
				new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
					// A failed request leaves the screen open and shows no message.
					public void onError(Request request, Exception e) {
					}

					public void onResponse(M_Bean<String> response) {

						if (response.getCode().equals("10000")) {
							
							ChangeUserNameActivity.this.drariraConfig.setUserNickName(string);
							ChangeUserNameActivity.this.finish();

						} else {
							ToastShow
							.getInstance(ChangeUserNameActivity.this)
							.toastShow(
									response.getMessage());
						}
					}
				});
	}

}
