/*
 * Screen for filling in and sending a missing-child alert, with SendNewAlertPresenter doing the
 * sending and reading every value back through the SendNewAlertView getters below. With no child
 * id in the intent it starts a new alert and every field can be edited. With a child id it loads
 * that child's record through InitData and locks the name, birth, sex, place and photo-adding
 * controls. The lost place comes from the location service first, and can be replaced by a pick in
 * ChoseAddressActivity, which answers through a CloseSendEvent on the EventBus rather than an
 * activity result.
 */
package org.drarira.warning.AlertManger;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.okhttp.Request;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import me.iwf.photopicker.PhotoPagerActivity;
import me.iwf.photopicker.utils.PhotoPickerIntent;

import org.drarira.Adapter.ImageRecyclerAdapter;
import org.drarira.Bean.Area;
import org.drarira.Bean.Children;
import org.drarira.Bean.M_Bean;
import org.drarira.Utils.BitmapUtil;
import org.drarira.Utils.FileUtil;
import org.drarira.Utils.GeneralUtil;
import org.drarira.Utils.MyLog;
import org.drarira.Utils.OkHttpClientManager;
import org.drarira.Utils.ToastShow;
import org.drarira.event.CloseSendEvent;
import org.drarira.view.MyDialog;
import org.drarira.view.cascadingmenu.CascadingMenuPopWindow;
import org.drarira.view.cascadingmenu.interfaces.CascadingMenuViewOnSelectListener;
import org.drarira.warning.BaseActivity;
import org.drarira.warning.LoginAndRegister.LoginActivity;
import org.drarira.warning.Main.MainActivity;
import org.drarira.warning.R;
import org.feezu.liuli.timeselector.TimeSelector;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 发起新编辑界面
 */
public class SendNewAlertActivity extends BaseActivity implements View.OnClickListener, SendNewAlertView, View.OnTouchListener {
    /**
     * Tag written to the location start/stop logs and to the coordinate log in getLon.
     */
    private String TAG = "SendNewAlertActivity";
    private static final String Tag = "Warnning";
    /**
     * Intent extra key that carries the child id; when it is absent or empty, the screen treats
     * the alert as new.
     */
    public static final String Chldid = "child";
    private TextView name, brith, sex, place, lose_time, lose_address, contant_name, contant_num;
    private EditText text_more;
    private RelativeLayout edit_name, edit_brith, edit_sex, edit_palce;
    private Button sendAlert;
    /**
     * Photo paths that are handed to the adapter in initview; every add or clear here is followed
     * by notifyDataSetChanged so the strip stays in step.
     */
    private ArrayList<String> mpath = new ArrayList<>();//文件路径
    /**
     * Replaced as a whole by the getData response, so a menu built before the response arrives
     * still holds the earlier list.
     */
    private ArrayList<Area> provinceList = new ArrayList<Area>();
    /**
     * Shared by the photo picker and the photo pager, so both results go through the same branch
     * of onActivityResult.
     */
    private static final int REQUEST_CODE = 123;
    private RecyclerView recyclerView;
    private LinearLayoutManager recyclerViewLayoutManager;
    private ImageRecyclerAdapter imageRecyclerAdapter;
    /**
     * Holds the sex chosen in the dialog while it is open; the confirm button copies it into the
     * sex field.
     */
    private static String sexchoice;
    private SendNewAlertPresenter sendNewAlertPresenter;
    private String child;
    /**
     * True when no child id was passed, meaning a new alert; false means an existing child, whose
     * fields are shown but cannot be edited.
     */
    private boolean flag;
    /**
     * Emptied and refilled on every getPhotos call, so it only ever holds the compressed copies
     * from the latest call.
     */
    private ArrayList<File> filelist = new ArrayList<>();
    private TimeSelector timeSelector;
    private TimeSelector brithSelector;
    private LinearLayout chose_address;
    /**
     * lat/lon hold the lost place's coordinates: the location fix, or the place picked in the
     * address screen via CloseSendEvent. They are what getLat and getLon report.
     */
    private double lat;
    private double lon;
    /**
     * Lat/Lon receive the fix from the location service, the start point passed to the address
     * picker.
     */
    private double Lat;
    private double Lon;
    private TencentLocationManager mLocationManager;
    private CascadingMenuPopWindow cascadingMenuPopWindow = null;
    private CascadingMenuPopWindow choseAddressPopWindow = null;
    /**
     * Area id from the place menu and the value getChildrenPlace returns; it stays null unless the
     * user picks from that menu, and InitData does not set it.
     */
    private String palce_id;
    /**
     * Set from the address menu's selection together with the shortened name shown in
     * lose_address.
     */
    private String address_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered first so that a CloseSendEvent posted by the address picker reaches this
        // screen; onDestroy undoes it.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_warnning);
        child = getIntent().getStringExtra(Chldid);
        // Requests the area list for parent code "0"; the answer comes back asynchronously and
        // feeds both cascading menus.
        getData("0");
        // The presenter has to exist before startLocation, because it is passed to the location
        // manager as the update listener.
        sendNewAlertPresenter = new SendNewAlertPresenter(SendNewAlertActivity.this, this);
        // Decides new-alert versus existing-child mode; initview and view_main read it, so it has
        // to be set before they run.
        flag = GeneralUtil.isEmpty(child);
        if (!flag) {
            sendNewAlertPresenter.loadChildrenDetial(child);
        }
        //获取定位服务
        mLocationManager = TencentLocationManager.getInstance(this);
        // Coordinates from the location service are in the GCJ-02 system, and getLat/getLon send
        // them in that form.
        mLocationManager.setCoordinateType(TencentLocationManager.COORDINATE_TYPE_GCJ02);
        startLocation();
        initview();
        view_main();
    }

    /**
     * Sets up the horizontal photo strip. A header tile opens the picker, a tap on a photo opens
     * the pager, and a long press removes a photo.
     */
    private void initview() {
        recyclerView = (RecyclerView) findViewById(R.id.photo_recycler);
        recyclerViewLayoutManager = new LinearLayoutManager(this);
        recyclerViewLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        imageRecyclerAdapter = new ImageRecyclerAdapter(SendNewAlertActivity.this, R.layout.pic_item, mpath);
        recyclerView.setAdapter(imageRecyclerAdapter);
        //添加头部照片Item
        final View headerView = LayoutInflater.from(this).inflate(R.layout.head, null);
        // Only a new alert gets the add-photo tile, so an existing child's photos cannot be added
        // to from this screen.
        if (flag)
            imageRecyclerAdapter.addHeaderView(headerView);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoPickerIntent intent = new PhotoPickerIntent(SendNewAlertActivity.this);
                // Lets the user pick at most four photos, with the camera offered as a source.
                intent.setPhotoCount(4);
                intent.setShowCamera(true);
                startActivityForResult(intent, REQUEST_CODE);
            }
        });
        imageRecyclerAdapter.setmOnItemClickListener(new ImageRecyclerAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                // Opens the full-size pager at the tapped position, passing the whole path list.
                Intent intent = new Intent(SendNewAlertActivity.this, PhotoPagerActivity.class);
                intent.putExtra("current_item", position);
                intent.putStringArrayListExtra("photos", mpath);
                MyLog.e("mypostion:" + position, "path" + mpath.get(position));
                startActivityForResult(intent, REQUEST_CODE);
            }

            @Override
            public void onItemLongClick(View v, int postion) {
                // Removing photos is allowed only for a new alert.
                if (flag) {
                    imageRecyclerAdapter.removeData(postion);
                    // An item count equal to the number of paths is taken to mean no header is
                    // shown, for example after the header was dropped at four photos. The add tile
                    // is then put back so more photos can be picked.
                    if (imageRecyclerAdapter.getItemCount() == mpath.size()) {
                        imageRecyclerAdapter.addHeaderView(headerView);
                    }
                }
            }
        });
    }

    /**
     * Finds the form fields and wires their taps. The contact fields, lose time, lose address and
     * send button are always active.
     */
    private void view_main() {
        name = (TextView) findViewById(R.id.name_children);
        brith = (TextView) findViewById(R.id.age_children);
        sex = (TextView) findViewById(R.id.sex_child);
        place = (TextView) findViewById(R.id.place_children);
        lose_time = (TextView) findViewById(R.id.time_chilren);
        lose_address = (TextView) findViewById(R.id.lose_address);
        text_more = (EditText) findViewById(R.id.text_more);
        contant_name = (TextView) findViewById(R.id.contact_people);
        contant_num = (TextView) findViewById(R.id.contant_number);
        text_more.setOnTouchListener(this);
        edit_brith = (RelativeLayout) findViewById(R.id.edit_age);
        edit_name = (RelativeLayout) findViewById(R.id.edit_name);
        edit_sex = (RelativeLayout) findViewById(R.id.edit_sex);
        edit_palce = (RelativeLayout) findViewById(R.id.edit_palce);
        sendAlert = (Button) findViewById(R.id.send_new_alert);
        contant_name.setOnClickListener(this);
        contant_num.setOnClickListener(this);
        if (flag) {
            edit_brith.setOnClickListener(this);
            edit_name.setOnClickListener(this);
            edit_sex.setOnClickListener(this);
            edit_palce.setOnClickListener(this);
        }
        lose_time.setOnClickListener(this);
        lose_address.setOnClickListener(this);
        sendAlert.setOnClickListener(this);
        // The pattern used for the default lose time (now) and for the upper bound of both time
        // pickers.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        lose_time.setText(sdf.format(new Date()));
        // Lets the lose time be set from a fixed earliest date up to the moment the screen was
        // built.
        timeSelector = new TimeSelector(this, new TimeSelector.ResultHandler() {
            @Override
            public void handle(String time) {
                lose_time.setText(time);
            }
        }, "2008-10-27 09:33", sdf.format(new Date()));
        brithSelector = new TimeSelector(this, new TimeSelector.ResultHandler() {
            @Override
            public void handle(String time) {
                // Keeps only the date part of the picked value, e.g. "2010-05-03 00:00" becomes
                // "2010-05-03". getbaojing later reads the year from its first four characters.
                brith.setText(time.split(" ")[0]);
            }
        }, "1999-01-01 00:00", sdf.format(new Date()));
        // Year-month-day mode, so the birth picker offers no hour or minute.
        brithSelector.setMode(TimeSelector.MODE.YMD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE) {
                if (data != null) {
                    ArrayList<String> photos =
                            data.getStringArrayListExtra("SELECTED_PHOTOS");
                    for (String s : photos) {
                        if (!mpath.contains(s)) {
                            mpath.add(s);
                        }
                    }
                    imageRecyclerAdapter.notifyDataSetChanged();
                    // Subtracts the header from the count; for example, four photos plus the
                    // header gives 5 - 1 = 4, and the add tile is removed at the four-photo limit.
                    if (imageRecyclerAdapter.getItemCount() - 1 >= 4) {
                        imageRecyclerAdapter.removeHeader();
                    }
                }
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onClick(View v) {
        // Each tappable row opens its own editor; the name, birth, sex and place rows only get
        // here for a new alert.
        switch (v.getId()) {
            case R.id.edit_name:
                MyDialog myDialog = new MyDialog(this);
                myDialog.getEditText().setText(name.getText().toString());
                // Puts the cursor at the end of the text already in the field.
                myDialog.getEditText().setSelection(name.getText().length());
                myDialog.setContent("请输入孩子姓名");
                myDialog.setDialogCallback(new MyDialog.Dialogcallback() {
                    @Override
                    public void dialogdo(String string) {
                        name.setText(string);

                    }
                });
                myDialog.show(this);
                break;
            case R.id.edit_age:
                brithSelector.show();
                break;
            case R.id.edit_sex:
                // Reset on every opening to match the preselected index 0, so confirming without
                // tapping gives "男".
                sexchoice = "男";
                final String[] arrsy = new String[]{"男", "女"};
                new AlertDialog.Builder(this).setTitle("请选择性别")
                        .setSingleChoiceItems(arrsy, 0,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        sexchoice = arrsy[which];
                                    }
                                })
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        sex.setText(sexchoice);
                                        dialog.dismiss();
                                    }
                                }
                        )
                        .setNegativeButton("取消", null).show();
                break;
            case R.id.edit_palce:
                showPopMenu();
                break;
            case R.id.time_chilren:
                timeSelector.show();
                break;
            case R.id.lose_address:
                // The picker starts at the location fix held in Lat/Lon. Its answer comes back as
                // a CloseSendEvent, so startActivity is used instead of startActivityForResult.
                Intent intent = new Intent(this, ChoseAddressActivity.class);
                intent.putExtra("lat", Lat);
                intent.putExtra("lon", Lon);
                startActivity(intent);
                break;
            case R.id.contact_people:
                final MyDialog dialog_name = new MyDialog(this);
                dialog_name.getEditText().setText(contant_name.getText().toString());
                dialog_name.getEditText().setSelection(contant_name.getText().length());
                dialog_name.setContent("请输入联系人姓名");
                dialog_name.setDialogCallback(new MyDialog.Dialogcallback() {
                    @Override
                    public void dialogdo(String string) {
                        contant_name.setText(string);
                    }
                });
                dialog_name.show(this);
                break;
            case R.id.contant_number:
                final MyDialog dialog_num = new MyDialog(this);
                dialog_num.getEditText().setText(contant_num.getText().toString());
                dialog_num.getEditText().setSelection(contant_num.getText().length());
                dialog_num.setContent("请输入联系人电话");
                dialog_num.setDialogCallback(new MyDialog.Dialogcallback() {
                    @Override
                    public void dialogdo(String string) {
                        contant_num.setText(string);
                    }
                });
                dialog_num.show(this);
                break;
            case R.id.send_new_alert:
                // A new alert and an alert for an existing child use different presenter calls;
                // both read the form through the getters below.
                if (flag) {
                    sendNewAlertPresenter.sendAlert();
                } else {
                    sendNewAlertPresenter.sendHavaAlert();
                }
                break;
            default:
                break;
        }
    }

    private void showPopMenu() {
        // Built on first open, and again on the first open after the area list has come, with the
        // list provinceList refers to at that moment. Otherwise each tap toggles it between shown
        // and hidden.
        if (cascadingMenuPopWindow == null) {
            cascadingMenuPopWindow = new CascadingMenuPopWindow(getApplicationContext(), provinceList);
            cascadingMenuPopWindow.setFocusable(true);
            cascadingMenuPopWindow.setMenuViewOnSelectListener(new NMCascadingMenuViewOnSelectListener());
            cascadingMenuPopWindow.showAsDropDown(edit_palce, 5, 5);
        } else {
            if (cascadingMenuPopWindow != null && cascadingMenuPopWindow.isShowing()) {
                cascadingMenuPopWindow.dismiss();
                // 控制PopupMenu显示和隐藏
            } else {
                cascadingMenuPopWindow.showAsDropDown(edit_palce, 5, 5);
            }
        }

    }

    //弹出地址选择菜单
    private void showPopAddress() {
        // Works like showPopMenu, built on first open or after getData clears it, and toggled
        // otherwise. Its selection goes to the lost address instead of the child's place, and it
        // is also anchored under the place row.
        if (choseAddressPopWindow == null) {
            choseAddressPopWindow = new CascadingMenuPopWindow(getApplicationContext(), provinceList);
            choseAddressPopWindow.setFocusable(true);
            choseAddressPopWindow.setMenuViewOnSelectListener(new ChoseAddressOnSelectListener());
            choseAddressPopWindow.showAsDropDown(edit_palce, 5, 5);
        } else {
            if (choseAddressPopWindow != null && choseAddressPopWindow.isShowing()) {
                choseAddressPopWindow.dismiss();
                // 控制PopupMenu显示和隐藏
            } else {
                choseAddressPopWindow.showAsDropDown(edit_palce, 5, 5);
            }
        }
    }

    /**
     * Stores the chosen area id, then shows its name without the first three characters when the
     * third one is '市'. For example, "北京市海淀区" is shown as "海淀区".
     */
    class ChoseAddressOnSelectListener implements CascadingMenuViewOnSelectListener {

        @Override
        public void getString(String id, String name) {
            address_id = id;
            String s1;
            if (name.charAt(2) == '市') {
                s1 = name.substring(3);
            } else {
                s1 = name;
            }
            lose_address.setText(s1);
        }
    }

    /**
     * Keeps the chosen area id for getChildrenPlace and shows the area name in the place field.
     */
    class NMCascadingMenuViewOnSelectListener implements CascadingMenuViewOnSelectListener {

        @Override
        public void getString(String id, String name) {
            palce_id = id;
            place.setText(name);
        }
    }

    @Override
    public void SendAlertSucceed() {
        ToastShow.getInstance(this).toastShow("发布成功");
        mpath.clear();
        // The same folder getPhotos writes into.
        String imgPath = FileUtil.getDataPath() + "/IMAGE" + "/UP";
        FileUtil.deleteFile(imgPath);
        imageRecyclerAdapter.notifyDataSetChanged();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    public void SendAlertFaild(String reason) {
        ToastShow.getInstance(this).toastShow(reason);
    }

    @Override
    public void ShowErrorMessage(int id) {
        ToastShow.getInstance(this).toastShow(getString(id));
    }

    @Override
    public void ReLogin() {
        ToastShow.getInstance(this).toastShow(getString(R.string.relogin));
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    @Override
    public void StartProgress() {
        this.startProgressDialog();
    }

    @Override
    public void StopProgress() {
        this.stopProgressDialog();
    }

    @Override
    public void InitData(Children childrenArchive) {
        name.setText(childrenArchive.getName());
        place.setText(childrenArchive.getPlace());
        brith.setText(childrenArchive.getBirth());
        if (childrenArchive.getSex().equals("1")) {
            sex.setText("男");
        } else {
            sex.setText("女");
        }
        if (childrenArchive.getPic().size() > 0) {
            for (String img : childrenArchive.getPic()) {
                mpath.add(img);
            }
            imageRecyclerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void getLocationSucceed(String string, double lon, double lat) {
        lose_address.setText(string);
        this.lon = Lon = lon;
        this.lat = Lat = lat;
        stopLocation();
    }

    @Override
    public void getLocationFaild() {
        // Stops updates on failure, leaving the coordinates at whatever they held before.
        stopLocation();
    }

    @Override
    public String getChilrenName() {
        return name.getText().toString();
    }

    @Override
    public String getChildrenSex() {
        // Encodes the shown sex as "男" → "1" and "女" → "2". Any other text, such as an empty
        // field, gives null.
        return sex.getText().toString().equals("男") ? "1" : sex.getText().toString().equals("女") ? "2" : null;
    }

    @Override
    public String getChildrenBrith() {
        return brith.getText().toString();
    }

    @Override
    public String getChildrenPlace() {
        return palce_id;
    }

    @Override
    public ArrayList<File> getPhotos() {
        filelist.clear();
        //创建照片文件目录
        String imgPath = FileUtil.getDataPath() + "/IMAGE" + "/UP";
        File pathfile = new File(imgPath);
        FileUtil.createFileDirectory(pathfile);
        //在指定目录创建照片名称(转变成jpg格式)
        for (int i = 0; i < mpath.size(); i++) {
            int imgindex = mpath.get(i).lastIndexOf("/");
            String imgfile = mpath.get(i).substring(imgindex + 1, mpath.get(i).length());
            Log.v("dalong", "path   " + mpath.get(i));
            Log.v("dalong", "fileName   " + imgfile);
            File imgFile = new File(pathfile, imgfile);
            FileUtil.createFileJpg(imgFile);
            //压缩
            Bitmap photo = BitmapUtil.getSmallBitmap(mpath.get(i));
            BitmapUtil.compressBmpToFile(photo, imgFile);
            filelist.add(imgFile);
        }
        return filelist;
    }

    @Override
    public String getLoseTiem() {
        return lose_time.getText().toString();
    }

    @Override
    public String getLoseAddress() {
        // Returns the same text as getLoseText; both read lose_address.
        return lose_address.getText().toString();
    }

    @Override
    public String getMoreMessage() {
        return text_more.getText().toString();
    }

    @Override
    public String getChldid() {
        // The id from the intent; null or empty for a new alert.
        return child;
    }

    @Override
    public String getContactName() {
        return contant_name.getText().toString();
    }

    @Override
    public String getContactNum() {
        return contant_num.getText().toString();
    }

    @Override
    public String getLoseText() {
        return lose_address.getText().toString();
    }

    @Override
    public String getbaojing() {
        String agemess;
        if (brith.getText().toString().length() > 4) {
            // The age is counted against the current year from the first four characters of the
            // birth date, e.g. "2010-05-03" in 2016 gives 2016 - 2010 = 6. Text of four characters
            // or fewer is used as it is.
            int age = Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(brith.getText().toString().substring(0, 4));
            agemess = age + "";
        } else {
            agemess = brith.getText().toString();
        }
        // Builds a one-line alert in this order: name, sex, age, lose time, lose address, then the
        // contact phone.
        String warnning = name.getText().toString() + " " + sex.getText().toString() + " "
                + agemess + "岁 于" + lose_time.getText().toString()
                + "在" + lose_address.getText().toString() + "丢失，联系电话"
                + contant_num.getText().toString();
        return warnning;
    }

    @Override
    public String getLat() {
        return "" + lat;
    }

    @Override
    public String getLon() {
        MyLog.d(TAG, "" + lat + lon);
        return "" + lon;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.text_more:
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // The mask drops the pointer-index bits so that only the action itself is
                // compared.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                break;
        }
        return false;
    }

    /**
     * 获取地区列表
     *
     * @param pcode
     */
    public void getData(String pcode) {
        Map<String, String> map = new HashMap<>();
        map.put("pid", pcode);
        map.put("ccserm", "YOUR_CCSERM_KEY");
        OkHttpClientManager.postAsyn("https://203.0.113.10/index.php/Api/Userinfo/address", map, new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<Area>>>() {

            @Override
            public void onError(Request request, Exception e) {
                Log.d("ceshi", e.toString());
            }

            @Override
            public void onResponse(M_Bean<ArrayList<Area>> response) {
                provinceList = response.getResultCode();
                cascadingMenuPopWindow = choseAddressPopWindow = null; // 列表到达前打开的菜单是空的, 下次点击时重建
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("您确定要退出该编辑页面吗？")
                    .setPositiveButton("确定",
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    finish();
                                }
                            })
                    .setNegativeButton("取消",
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                }
                            }).show();
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so events stop being delivered once the screen
        // is destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEventMainThread(CloseSendEvent event) {
        if (GeneralUtil.isEmpty(event.getAddress())) {
            finish();
        } else {
            lose_address.setText(event.getAddress());
            lat = event.getLat();
            lon = event.getLon();
        }
    }

    /**
     * Requests admin-area level results, which include address names, every 3000 ms, with the
     * presenter as listener. Updates continue until getLocationSucceed or getLocationFaild calls
     * stopLocation.
     */
    public void startLocation() {
        TencentLocationRequest request = TencentLocationRequest.create();
        request.setRequestLevel(TencentLocationRequest.REQUEST_LEVEL_ADMIN_AREA);
        request.setInterval(3000);
        mLocationManager.requestLocationUpdates(request, sendNewAlertPresenter);
        MyLog.d(TAG, "启动定位");
    }

    public void stopLocation() {
        // Unregisters the presenter so no more fixes overwrite the address.
        mLocationManager.removeUpdates(sendNewAlertPresenter);
        Log.d(TAG, "结束定位");
    }
}
