/*
 * Wraps an Android Dialog holding one text field with confirm and cancel buttons. The constructor
 * wires the buttons, and the caller sets a Dialogcallback, then calls show to display the dialog
 * and size its window. Confirm hands the current text to the callback but leaves the dialog open,
 * so closing it after valid input is up to the caller via dismiss.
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
 * form编辑框弹出
 * 
 * 
 */
public class EditTextDialog {
	Context context;
	Dialog dialog;
	TextView sure, cancle;
	EditText editText;
	Dialogcallback dialogcallback;

	public EditTextDialog(Context con) {
		this.context = con;
		dialog = new Dialog(context, R.style.dialog);
		dialog.setContentView(R.layout.edittextdialog);
		sure = (TextView) dialog.findViewById(R.id.edit_sure);
		editText = (EditText) dialog.findViewById(R.id.et_content);
		cancle = (TextView) dialog.findViewById(R.id.edit_cancle);
		sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any exception from the callback is caught and printed, including the
				// NullPointerException raised when no callback was set; the dialog stays open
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

	public String getText() {
		return editText.getText().toString();
	}
	/**
	 * Exposes the field itself so callers can adjust it directly.
	 */
	public EditText getEditText(){
		return editText;
	}

	public interface Dialogcallback {
		void dialogdo(String result) throws Exception;

	}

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
		// For example, a display 1080 pixels wide gives 918.
		lp.width = (int) (d.getWidth() * 0.85); // 宽度设置为屏幕的0.85
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dlg.getWindow().setAttributes(lp);
	}
}
