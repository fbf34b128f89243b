/*
 * Wraps an Android Dialog offering two actions and a cancel button. The constructor inflates the
 * layout and wires the buttons, and the caller registers a Dialogcallback. The caller then calls
 * show, which displays the dialog and sizes its window. Each action button reports a fixed code to
 * the callback and then dismisses; cancel only dismisses.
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
import android.widget.TextView;

import org.drarira.warning.R;

public class ChildrenDialog {
	Context context;
	Dialog dialog;
	TextView setNum1, delete, cancle;
	Dialogcallback dialogcallback;

	public ChildrenDialog(Context con) {
		context = con;
		dialog = new Dialog(context, R.style.dialog);
		dialog.setContentView(R.layout.children_manage_dialog);
		setNum1 = (TextView) dialog.findViewById(R.id.dialog_set);
		delete = (TextView) dialog.findViewById(R.id.dialog_delete);
		cancle = (TextView) dialog.findViewById(R.id.dialog_quxiao);
		setNum1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends "0". setDialogCallback must have been called first, or this line throws
				// NullPointerException before dismiss runs.
				dialogcallback.dialogdo("0");
				dismiss();
			}
		});
		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends "1" for the delete button.
				dialogcallback.dialogdo("1");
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

	public interface Dialogcallback {
		public void dialogdo(String remark);

	}

	public void show(Activity activity) {
		dialog.show();
		// Window attributes are applied after show, once the dialog is on screen.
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
		// For example, a display 1080 pixels wide gives a width of 648 pixels.
		lp.width = (int) (d.getWidth() * 0.60); // 宽度设置为屏幕的0.6
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dlg.getWindow().setAttributes(lp);
	}
}
