/*
 * Screen for creating a child archive, where each field is filled through its own dialog: a text
 * dialog for the name, a date selector for the birth date, a single-choice list for sex and a
 * cascading region menu for the birthplace. The region menu is fed by a list fetched when the
 * screen is created. Up to four photos are added through a picker and shown in a horizontal list
 * whose header tile starts another pick. Save hands control to AddChildrenArchivesPresenter, which
 * reads the values back through this class's view getters. getPhotos compresses each chosen image
 * into a working folder; on success that folder and the image caches are cleared, RESULT_OK is set
 * and the screen closes.
 */
package org.drarira.warning.ChildrenArchive;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.squareup.okhttp.Request;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import me.iwf.photopicker.PhotoPagerActivity;
import me.iwf.photopicker.utils.PhotoPickerIntent;

import org.drarira.Adapter.ImageRecyclerAdapter;
import org.drarira.Bean.Area;
import org.drarira.Bean.M_Bean;
import org.drarira.Utils.BitmapUtil;
import org.drarira.Utils.FileUtil;
import org.drarira.Utils.MyLog;
import org.drarira.Utils.OkHttpClientManager;
import org.drarira.Utils.ToastShow;
import org.drarira.view.MyDialog;
import org.drarira.view.cascadingmenu.CascadingMenuPopWindow;
import org.drarira.view.cascadingmenu.interfaces.CascadingMenuViewOnSelectListener;
import org.drarira.warning.BaseActivity;
import org.drarira.warning.R;
import org.feezu.liuli.timeselector.TimeSelector;

public class AddChildrenArchivesActivity extends BaseActivity implements View.OnClickListener, AddChildrenArchivesView {

    /**
     * Only results for this request code are acted on in onActivityResult.
     */
    private static final int REQUEST_CODE = 123; // 请求码
    private static final int REQUEST_CODE_LOOK = 456;
    private RelativeLayout add_name;
    private RelativeLayout add_age;
    private RelativeLayout add_sex;
    private RelativeLayout add_place;


    private TextView name;
    private TextView age;
    private TextView sex;
    private TextView place;
    private TextView back;
    private TextView save;
    //出生日期选择器
    private TimeSelector timeSelector;
    /**
     * Region id chosen in the cascading menu, returned as the birthplace; null until a region is
     * picked.
     */
    private String palce_id;
    private LinearLayoutManager recyclerViewLayoutManager;
    private ImageRecyclerAdapter imageRecyclerAdapter;
    /**
     * Source paths of the chosen images, in the order picked and without duplicates; getPhotos and
     * the photo pager both read it.
     */
    private ArrayList<String> mpath = new ArrayList<>();
    private RecyclerView recyclerView;
    /**
     * Holds the pending sex choice between a tap on a list item and the confirm button.
     */
    private static String sexchoice;
    //presenter
    private AddChildrenArchivesPresenter presenter;
    private CascadingMenuPopWindow cascadingMenuPopWindow = null;

    /**
     * Replaced by the fetched region list; the menu is built from whatever list is held when it is
     * first opened.
     */
    private ArrayList<Area> provinceList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_children);
        setTitle("新增儿童档案");

        // The region request starts before the presenter and views exist; its result only replaces
        // fields, so the order does not matter.
        getData("0");
        presenter = new AddChildrenArchivesPresenter(this, this);
        initrecycler();
        initview();

    }

    private void initrecycler() {
        recyclerView = (RecyclerView) findViewById(R.id.archive_add_photo);
        recyclerViewLayoutManager = new LinearLayoutManager(this);
        recyclerViewLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());


        imageRecyclerAdapter = new ImageRecyclerAdapter(this, R.layout.pic_item, mpath);
        recyclerView.setAdapter(imageRecyclerAdapter);

        // The header is the add-photo tile, so while it is shown the adapter's count is the number
        // of photos plus one.
        final View headerView = LayoutInflater.from(this).inflate(R.layout.head, null);

        imageRecyclerAdapter.addHeaderView(headerView);

        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoPickerIntent intent = new PhotoPickerIntent(AddChildrenArchivesActivity.this);
                // The picker caps a single pick at four images, and paths already chosen are
                // skipped when the result arrives.
                intent.setPhotoCount(4);
                intent.setShowCamera(true);
                startActivityForResult(intent, REQUEST_CODE); // REQUEST_CODE是final int常量（请求码）。
            }
        });
        imageRecyclerAdapter.setmOnItemClickListener(new ImageRecyclerAdapter.OnItemClickLitener() {

            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(AddChildrenArchivesActivity.this, PhotoPagerActivity.class);
                intent.putExtra("current_item", position);
                intent.putStringArrayListExtra("photos", mpath);
                MyLog.e("mypostion:" + position, "path" + mpath.get(position));

                startActivityForResult(intent, REQUEST_CODE_LOOK);
            }

            @Override
            public void onItemLongClick(View v, int postion) {

                // When the adapter's count equals the number of paths, no header tile is present,
                // so the add tile is restored to allow picking again.
                imageRecyclerAdapter.removeData(postion);

                if (imageRecyclerAdapter.getItemCount() == mpath.size()) {

                    imageRecyclerAdapter.addHeaderView(headerView);


                }

            }
        });

    }

    private void initview() {

        save = (TextView) findViewById(R.id.save);


        name = (TextView) findViewById(R.id.archive_add_name);
        age = (TextView) findViewById(R.id.archive_add_age);
        sex = (TextView) findViewById(R.id.archive_add_sex);

        place = (TextView) findViewById(R.id.archive_add_place);
        back = (TextView) this.findViewById(R.id.back);
        back.setOnClickListener(this);
        back.setVisibility(View.VISIBLE);
        add_name = (RelativeLayout) this.findViewById(R.id.new_children_add_name);
        add_age = (RelativeLayout) this.findViewById(R.id.new_children_add_age);
        add_sex = (RelativeLayout) this.findViewById(R.id.new_children_add_sex);
        add_place = (RelativeLayout) this.findViewById(R.id.new_children_add_place);
        save.setVisibility(View.VISIBLE);
        add_name.setOnClickListener(this);
        add_sex.setOnClickListener(this);
        add_age.setOnClickListener(this);
        add_place.setOnClickListener(this);
        save.setOnClickListener(this);


        // The selector runs from 1999-01-01 00:00 up to the current minute in year-month-day mode;
        // the handler keeps the part before the space, so "2010-05-03 00:00" becomes "2010-05-03".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        timeSelector = new TimeSelector(this, new TimeSelector.ResultHandler() {
            @Override
            public void handle(String time) {
                age.setText(time.split(" ")[0]);
            }
        }, "1999-01-01 00:00", sdf.format(new Date()));
        timeSelector.setMode(TimeSelector.MODE.YMD);


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 处理结果
        switch (resultCode) {
            case RESULT_OK:
                if (requestCode == REQUEST_CODE) {

                    // A null result is ignored and the current photos stay as they are.
                    if (data == null) {

                    } else {

                        ArrayList<String> photos =
                                data.getStringArrayListExtra("SELECTED_PHOTOS");
                        for (String s : photos) {
                            if (!mpath.contains(s)) {
                                mpath.add(s);
                            }

                        }
                        imageRecyclerAdapter.notifyDataSetChanged();

                        // The count minus the header is the photo count; once it reaches four the
                        // add tile is removed. With three photos plus two new ones there are five
                        // paths, the count is six, and 5 >= 4 removes the tile.
                        if ((imageRecyclerAdapter.getItemCount() - 1) >= 4) {
                            imageRecyclerAdapter.removeHeader();
                        }


                    }

                }

        }


    }

    /**
     * The popup is built on first use from the current region list, a tap while it is showing
     * dismisses it, and a tap while hidden shows it again at the same offset.
     */
    private void showPopMenu() {
        if (cascadingMenuPopWindow == null) {
            cascadingMenuPopWindow = new CascadingMenuPopWindow(getApplicationContext(), provinceList);
            cascadingMenuPopWindow.setFocusable(true);
            cascadingMenuPopWindow.setMenuViewOnSelectListener(new NMCascadingMenuViewOnSelectListener());
            cascadingMenuPopWindow.showAsDropDown(place, 5, 5);

        } else if (cascadingMenuPopWindow != null && cascadingMenuPopWindow.isShowing()) {
            cascadingMenuPopWindow.dismiss();
        } else {
            cascadingMenuPopWindow.showAsDropDown(place, 5, 5);
        }
    }

    @Override
    public String getChilrenName() {
        return name.getText().toString();
    }

    @Override
    public String getChildrenSex() {
        // Maps 男 to "1" and 女 to "2"; returns null while no sex has been chosen.
        return sex.getText().toString().equals("男") ? "1" : (sex.getText().toString().equals("女") ? "2" : null);
    }

    @Override
    public String getChildrenBrith() {
        return age.getText().toString();
    }

    @Override
    public String getChildrenPlace() {
        return palce_id;
    }

    private ArrayList<File> filelist = new ArrayList<>();

    /**
     * Rebuilt on every call: the list is cleared and the working folder created if needed. Each
     * source image is loaded reduced and compressed into a file of the same name in that folder.
     * The returned files follow mpath order.
     */
    @Override
    public ArrayList<File> getPhotos() {
        filelist.clear();
        String imgPath = FileUtil.getDataPath() + "/IMAGE/UP";
        File pathfile = new File(imgPath);
        FileUtil.createFileDirectory(pathfile);
        for (int i = 0; i < mpath.size(); i++) {
            int imgindex = mpath.get(i).lastIndexOf("/");
            String imgfile = mpath.get(i).substring(imgindex + 1, mpath.get(i).length());
            Log.v("dalong", "path   " + mpath.get(i));
            Log.v("dalong", "fileName   " + imgfile);
            File imgFile = new File(pathfile, imgfile);
            FileUtil.createFileJpg(imgFile);
            Bitmap photo = BitmapUtil.getSmallBitmap(mpath.get(i));
            BitmapUtil.compressBmpToFile(photo, imgFile);
            filelist.add(imgFile);
        }

        return filelist;
    }

    @Override
    public String getContactName() {
        // This screen collects no contact details, so both contact getters return empty strings.
        return "";
    }

    @Override
    public String getContactPhone() {
        return "";
    }

    /**
     * The caller sees RESULT_OK, and the compressed copies are deleted. Fresco's memory and disk
     * caches are then cleared before the screen closes.
     */
    @Override
    public void AddChildrenArchiveSuccessed() {
        ToastShow.getInstance(this).toastShow("保存成功");
        setResult(RESULT_OK);
        String imgPath = FileUtil.getDataPath() + "/IMAGE/UP";

        FileUtil.deleteFile(imgPath);
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        imagePipeline.clearMemoryCaches();
        imagePipeline.clearDiskCaches();
        finish();
    }

    @Override
    public void AddChildrenArchiveFailed(String message) {
        ToastShow.getInstance(this).toastShow(message);
    }

    @Override
    public void ShowErrorMessage(int resId) {
        ToastShow.getInstance(this).toastShow(getString(resId));
    }

    @Override
    public void StopProgress() {
        stopProgressDialog();
    }

    @Override
    public void StartProgress() {
        startProgressDialog();
    }

    public void getData(String pcode) {

        Map<String, String> map = new HashMap<>();
        map.put("ccserm", "YOUR_CCSERM_KEY");
        map.put("pid", pcode);
        OkHttpClientManager.postAsyn("https://203.0.113.10/index.php/Api/Userinfo/address", map, new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<Area>>>() {
            @Override
            public void onError(Request request, Exception e) {
                Log.d("ceshi", e.toString());
            }

            @Override
            public void onResponse(M_Bean<ArrayList<Area>> response) {
                // Until this response arrives the list stays empty; an error only logs, leaving
                // the menu without regions.
                provinceList = response.getResultCode();
                cascadingMenuPopWindow = null; // 列表到达前打开的菜单是空的, 下次点击时重建
            }

        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_children_add_name:
                // The dialog opens with the current name and the cursor placed at its end.
                MyDialog dialog_num = new MyDialog(this);
                dialog_num.getEditText().setText(name.getText().toString());
                dialog_num.getEditText().setSelection(name.getText().length());
                dialog_num.setContent("请输入儿童姓名:");
                dialog_num.setDialogCallback(new MyDialog.Dialogcallback() {
                    @Override
                    public void dialogdo(String text) {
                        name.setText(text);
                    }
                });
                dialog_num.show(this);
                break;
            case R.id.new_children_add_age:
                timeSelector.show();

                break;
            case R.id.new_children_add_sex:
                // Reset on every opening to match the default checked index 0, so confirming
                // without a tap sets 男.
                sexchoice = "男";
                final String[] arrsy = new String[]{"男", "女"};
                new AlertDialog.Builder(this)
                        .setTitle("请选择性别")
                        .setSingleChoiceItems(arrsy, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                sexchoice = arrsy[which];

                            }

                        })
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                sex.setText(sexchoice);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("取消", null).show();
                break;
            case R.id.new_children_add_place:
                showPopMenu();
                break;
            case R.id.back:
                finish();
                break;
            case R.id.save:
                // The presenter validates and submits by reading the form back through the getters
                // above.
                presenter.addchildren();

                break;
            default:
                break;
        }
    }

    /**
     * Receives the selected region's id and display name; the id is kept for getChildrenPlace and
     * the name is shown in the place field.
     */
    class NMCascadingMenuViewOnSelectListener implements CascadingMenuViewOnSelectListener {
        @Override
        public void getString(String id, String name) {
            palce_id = id;
            place.setText(name);
        }
    }
}
