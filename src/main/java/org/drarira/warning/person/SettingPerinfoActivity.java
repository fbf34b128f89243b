/*
 * Shows the signed-in user's profile from DRARIRAConfig and lets the user change the avatar,
 * nickname, phone, sex, push setting and real-name status. onResume refills every view from the
 * stored config, so changes made on other screens appear on return. The avatar flow chains
 * activity results: camera or gallery, then a system crop that writes crop_image.jpg under the
 * drarira folder, then an upload whose reply triggers getUserInfo to refresh the stored profile
 * and picture. Sex and push changes are posted to the server and saved locally only on a success
 * code. The screen registers with EventBus in onCreate and unregisters in onDestroy.
 */
package org.drarira.warning.person;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.okhttp.Request;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.drarira.Bean.M_Bean;
import org.drarira.Bean.User_Info;
import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.GeneralUtil;
import org.drarira.Utils.MyLog;
import org.drarira.Utils.OkHttpClientManager;
import org.drarira.Utils.ToastShow;
import org.drarira.event.CloseActivityEvent;
import org.drarira.view.RealNameWindow;
import org.drarira.view.SelectPicPopupWindow;
import org.drarira.warning.BaseActivity;
import org.drarira.warning.DrariraApplication;
import org.drarira.warning.R;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SettingPerinfoActivity extends BaseActivity implements View.OnClickListener {
    private TextView back;
    private SimpleDraweeView show_pic_tv;
    private TextView show_name_tv, show_accout_tv, show_sex_tv;
    private CheckBox accept_status;
    private RelativeLayout change_user_head, change_user_nickname, change_user_account, change_user_sex, change_user_isauthed;
    private DRARIRAConfig drariraConfig;
    /**
     * Static, so every instance shares it; it is reset to 男 each time the sex dialog opens, which
     * matches the dialog's preselected index 0.
     */
    private static String sexchoice;
    private Button user_isauthed;
    /**
     * Holds the image URI between starting the camera or gallery and onActivityResult; the camera
     * writes the photo to it, and the crop step reads from it.
     */
    private Uri iconUri;
    //使用照相机拍照获取图片
    private static final int REQUEST_CODE_TAKE_PHOTO = 0;
    //使用相册中的图片
    private static final int REQUEST_CODE_CHOOSE_IMAGE = 1;
    //裁剪图片
    private static final int REQUEST_CODE_CROP_IMAGE = 2;
    //保存到SDcard中的文件名称
    private static final String IMAGE_FILE_NAME = "head.jpg";
    /**
     * Request code for the camera permission in the avatar flow; it differs from the activity
     * request codes 0 to 2 above.
     */
    private static final int PERMISSIONS_REQUEST_CAMERA = 3;
    /**
     * Request code for the phone change screen; onActivityResult has no case for it, so that
     * result reaches only the superclass.
     */
    private static final int REQ_CHANGE_PHONE = 0x3031;
    private static final int REQ_CHANGE_PASSWORD = 0x3032;
    private String TAG = "SettingPerinfoActivity";
    private SelectPicPopupWindow menuWindow;
    private RealNameWindow realNameWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fresco is initialised before setContentView because the layout holds a SimpleDraweeView,
        // which needs Fresco ready when it is inflated.
        Fresco.initialize(this);
        setContentView(R.layout.activity_setting_perinfo);
        drariraConfig = DRARIRAConfig.getInstance(this);
        // Pairs with the unregister in onDestroy; the subscriber below closes this screen when a
        // CloseActivityEvent arrives.
        EventBus.getDefault().register(this);
        getSupportActionBar();
        show_pic_tv = (SimpleDraweeView) findViewById(R.id.user_head);
        show_name_tv = (TextView) findViewById(R.id.user_name);
        show_accout_tv = (TextView) findViewById(R.id.user_account);
        show_sex_tv = (TextView) findViewById(R.id.user_sex);
        user_isauthed = (Button) findViewById(R.id.user_isauthed);
        back = (TextView) findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);

        change_user_head = (RelativeLayout) findViewById(R.id.change_pic_tv);
        change_user_nickname = (RelativeLayout) findViewById(R.id.change_user_nickname);
        change_user_account = (RelativeLayout) findViewById(R.id.change_user_acount);
        change_user_sex = (RelativeLayout) findViewById(R.id.change_user_sex);
        change_user_isauthed = (RelativeLayout) findViewById(R.id.change_user_isauthed);
        change_user_head.setOnClickListener(this);
        change_user_nickname.setOnClickListener(this);
        change_user_account.setOnClickListener(this);
        change_user_sex.setOnClickListener(this);
        change_user_isauthed.setOnClickListener(this);

        accept_status = (CheckBox) findViewById(R.id.accept_status);
        // The listener fires whenever the checked state changes, including changes made by
        // setChecked in onResume and in doAccept's onError, not only on user taps; each change
        // posts "1" or "0".
        accept_status.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    doAccept("1");
                } else {
                    doAccept("0");
                }
            }
        });
    }

    /** 扫码认证成功后扫码界面打开新的个人信息界面, 这一个关闭 */
    @Subscribe
    public void onEventMainThread(CloseActivityEvent event) {
        finish();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The head image is set only when a URL is stored; an empty value leaves the view showing
        // whatever it already had.
        if (!GeneralUtil.isEmpty(drariraConfig.getHeadUrl()))
            show_pic_tv.setImageURI(Uri.parse(drariraConfig.getHeadUrl()));
        show_name_tv.setText(drariraConfig.getUserNickName());
        show_accout_tv.setText(drariraConfig.getPhoneNumber());
        show_sex_tv.setText(drariraConfig.getUserSex());
        if (drariraConfig.getIsAuthed()) {
            user_isauthed.setSelected(true);
        } else {
            user_isauthed.setSelected(false);
        }
        // Push status is stored as a string, where "1" means on; any other value shows the box
        // unchecked.
        if (drariraConfig.getPushStatus().equals("1")) {
            accept_status.setChecked(true);
        } else {
            accept_status.setChecked(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_pic_tv:
                //实例化SelectPicPopupWindow
                menuWindow = new SelectPicPopupWindow(SettingPerinfoActivity.this, itemsOnClick);
                //显示窗口
                menuWindow.showAtLocation((View) findViewById(R.id.perinfo_activity), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置

                break;
            case R.id.change_user_nickname:
                Intent intent = new Intent(this, ChangeUserNameActivity.class);
                startActivity(intent);
                break;
            case R.id.change_user_acount:
                startActivityForResult(new Intent(this, ChangeUserPhoneActivity.class), REQ_CHANGE_PHONE);
                break;
            case R.id.change_user_sex:
                // Reset before the dialog is built, so confirming without touching the list saves
                // 男, the item preselected at index 0.
                sexchoice = "男";
                final String[] arrsy = {"男", "女"};
                AlertDialog.Builder alert_bulder = new AlertDialog.Builder(SettingPerinfoActivity.this).setTitle("请选择性别")
                        .setSingleChoiceItems(arrsy, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sexchoice = arrsy[which];
                            }
                        })
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A request is sent only when the choice differs from the stored
                                // sex. 男 maps to 1 and anything else to 2, so choosing 女 sends
                                // sex=2. The label changes at once, before the server replies, and
                                // doChange's onError restores it from the config.
                                if (!sexchoice.equals(drariraConfig.getUserSex())) {
                                    int sex;
                                    if (sexchoice.equals("男")) {
                                        sex = 1;
                                    } else {
                                        sex = 2;
                                    }
                                    doChange(sex);
                                }
                                show_sex_tv.setText(sexchoice);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("取消", null);
                alert_bulder.show();
                break;
            case R.id.change_user_isauthed:
                // Reads the flag that RealNameAcitivity sets after a successful verification; once
                // the flag is true, the verification window is no longer offered.
                if (!drariraConfig.getIsAuthed()) {
                    //实例化RealNameWindow
                    realNameWindow = new RealNameWindow(SettingPerinfoActivity.this);
                    //显示窗口
                    realNameWindow.showAtLocation((View) findViewById(R.id.perinfo_activity), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置
                } else {
                    ToastShow.getInstance(this).toastShow("您已经实名认证了，无需再次认证");
                }
                break;
            case R.id.back:
                this.finish();
                break;
            default:
                break;
        }
    }

    //为弹出窗口实现监听类
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            // The popup is dismissed first, whichever button was tapped.
            menuWindow.dismiss();
            switch (v.getId()) {
                case R.id.btn_take_photo:
                    int camera = ContextCompat.checkSelfPermission(SettingPerinfoActivity.this, Manifest.permission.CAMERA);
                    // When the permission is missing, it is requested and the capture stops here;
                    // onRequestPermissionsResult repeats the setup below once the permission is
                    // granted.
                    if (camera != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(SettingPerinfoActivity.this, new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
                        break;
                    }
                    // The camera gets a fixed file, head_icon.jpg, to write into, so case 0 in
                    // onActivityResult can crop iconUri without reading the result intent; the
                    // parent folder is created first so the file can be written there.
                    File file = new File(Environment.getExternalStorageDirectory() + "/drarira", "head_icon" + ".jpg");
                    file.getParentFile().mkdirs();
                    iconUri = Uri.fromFile(file);
                    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, iconUri);
                    startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
                    break;
                case R.id.btn_pick_photo:
                    // The chosen image's URI comes back as the result intent's data and is read in
                    // case 1 of onActivityResult.
                    Intent imagePickIntent = new Intent(Intent.ACTION_PICK, null);
                    imagePickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(imagePickIntent, REQUEST_CODE_CHOOSE_IMAGE);
                default:
                    break;
            }


        }

    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only results that were not cancelled are handled, so cancelling the camera, gallery or
        // crop ends the chain; the superclass is called only inside this branch.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                /**相机拍图，照片已写入iconUri，直接裁剪*/
                case 0:
                    startCropImage(iconUri);
                    break;
                case 1:
                    // The gallery URI is used only when external storage is present, because the
                    // crop output is written there.
                    if (GeneralUtil.isSdcardExisting()) {
                        iconUri = intent.getData();
                        startCropImage(iconUri);
                    } else {
                        Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_LONG)
                                .show();
                    }
                    break;
                /***裁剪完成，上传裁剪后的图片*/
                case 2:
                    MyLog.d(TAG, "HAHA");
                    // Must be the same path that startCropImage passes as the crop output, because
                    // the cropped image is read from this file and not from the intent.
                    File cropFile = new File(Environment.getExternalStorageDirectory() + "/drarira", "crop_image.jpg");
                    upload(cropFile);
                    break;
                default:
                    break;
            }
            super.onActivityResult(requestCode, resultCode, intent);
        }

    }

    /**
     * Takes the bitmap from the intent's "data" extra, writes it as PNG to head.jpg under the
     * drarira folder, and uploads that file; nothing happens when the intent has no extras.
     */
    private void showResizeImage(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            File dir = new File(Environment.getExternalStorageDirectory() + "/drarira");
            dir.mkdir();
            File headFile = new File(Environment.getExternalStorageDirectory() + "/drarira", "head.jpg");
            // 创建FileOutputStream对象
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(headFile);
                // 创建一个bitmap.PNG压缩格式，输出到指定的FileOutputStream对象中
                photo.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            Uri uri = Uri.fromFile(headFile);
            upload(headFile);

        }
    }

    private void upload(File file) {
        // Sends a multipart POST with the image in the "pic" field along with ccserm and token;
        // the last argument is passed as a tag. Every reply triggers getUserInfo, whatever its
        // code, and that call reloads the profile and the new head URL. Errors are only logged.
        Map<String, String> map = new HashMap<String, String>();
        map.put("ccserm", "YOUR_CCSERM_KEY");
        map.put("token", drariraConfig.getToken());
        OkHttpClientManager.getUploadDelegate().postAsyn("https://203.0.113.10/index.php/Api/Userinfo/alterUserm",
                "pic", file, map, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        Log.d("TO", e.getMessage() + e.toString());
                    }

                    @Override
                    public void onResponse(M_Bean<String> response) {
                        Log.d("TO", response.getMessage());
                        getUserInfo();

                    }
                }, "upload_head_pic");
    }

    /**
     * @param uri the Uri of original image
     */
    private void startCropImage(Uri uri) {
        // Asks the system crop action for a square crop (aspect 1:1) scaled to 150×150. The JPEG
        // is written to crop_image.jpg, because return-data is false and the image is not sent
        // back in the intent. The result arrives under REQUEST_CODE_CROP_IMAGE.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        File cropFile = new File(Environment.getExternalStorageDirectory() + "/drarira", "crop_image.jpg");
        cropFile.getParentFile().mkdirs();
        Uri cropUri = Uri.fromFile(cropFile);
        intent.putExtra("output", cropUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        //去掉返回数据
        intent.putExtra("return-data", false);
        //关闭人脸识别
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }

    public void doChange(int sex) {
        // Posts the sex code, 1 or 2. Only on code "10000" is it saved locally, as 男 for 1 and 女
        // otherwise. Any other code shows the server's message through the application context and
        // leaves the label as set. On a network error the label is reset from the stored sex.
        Map<String, String> map = new HashMap<String, String>();
        map.put("ccserm", "YOUR_CCSERM_KEY");
        map.put("token", drariraConfig.getToken());
        map.put("sex", "" + sex);

        OkHttpClientManager.postAsyn("https://203.0.113.10/index.php/Api/Userinfo/alterUserm", map, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        MyLog.d(TAG, "错误");
                        show_sex_tv.setText(drariraConfig.getUserSex());
                    }

                    @Override
                    public void onResponse(M_Bean<String> response) {
                        switch (response.getCode()) {
                            case "10000":
                                if (sex == 1) {
                                    drariraConfig.saveUserSex("男");
                                } else {
                                    drariraConfig.saveUserSex("女");
                                }
                                break;
                            default:
                                ToastShow.getInstance(DrariraApplication.context).toastShow(response.getMessage());
                                break;
                        }
                    }
                }

        );
    }

    public void getUserInfo() {
        Map<String, String> map = new HashMap<String, String>();
        // Fetches the profile with the stored token. On code "10000" the profile is saved through
        // saveUserInfo and the head image is redrawn from the new URL; other codes and errors are
        // only logged.
        String token = drariraConfig.getToken();
        // Logs only whether the token is set, never its value.
        MyLog.d(TAG, "TOKEN:" + (GeneralUtil.isEmpty(token) ? "empty" : "set"));
        map.put("ccserm", "YOUR_CCSERM_KEY");
        map.put("token", drariraConfig.getToken());
        OkHttpClientManager.postAsyn("https://203.0.113.10/index.php/Api/Userinfo/userMessage", map, new OkHttpClientManager.ResultCallback<M_Bean<User_Info>>() {
            @Override
            public void onError(Request request, Exception e) {
                MyLog.d(TAG, e.toString());
            }

            @Override
            public void onResponse(M_Bean<User_Info> response) {
                if (response.getCode().equals("10000")) {
                    drariraConfig.saveUserInfo(response.getResultCode());
                    if (!GeneralUtil.isEmpty(drariraConfig.getHeadUrl()))
                        show_pic_tv.setImageURI(Uri.parse(drariraConfig.getHeadUrl()));

                } else {
                    MyLog.d(TAG, response.getCode() + response.getMessage());
                }
            }
        });
    }

    public void doAccept(final String type) {
        // type is "1" or "0" from the checkbox and is saved as the push status only after a
        // "10000" reply. On a network error the box is reset to the stored status, and that change
        // fires the checkbox listener again.
        Map<String, String> map = new HashMap<String, String>();
        map.put("ccserm", "YOUR_CCSERM_KEY");
        map.put("token", drariraConfig.getToken());
        map.put("ispush", type);

        OkHttpClientManager.postAsyn("https://203.0.113.10/index.php/Api/Userinfo/userSet", map, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {
                accept_status.setChecked(drariraConfig.getPushStatus().equals("1"));
            }

            @Override
            public void onResponse(M_Bean<String> response) {
                if (response.getCode().equals("10000")) {
                    drariraConfig.savePushStatus(type);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Same check as in RealNameAcitivity; on a grant it repeats the capture setup from
        // itemsOnClick, so both paths write to head_icon.jpg.
        if (requestCode == PERMISSIONS_REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            File file = new File(Environment.getExternalStorageDirectory() + "/drarira", "head_icon" + ".jpg");
            file.getParentFile().mkdirs();
            iconUri = Uri.fromFile(file);
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, iconUri);
            startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event, with repeat count 0, closes the screen and returns true
        // to stop default handling; repeats from a held key go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            this.finish();
            return true; //很重要，不会往下处理了
        }
        return super.onKeyDown(keyCode, event);
    }
}
