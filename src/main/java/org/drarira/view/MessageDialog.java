/*
 * Wraps an Android Dialog with a title line, a text field and confirm and cancel buttons.
 * setContent writes the title, the caller registers a Dialogcallback, and show displays the dialog
 * and sizes its window. Confirm passes the field's text to the callback without dismissing,
 * leaving closure to the caller; cancel just dismisses.
 */
package org.drarira.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import org.drarira.warning.R;

/**
 * 消息询问弹出
 * 
 * 
 */
public class MessageDialog {
	Context context;
	Dialog dialog;
	TextView sure, cancle, title;
	EditText editText;
	Dialogcallback dialogcallback;

	public MessageDialog(Context con) {

		this.context = con;
		dialog = new Dialog(context, R.style.dialog);
		dialog.setContentView(R.layout.messagedialog);
		title = (TextView) dialog.findViewById(R.id.dialog_title);
		sure = (TextView) dialog.findViewById(R.id.button_sure);
		editText = (EditText) dialog.findViewById(R.id.editText1);
		cancle = (TextView) dialog.findViewById(R.id.button_cancle);
		sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Exceptions thrown by the callback are caught and printed, as is the
				// NullPointerException raised if no callback was set; the dialog remains visible
				// either way.
				try {
					dialogcallback.dialogdo(editText.getText().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setDialogCallback(Dialogcallback dialogcallback) {
		this.dialogcallback = dialogcallback;
	}

	/**
	 * Writes into the title view, not into the editable field.
	 */
	public void setContent(String s) {
		title.setText(s);
	}

	public String getText() {
		return editText.getText().toString();
	}

	public EditText getEditText() {
		return editText;
	}

	public interface Dialogcallback {
		void dialogdo(String result) throws Exception;

	}

	/**
	 * show must receive an Activity because its WindowManager supplies the display width. The
	 * dialog is shown before its attributes change.
	 */
	public void show(Activity activity) {
		dialog.show();
		setDialogWindowAttr(dialog, context, activity);
	}

	public void hide() {
		dialog.hide();
	}

	public void dismiss() {
		dialog.dismiss();
	}

	public void setDialogWindowAttr(Dialog dlg, Context ctx, Activity activity) {
		Window window = dlg.getWindow();
		WindowManager m = activity.getWindowManager();
		WindowManager.LayoutParams lp = window.getAttributes();
		Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
		lp.gravity = Gravity.CENTER;
		// For example, 1080 pixels gives 918.
		lp.width = (int) (d.getWidth() * 0.85); // 宽度设置为屏幕的0.85
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dlg.getWindow().setAttributes(lp);
	}
}
