/*
 * Publishes an alert in two steps, with the SMS required first. The starting Intent's extras carry
 * the form map, the image paths and the SMS text. On its first press, the button opens an editable
 * dialog, checks the SEND_SMS permission and sends the text through SmsManager. sendReceiver turns
 * on send_status only when the send reports RESULT_OK. Later presses upload the alert, with images
 * or without them depending on frist. Both receivers are registered in onCreate and released in
 * onDestroy. A successful upload posts a CloseSendEvent on EventBus and finishes the screen.
 */
package org.drarira.warning.AlertManger;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.squareup.okhttp.Request;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.drarira.Bean.M_Bean;
import org.drarira.Utils.FileUtil;
import org.drarira.Utils.MyLog;
import org.drarira.Utils.OkHttpClientManager;
import org.drarira.Utils.ToastShow;
import org.drarira.event.CloseSendEvent;
import org.drarira.view.MessageDialog;
import org.drarira.view.SerializableMap;
import org.drarira.warning.BaseActivity;
import org.drarira.warning.R;
import org.greenrobot.eventbus.EventBus;

public class EnsureAlertActivity extends BaseActivity {
    private Button send_message;
    private TextView no_send_tip;
    /**
     * Holds the local image paths from the "filekey" extra. It is turned into the upload arrays
     * below.
     */
    private String [] key;
    private String baojing;
    private String TAG="EnsureAlertActivity";
    private final int MY_PERMISSIONS_REQUEST_SMS = 1;
    /**
     * Gates the upload. Only sendReceiver sets it, and only on RESULT_OK, so a failed or pending
     * SMS keeps the button in dialog mode.
     */
    private boolean send_status=false;

    /**
     * Is true when at least one image path was passed. It picks between the multipart upload and
     * the plain form post.
     */
    private boolean frist;
    /**
     * This empty map is replaced in onCreate by the one carried in the extras.
     */
    private Map<String, String> map= new HashMap<>();
    private String message;
    private String[] filekeys;
    private File[] files;
    private MessageDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ensurealert);
        // The extras must contain "map", "filekey" and "baojing". key.length and serializableMap
        // are used without null checks, so a missing entry throws here.
        Bundle bundle = getIntent().getExtras();
        SerializableMap serializableMap=(SerializableMap)bundle.get("map");
        key=bundle.getStringArray("filekey");
        baojing=bundle.getString("baojing");
        map=serializableMap.getMap();
        // An empty path array leaves filekeys and files null. That is consistent only because
        // frist is false and sendHaveAlert never reads them.
        if(key.length==0){
            frist =false;
        }else {
            frist=true;
            filekeys = new String[key.length];
            files = new File[key.length];
            // Paths ["/a.jpg", "/b.jpg"] give part names pic0 and pic1 paired with File objects
            // for those paths.
            for (int i = 0; i < key.length; i++) {
                filekeys[i] = "pic" + i;
                files[i] = new File(key[i]);
            }
        }
        send_message= (Button) findViewById(R.id.send_message);
        no_send_tip=(TextView)findViewById(R.id.no_send_tip);

        // The action strings must match the ones sendSmsMessage puts on its PendingIntents, or the
        // send result never reaches sendReceiver.
        registerReceiver(sendReceiver, new IntentFilter("com.send"));
        registerReceiver(delivery,new IntentFilter("com.delivery"));
        send_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (send_status) {
                   if(frist){
                       sendNewAlert();
                   }else{
                       sendHaveAlert();
                   }

                } else {
                    dialog = new MessageDialog(EnsureAlertActivity.this);
                    dialog.setContent("以下短信将发送至12110短信报警平台");
                    dialog.getEditText().setText(baojing);
                    // Places the cursor after the prefilled text so the user can append to it.
                    dialog.getEditText().setSelection(baojing.length());
                    dialog.setDialogCallback(new MessageDialog.Dialogcallback() {
                        @Override
                        public void dialogdo(String string) throws Exception {
                            // Without permission, it only starts the system request and leaves the
                            // dialog open. The grant callback does nothing, so the user must
                            // confirm again to send.
                            if (ContextCompat.checkSelfPermission(EnsureAlertActivity.this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(EnsureAlertActivity.this, new String[]{Manifest.permission.SEND_SMS}, MY_PERMISSIONS_REQUEST_SMS);
                            } else {
                                MyLog.d(TAG,"开始发送");
                                sendSmsMessage("12110",string);
                                dialog.dismiss();
                            }
                        }
                    });
                    dialog.show(EnsureAlertActivity.this);
                }
            }
        });
        no_send_tip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons just close this explanatory dialog, because the OK listener is
                // empty and Cancel has none.
                showMessageOKCancel("您可以在应用管理中心检查是否授予该APP短信发送权限，目前本平台上所有的预警信息都需要同步发送至12110短信报警平台，否则无法发布。", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
            }
        });
    }


    //短信功能
    private void sendSmsMessage(String address, String message) {
        SmsManager smsMgr = SmsManager.getDefault();
        Intent send=new Intent();
        send.setAction("com.send");
        // Both PendingIntents use request code 0, but their different actions keep them as
        // separate broadcasts.
        PendingIntent pi_send=PendingIntent.getBroadcast(this,0 ,send, 0);
        Intent delivery=new Intent();
        delivery.setAction("com.delivery");
        PendingIntent pi_delivery=PendingIntent.getBroadcast(this,0, delivery,0);
        try{
               // The outcome is delivered asynchronously to sendReceiver. An exception thrown here
               // is only logged, so send_status stays false and the user can retry.
               smsMgr.sendTextMessage(address, null, message, pi_send, pi_delivery);
        }catch(Exception e){
              MyLog.d(TAG, "发送异常");
        }

    }
    //申请权限回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_SMS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    BroadcastReceiver sendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(("com.send").equals(intent.getAction())){
                MyLog.d(TAG,getResultCode()+"");
            }
            try {
                // The result code comes from the system's sent broadcast. Only RESULT_OK unlocks
                // publishing. A generic failure or any other code shows a toast and leaves the
                // button in dialog mode.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        ToastShow.getInstance(EnsureAlertActivity.this).toastShow("短信发送成功，赶快发布预警信息吧");
                        send_status=true;
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        ToastShow.getInstance(EnsureAlertActivity.this).toastShow("短信发送失败，请重试");
                        break;
                    default:
                        ToastShow.getInstance(EnsureAlertActivity.this).toastShow("未知");
                        break;
                }
            }catch (Exception e){
                e.getStackTrace();
            }
        }
    };
    /**
     * Delivery reports are received but ignored. This receiver exists so the delivery
     * PendingIntent has a registered target that is released in onDestroy.
     */
    BroadcastReceiver delivery = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers were registered in onCreate. Unregistering them here ties their lifetime
        // to this activity.
        unregisterReceiver(sendReceiver);
        unregisterReceiver(delivery);
    }
    //确定/取消对话框
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("确定", okListener)
                .setNegativeButton("取消", null)
                .create()
                .show();
    }
    //带图片发布预警
    private void sendNewAlert() {
        // Sends the form map plus the image parts built in onCreate. The spinner is stopped in
        // both callbacks.
        startProgressDialog();
        OkHttpClientManager.getUploadDelegate().postAsyn("https://203.0.113.10/index.php/Api/Family/childmessage"
                , filekeys, files,map,
                new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        MyLog.d(TAG,"发布预警失败");
                        EnsureAlertActivity.this.stopProgressDialog();
                    }
                    @Override
                    public void onResponse(M_Bean<String> response) {
                        EnsureAlertActivity.this.stopProgressDialog();
                        switch (response.getCode()) {
                            case "10000":
                                ToastShow.getInstance(EnsureAlertActivity.this).toastShow("发布预警成功");
                                MyLog.d(TAG,"上传结果" + response.getMessage());
                                // On code "10000", other screens listening for CloseSendEvent are
                                // closed, the cached upload image folder is deleted and this
                                // screen finishes. Any other code keeps the screen open and shows
                                // the server message.
                                EventBus.getDefault().post(new CloseSendEvent(""));
                                String imgPath = FileUtil.getDataPath() + "/IMAGE/UP";
                                FileUtil.deleteFile(imgPath);//清空缓存 目录文件
                                finish();
                                break;
                            default:
                                MyLog.d(TAG,"上传结果" + response.getMessage());
                                ToastShow.getInstance(EnsureAlertActivity.this).toastShow(response.getMessage());
                                break;
                        }
                    }
                },"upload");
    }
    //不带图片发布预警
    private void sendHaveAlert(){
        startProgressDialog();
        // Posts only the form map as a plain request. Since no images were attached, there is no
        // cache folder to clean up.
        OkHttpClientManager.postAsyn("https://203.0.113.10/index.php/Api/Family/childmessage", map,
                new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        EnsureAlertActivity.this.stopProgressDialog();
                    }
                    @Override
                    public void onResponse(M_Bean<String> response) {
                        if(response.getCode().equals("10000")){
                            EnsureAlertActivity.this.stopProgressDialog();
                            ToastShow.getInstance(EnsureAlertActivity.this).toastShow("发布预警成功");
                            EventBus.getDefault().post(new CloseSendEvent(""));
                            finish();
                        }else{
                            EnsureAlertActivity.this.stopProgressDialog();
                            ToastShow.getInstance(EnsureAlertActivity.this).toastShow(response.getMessage());
                            MyLog.d("上传结果",response.getMessage());
                        }
                    }
                });
    }
}
