/*
 * Base for eID screens: it caches Resources in onCreate for subclasses and keeps one reusable wait
 * dialog whose message is set on every call.
 */
package org.drarira.warning.Eid;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * eID界面的基类: 资源与等待框
 */
public class BaseActivity extends AppCompatActivity {

	protected Resources res;
	private ProgressDialog progressDlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		res = getResources();
	}

	protected void showProgressDlg(String text) {
		if (progressDlg == null) {
			progressDlg = new ProgressDialog(this);
			progressDlg.setCancelable(false);
		}
		progressDlg.setMessage(text);
		if (!isFinishing()) {
			progressDlg.show();
		}
	}

	protected void hideProgressDlg() {
		// Not counted: one hide closes the dialog however many times it was shown.
		if (progressDlg != null) {
			progressDlg.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		hideProgressDlg();
		super.onDestroy();
	}
}
