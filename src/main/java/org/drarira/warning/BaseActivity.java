/*
 * Base screen that shares one nestable wait dialog and mirrors the window title into the layout's
 * toolbar_title view. Start and stop calls must come in pairs, and onDestroy dismisses any dialog
 * still showing.
 */
package org.drarira.warning;

import android.app.ProgressDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * 各界面的基类: 等待框与标题栏标题
 */
public class BaseActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;
    /** 未结束的 startProgressDialog 次数, 为 0 时关闭等待框 */
    private int progressDepth;

    protected void startProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("请稍候...");
            progressDialog.setCancelable(false);
        }
        // Example: start, start, stop leaves depth 1 and the dialog up; the next stop reaches 0
        // and dismisses it, and a stop at depth 0 is ignored.
        if (progressDepth++ == 0 && !isFinishing()) {
            progressDialog.show();
        }
    }

    protected void stopProgressDialog() {
        if (progressDepth > 0 && --progressDepth == 0 && progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /** 布局设定后标题栏先显示本界面在清单中的名称 (android:label) */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Re-applies the current title now that the layout, and its toolbar_title view, exist.
        setTitle(getTitle());
    }

    /** 标题写入布局中标题栏 (title_bar) 的 toolbar_title */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        TextView titleView = (TextView) findViewById(R.id.toolbar_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
