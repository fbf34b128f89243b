/*
 * PIN prompt built on MyPromptDlg. The constructor is reachable only through Builder.create, and
 * it reveals the dlg_pin field in the shared prompt layout; getPIN returns that field's current
 * text.
 */
package org.drarira.warning.Eid;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import org.drarira.warning.R;

/**
 * 输入eID卡PIN码的对话框
 */
public class MyPINDlg extends MyPromptDlg {

	private final EditText pinView;

	private MyPINDlg(Builder b) {
		super(b);
		pinView = (EditText) findViewById(R.id.dlg_pin);
		pinView.setVisibility(View.VISIBLE);
	}

	public String getPIN() {
		return pinView.getText().toString();
	}

	/** 每次弹出时清空上次输入的PIN码 */
	@Override
	public void show() {
		pinView.setText("");
		super.show();
	}

	public static class Builder extends MyPromptDlg.Builder {

		public Builder(Context context) {
			super(context);
		}

		/**
		 * These overloads take string resource ids and pass the resolved text to the String
		 * versions.
		 */
		public Builder setPositiveButton(int textId, OnClickListener listener) {
			setPositiveButton(context.getString(textId), listener);
			return this;
		}

		public Builder setNegativeButton(int textId, OnClickListener listener) {
			setNegativeButton(context.getString(textId), listener);
			return this;
		}

		@Override
		public MyPINDlg create() {
			return new MyPINDlg(this);
		}
	}
}
