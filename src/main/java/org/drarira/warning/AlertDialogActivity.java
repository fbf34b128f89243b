/*
 * Shows a guardianship invitation built from the Intent extras and sends the user's answer. Both
 * buttons share onClick, which posts chldid, the stored token and a type to the isInviteY endpoint
 * while a progress dialog is shown. The server message is shown as a toast. On code "10000" a
 * ChildrenListEvent goes to the default EventBus and the activity finishes; any other code keeps
 * it open so the user can answer again.
 */
package org.drarira.warning;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.squareup.okhttp.Request;

import java.util.HashMap;
import java.util.Map;

import org.drarira.Bean.M_Bean;
import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.OkHttpClientManager;
import org.drarira.Utils.ToastShow;
import org.drarira.event.ChildrenListEvent;
import org.greenrobot.eventbus.EventBus;

/**
 * 推送来的监护邀请 (extras uname, mobile, chldname, chldid): 接受或拒绝, Api/Family/isInviteY
 */
public class AlertDialogActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_dialog);
        setTitle("监护邀请");
        ((TextView) findViewById(R.id.invite_message)).setText(getIntent().getStringExtra("uname") + "（"
                + getIntent().getStringExtra("mobile") + "）邀请您成为" + getIntent().getStringExtra("chldname") + "的监护人");
        // Both buttons use the same handler, which tells them apart by view id.
        findViewById(R.id.invite_accept).setOnClickListener(this);
        findViewById(R.id.invite_refuse).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Map<String, String> map = new HashMap<>();
        map.put("chldid", getIntent().getStringExtra("chldid"));
        map.put("token", DRARIRAConfig.getInstance(this).getToken());
        // "1" accepts; any other view, here the refuse button, sends "2".
        map.put("type", v.getId() == R.id.invite_accept ? "1" : "2");
        map.put("ccserm", "YOUR_CCSERM_KEY");
        // The dialog stays up until one of the callbacks below stops it.
        startProgressDialog();
        OkHttpClientManager.postAsyn("https://203.0.113.26/index.php/Api/Family/isInviteY", map,
                new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        // A network or parse error only hides the dialog; no message is shown and
                        // the activity stays open.
                        stopProgressDialog();
                    }

                    @Override
                    public void onResponse(M_Bean<String> response) {
                        stopProgressDialog();
                        // The message is shown whether or not the code means success.
                        ToastShow.getInstance(AlertDialogActivity.this).toastShow(response.getMessage());
                        if (response.getCode().equals("10000")) {
                            EventBus.getDefault().post(new ChildrenListEvent());
                            finish();
                        }
                    }
                });
    }
}
