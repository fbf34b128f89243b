/*
 * Custom dialog assembled from a Builder. The constructor copies the builder's title, text and
 * button settings into the eid_prompt_dlg layout, hiding the text when it is null. Each button is
 * hidden when it has no listener. A click passes this dialog and BUTTON_POSITIVE or
 * BUTTON_NEGATIVE to the listener, which decides whether to dismiss.
 */
package org.drarira.warning.Eid;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.drarira.warning.R;

/**
 * 提示对话框: 标题、提示文字和至多两个按钮; 按下按钮不自动关闭, 由按钮的监听决定
 */
public class MyPromptDlg extends Dialog {

	private final TextView titleView;

	protected MyPromptDlg(Builder b) {
		super(b.context, R.style.dialog);
		setContentView(R.layout.eid_prompt_dlg);
		titleView = (TextView) findViewById(R.id.dlg_title);
		titleView.setText(b.title);
		TextView textView = (TextView) findViewById(R.id.dlg_text);
		textView.setText(b.text);
		textView.setVisibility(b.text == null ? View.GONE : View.VISIBLE);
		setButton(R.id.dlg_positive, b.positiveText, b.positiveListener, BUTTON_POSITIVE);
		setButton(R.id.dlg_negative, b.negativeText, b.negativeListener, BUTTON_NEGATIVE);
	}

	private void setButton(int id, String text, final OnClickListener listener, final int which) {
		TextView button = (TextView) findViewById(id);
		// Hiding listener-less buttons means the click handler below only fires where a listener
		// exists.
		button.setVisibility(listener == null ? View.GONE : View.VISIBLE);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(MyPromptDlg.this, which);
			}
		});
	}

	@Override
	public void setTitle(CharSequence title) {
		// Writes to the layout's title view instead of the window title.
		titleView.setText(title);
	}

	public static class Builder {
		protected final Context context;
		private String title, text, positiveText, negativeText;
		private OnClickListener positiveListener, negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int titleId) {
			return setTitle(context.getString(titleId));
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setText(String text) {
			this.text = text;
			return this;
		}

		public Builder setPositiveButton(String text, OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		/**
		 * Each call builds a new dialog from the builder's current values.
		 */
		public MyPromptDlg create() {
			return new MyPromptDlg(this);
		}
	}
}
