/*
 * Collects a name and ID-card number and submits them for real-name verification, or sends the
 * user to an NFC reader screen or a camera scan screen instead. Every click goes through onClick.
 * The submit path checks both fields, then posts them, and its callback stores the authenticated
 * flag in DRARIRAConfig and closes the screen. The scan path needs the camera permission first:
 * when it is missing, the request is made here and onRequestPermissionsResult opens the scan
 * screen once the permission is granted.
 */
package org.drarira.warning.person;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.telvotec.tools.nfc.NFCManager;

import com.squareup.okhttp.Request;

import java.util.HashMap;
import java.util.Map;

import org.drarira.Bean.M_Bean;
import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.GeneralUtil;
import org.drarira.Utils.MyLog;
import org.drarira.Utils.OkHttpClientManager;
import org.drarira.Utils.ToastShow;
import org.drarira.warning.BaseActivity;
import org.drarira.warning.Eid.ReadWithNFCActivity;
import org.drarira.warning.Eid.ScanActivity;
import org.drarira.warning.R;

public class RealNameAcitivity extends BaseActivity implements View.OnClickListener {
    private TextView back, scan, nfc;
    private Button send;
    private EditText name, idcard;
    /**
     * Request code that links the camera permission request in onClick to its answer in
     * onRequestPermissionsResult; any other code there goes to the superclass.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 0x1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_real_name);
        initview();
    }

    private void initview() {
        name = (EditText) findViewById(R.id.put_your_name);
        idcard = (EditText) findViewById(R.id.put_your_id);
        send = (Button) findViewById(R.id.send_real);
        nfc = (TextView) findViewById(R.id.nfc_real);
        scan = (TextView) findViewById(R.id.scan_real);
        back = (TextView) findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);
        send.setOnClickListener(this);
        back.setOnClickListener(this);
        nfc.setOnClickListener(this);
        scan.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_real:
                do_real_name();
                break;
            case R.id.nfc_real:
                // NFC availability is checked before the reader screen is opened, so a device
                // without it gets a toast asking for another method instead.
                NFCManager nfcMgr = NFCManager.getInstance(this);
                if (!nfcMgr.isAvailable()) {
                    ToastShow.getInstance(this).toastShow("您的手机不支持NFC功能，请选择其他方式认证。");
                } else {
                    Intent intent = new Intent(this, ReadWithNFCActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.scan_real:
                int camera = ContextCompat.checkSelfPermission(RealNameAcitivity.this, Manifest.permission.CAMERA);
                // Without the camera permission the scan screen is not opened here; the break
                // leaves the switch, and onRequestPermissionsResult opens the screen if the user
                // grants it.
                if (camera != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(RealNameAcitivity.this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
                    break;
                }

                Intent inten1 = new Intent(this, ScanActivity.class);
                startActivity(inten1);
                break;
            case R.id.back:
                RealNameAcitivity.this.finish();
                break;
            default:
                break;
        }
    }

    private void do_real_name() {
        String user_name = name.getText().toString();
        String user_id = idcard.getText().toString();
        // The name is checked before the ID number, so when both are empty only the name message
        // is shown.
        if (GeneralUtil.isEmpty(user_name)) {
            ToastShow.getInstance(this).toastShow("姓名不能为空");
        } else if (GeneralUtil.isEmpty(user_id)) {
            ToastShow.getInstance(this).toastShow("请输入你的身份证号");

        } else {
            Map<String, String> map = new HashMap<String, String>();
            map.put("ccserm", "YOUR_CCSERM_KEY");
            // Logs only whether a token is stored, never the token itself.
            MyLog.d("token", GeneralUtil.isEmpty(DRARIRAConfig.getInstance(this).getToken()) ? "empty" : "set");
            map.put("token", DRARIRAConfig.getInstance(this).getToken());
            map.put("name", user_name);
            map.put("idcard", user_id);
            // The callbacks below handle the reply; the form fields are not cleared, so a failed
            // request can be sent again as typed.
            OkHttpClientManager.postAsyn("https://203.0.113.10/index.php/Api/Userinfo/idApprove", map, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
                @Override
                public void onError(Request request, Exception e) {
                    // Failures are only logged; the user sees no toast.
                    MyLog.e("okhttp", e.toString());
                    e.printStackTrace();
                }

                @Override
                public void onResponse(M_Bean<String> bean) {
                    // Only code "10000" counts as success: it stores the authenticated flag, which
                    // SettingPerinfoActivity reads to refuse a second verification, then closes
                    // this screen. Any other code shows the server's message.
                    if (bean.getCode().equals("10000")) {
                        ToastShow.getInstance(RealNameAcitivity.this).toastShow("恭喜你认证成功");
                        DRARIRAConfig.getInstance(RealNameAcitivity.this).setIsAuthed(true);
                        finish();

                    } else {
                        ToastShow.getInstance(RealNameAcitivity.this).toastShow(bean.getMessage());
                    }

                }
            });
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Both the request code and a non-empty grant array must match; a dismissed permission
        // dialog can deliver an empty array, which goes to the superclass instead of opening the
        // scanner.
        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent inten1 = new Intent(this, ScanActivity.class);
            startActivity(inten1);
        }else{
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
