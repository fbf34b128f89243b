/*
 * Wraps an Android Dialog with a title, a text field and confirm and cancel buttons. The caller
 * sets the title via setContent, registers a Dialogcallback, and calls show, which displays the
 * dialog and sizes its window. Confirm hands the field's text to the callback and then always
 * dismisses.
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
 * 创建dialog窗口
 * 
 * 
 */
public class MyDialog {
	Context context;
	Dialog dialog;
	TextView sure, cancle, title;
	EditText editText;
	Dialogcallback dialogcallback;

	public MyDialog(Context con) {

		this.context = con;
		dialog = new Dialog(context, R.style.dialog);
		dialog.setContentView(R.layout.dialog);
		title = (TextView) dialog.findViewById(R.id.dialog_title);
		sure = (TextView) dialog.findViewById(R.id.button_sure);
		editText = (EditText) dialog.findViewById(R.id.editText1);
		cancle = (TextView) dialog.findViewById(R.id.button_cancle);
		sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Exceptions from the callback are caught and printed so that dismiss below still
				// runs. This includes the NullPointerException raised when no callback is
				// registered.
				try {
					dialogcallback.dialogdo(editText.getText().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Dismisses even when the callback failed, so the callback cannot keep the dialog
				// open to reject input.
				dismiss();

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
	 * Attributes are set after dialog.show(). The Activity supplies the WindowManager used to read
	 * the display width.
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
		// For example, 1080 pixels wide gives 918.
		lp.width = (int) (d.getWidth() * 0.85); // 宽度设置为屏幕的0.85
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dlg.getWindow().setAttributes(lp);
	}
}
