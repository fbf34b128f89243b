/*
 * Shows one child's archive (name, birth, sex, place and photos) and lets the user rename the
 * child and change the photo set, then saves through ChildrenDetialPresenter. The child id comes
 * from the launching intent, and loaddetial fills the views via doload. The edit button turns on
 * edit mode. In edit mode a header tile opens the photo picker, and a long press removes a photo.
 * Newly picked local paths collect in upphoto and removed remote URLs in deletephoto. On save the
 * presenter reads getName, getPhotos and getDelPhotos back from this screen, and both success and
 * cancel clear the pending lists and reload.
 */
package org.drarira.warning.ChildrenArchive;

import android.app.Activity;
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

import java.io.File;
import java.util.ArrayList;

import me.iwf.photopicker.PhotoPagerActivity;
import me.iwf.photopicker.utils.PhotoPickerIntent;

import org.drarira.Adapter.ImageRecyclerAdapter;
import org.drarira.Bean.Children;
import org.drarira.Bean.Custody;
import org.drarira.Utils.BitmapUtil;
import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.FileUtil;
import org.drarira.Utils.GeneralUtil;
import org.drarira.Utils.MyLog;
import org.drarira.Utils.ToastShow;
import org.drarira.event.ChildrenListEvent;
import org.drarira.view.MyDialog;
import org.drarira.warning.BaseActivity;
import org.drarira.warning.R;
import org.greenrobot.eventbus.EventBus;

public class ChildrenDetialActivity extends BaseActivity implements View.OnClickListener, ChildrenDetialView {
    /**
     * Intent extra key that carries the child id into this screen.
     */
    public static final String CHILD_I = "chldid";
    public String TAG = "ChildrenDetialActivity";
    private RecyclerView recyclerView;
    private LinearLayoutManager recyclerViewLayoutManager;
    private TextView name, age, sex, place, back,quxiao,save,edit;
    private RelativeLayout add_name,yaoqing;
    //图片集合
    private ArrayList<String> mpath = new ArrayList<>();
    //真实上传图片地址
    private ArrayList<String> realList;
    //文件集合
    private ArrayList<File> filelist = new ArrayList<>();
    //上传图片地址
    private ArrayList<String> upphoto = new ArrayList<>();
    /**
     * Request code for the photo picker; only results with this code are handled in
     * onActivityResult.
     */
    private static final int REQUEST_CODE = 123;
    /**
     * Request code for the full-screen viewer; its results are not acted on.
     */
    private static final int REQUEST_CODE_LOOK = 234;

    /**
     * Free photo slots out of 10. It is set when edit mode starts, lowered per newly picked photo
     * and raised per removal, and it is passed to the picker as its limit.
     */
    private int count;
    /**
     * The back button asks for confirmation only when this is false.
     */
    private boolean onetime = true;
    private DRARIRAConfig drariraConfig;
    private ChildrenDetialPresenter presenter;
    private String chldid;
    private ImageRecyclerAdapter imageRecyclerAdapter;
    /**
     * Remote photo URLs removed in edit mode, sent to the server as the comma-joined dimg field.
     */
    private ArrayList<String> deletephoto = new ArrayList<>();
    private View headerView;
    /**
     * Gates the rename dialog and long-press removal; plain taps always open the viewer.
     */
    private boolean edit_status=false;
    /**
     * Guardian list from the last load, passed on to AddGuardianActivity.
     */
    private ArrayList<Custody> custodyArrayList;
    private String childname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fresco.initialize(this);
        setContentView(R.layout.activity_add_new_children);
        setTitle("儿童档案详情");
        drariraConfig = DRARIRAConfig.getInstance(this);

        // Returned by getChldid so the presenter can send it with both load and save; null if the
        // extra is missing.
        chldid = getIntent().getStringExtra(CHILD_I);
        presenter = new ChildrenDetialPresenter(this,this);
        presenter.loaddetial();
        initview();
    }

    public void initview() {
        //保存编辑的内容
        save = (TextView) findViewById(R.id.save);
        //编辑信息
        edit = (TextView) findViewById(R.id.edit_some);
        //取消编辑相片
        quxiao = (TextView) findViewById(R.id.cancle);
        //展示真实照片的rv
        recyclerView = (RecyclerView)findViewById(R.id.archive_add_photo);
        recyclerViewLayoutManager = new LinearLayoutManager(this);
        recyclerViewLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);                 //横向显示
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());                                       //设置item动画效果
        // The adapter is built on mpath itself, so changes to mpath show after a notify call.
        imageRecyclerAdapter = new ImageRecyclerAdapter(this,R.layout.pic_item,mpath);
        recyclerView.setAdapter(imageRecyclerAdapter);

        // Inflated once and reused as the "add photo" tile that is added in edit mode and removed
        // when leaving it or when 10 photos are reached.
        headerView = LayoutInflater.from(this).inflate(R.layout.head, null);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoPickerIntent intent = new PhotoPickerIntent(ChildrenDetialActivity.this);
                intent.setPhotoCount(count);
                intent.setShowCamera(true);
                startActivityForResult(intent, REQUEST_CODE);
            }
        });

        imageRecyclerAdapter.setmOnItemClickListener(new ImageRecyclerAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(ChildrenDetialActivity.this, PhotoPagerActivity.class);
                // The viewer opens at the tapped index with the full path list.
                intent.putExtra("current_item", position);
                intent.putStringArrayListExtra("photos", mpath);
                MyLog.e("mypostion:" + position, "path" + mpath.get(position));
                startActivityForResult(intent, REQUEST_CODE_LOOK);
            }

            @Override
            public void onItemLongClick(View v, final int postion) {
                if(edit_status){
                    // Only entries containing "http" are recorded for server deletion; a local
                    // pick is just dropped from upphoto.
                    if(mpath.get(postion).contains("http")){
                        deletephoto.add(mpath.get(postion));
                    }
                    // The path is read before the adapter drops the item at this index.
                    upphoto.remove(mpath.get(postion));
                    imageRecyclerAdapter.removeData(postion);
                    count++;

                    // The adapter counts the header as an item when present, so equal counts mean
                    // no header. For example, removing one of 10 photos leaves 9 items and 9
                    // paths, so the add tile comes back.
                    if(imageRecyclerAdapter.getItemCount() == mpath.size()){
                        imageRecyclerAdapter.addHeaderView(headerView);
                    }
                }

            }
        });

        name = (TextView)findViewById(R.id.archive_add_name);
        age = (TextView)findViewById(R.id.archive_add_age);
        sex = (TextView)findViewById(R.id.archive_add_sex);
        place = (TextView)findViewById(R.id.archive_add_place);
        add_name = (RelativeLayout) findViewById(R.id.new_children_add_name);
        add_name.setOnClickListener(this);

        save.setOnClickListener(this);
        yaoqing = (RelativeLayout)findViewById(R.id.yaoqingjianhuren);
        yaoqing.setOnClickListener(this);

        back = (TextView)findViewById(R.id.back);
        back.setOnClickListener(this);
        back.setVisibility(View.VISIBLE);
        edit.setVisibility(View.VISIBLE);
        edit.setOnClickListener(this);
        quxiao.setOnClickListener(this);


    }

    /**
     * 加载数据
     * @param childrenArchive
     */
    @Override
    public void doload(Children childrenArchive) {
        name.setText(childrenArchive.getName());
        childname = childrenArchive.getName();
        place.setText(childrenArchive.getPlace());
        age.setText(childrenArchive.getBirth());
        custodyArrayList = childrenArchive.getCustody();
        // Only "1" shows 男; every other value shows 女.
        if (childrenArchive.getSex().equals("1")){
            sex.setText("男");
        }else {
            sex.setText("女");
        }

        //显示图片
        mpath.clear();
        // Each stored picture passes through GeneralUtil.getRealUrl. With no pictures, mpath is
        // still cleared but the adapter is not notified here.
        if(childrenArchive.getPic().size()>0){
            for (String s : childrenArchive.getPic()){
               mpath.add(GeneralUtil.getRealUrl(s));
            }
            imageRecyclerAdapter.notifyDataSetChanged();
        }

        // The invite-guardian row is shown only when ctype is "1".
        if(childrenArchive.getCtype().equals("1")){
            yaoqing.setVisibility(View.VISIBLE);
        }else {
            yaoqing.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.new_children_add_name:
               // Renaming only changes the TextView, prefilled with the current name and the
               // cursor at its end; the name reaches the server on save through getName.
               if (edit_status){
                   final MyDialog dialog_name = new MyDialog(this);
                   dialog_name.setContent("请输入儿童姓名:");
                   dialog_name.getEditText().setText(name.getText().toString());
                   dialog_name.getEditText().setSelection(name.getText().length());
                   dialog_name.setDialogCallback(new MyDialog.Dialogcallback() {
                       @Override
                       public void dialogdo(String string) {
                           name.setText(string);
                       }
                   });
                   dialog_name.show(this);
               }

                break;
            case R.id.yaoqingjianhuren://邀请监护人
                // The guardian screen receives the custody list from the last load; before any
                // load it is null.
                Intent intent = new Intent(this,AddGuardianActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("custody",custodyArrayList);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.back://退出

                if (!onetime){
                    new AlertDialog.Builder(this)
                            .setTitle("提示")//设置对话框标题
                            .setMessage("您确定要放弃本次编辑并退出吗？")//设置显示的内容
                            .setPositiveButton("确定",new DialogInterface.OnClickListener() {//添加确定按钮
                                @Override
                                public void onClick(DialogInterface dialog, int which) {//确定按钮的响应事件
                                    ChildrenDetialActivity.this.finish();
                                }

                            }).setNegativeButton("取消",new DialogInterface.OnClickListener() {//添加返回按钮
                        @Override
                        public void onClick(DialogInterface dialog, int which) {//响应事件
                        }
                    }).show();//在按键响应事件中显示此对话框
                }else{
                    finish();
                }
            break;
            case R.id.cancle://取消编辑
                //返回, 丢弃本次的删除、新增和改名
                upphoto.clear();
                deletephoto.clear();
                // Cancel reloads from the server so the name and photos return to their stored
                // state.
                presenter.loaddetial();
                edit.setVisibility(View.VISIBLE);
                back.setVisibility(View.VISIBLE);
                quxiao.setVisibility(View.GONE);
                save.setVisibility(View.GONE);
                edit_status=false;
                imageRecyclerAdapter.removeHeader();
                name.setTextColor(getResources().getColor(R.color.personal_text_color));
                break;
            case R.id.save:
                // The presenter pulls name, photo files and deletions back through this activity's
                // getters.
                presenter.ChangeDetial();
                break;
            case R.id.edit_some://变成编辑状态
                edit.setVisibility(View.GONE);
                back.setVisibility(View.GONE);
                quxiao.setVisibility(View.VISIBLE);
                save.setVisibility(View.VISIBLE);
                edit_status=true;

                // The add tile appears only below 10 photos, and count becomes the remaining
                // slots, e.g. 4 photos give 6. At 10 or more, count keeps its previous value.
                if(mpath.size()<10){
                    imageRecyclerAdapter.addHeaderView(headerView);
                    ToastShow.getInstance(this).toastShow("长按图片即可删除");
                    count = 10 - mpath.size();
                }else {
                    ToastShow.getInstance(this).toastShow("图片数量不能超过10张，长按图片即可删除");
                }

                name.setTextColor(getResources().getColor(R.color.black));
                break;
            default:break;
        }
    }

    @Override
    public String getChldid() {
        return chldid;
    }

    @Override
    public String getName() {
        return name.getText().toString();
    }

    @Override
    public ArrayList<File> getPhotos() {
        // Cleared first so repeated saves do not send files twice.
        filelist.clear();
        // Each picked path is shrunk with BitmapUtil.getSmallBitmap and compressed into a file
        // under the data path's /IMAGE/UP, named by the part after the last "/". For example
        // ".../DCIM/a.jpg" becomes ".../IMAGE/UP/a.jpg"; two picks with the same file name write
        // to the same target.
        String imgPath = FileUtil.getDataPath() + "/IMAGE/UP";
        File pathfile = new File(imgPath);
        FileUtil.createFileDirectory(pathfile);
        //将图片数据压缩至文件
        for (int i = 0; i < upphoto.size(); i++) {
            int imgindex = upphoto.get(i).lastIndexOf("/");
            String imgfile = upphoto.get(i).substring(imgindex + 1, upphoto.get(i).length());
            Log.v("dalong","path   "+upphoto.get(i));
            Log.v("dalong","fileName   "+imgfile);
            File imgFile = new File(pathfile, imgfile);
            FileUtil.createFileJpg(imgFile);
            Bitmap photo = BitmapUtil.getSmallBitmap(upphoto.get(i));
            BitmapUtil.compressBmpToFile(photo, imgFile);
            filelist.add(imgFile);
        }

        return filelist;
    }

    @Override
    public ArrayList<String> getDelPhotos() {
        // Returns the live list, which ChangeSuccessed and cancel later clear.
        return deletephoto;
    }

    @Override
    public void ChangeSuccessed() {
        // Pending lists are cleared before reloading so the next edit starts fresh, and
        // ChildrenListEvent tells EventBus subscribers that the archive changed.
        upphoto.clear();
        deletephoto.clear();
        presenter.loaddetial();
        EventBus.getDefault().post(new ChildrenListEvent());
        ToastShow.getInstance(this).toastShow("保存成功");
        imageRecyclerAdapter.removeHeader();
        edit.setVisibility(View.VISIBLE);
        back.setVisibility(View.VISIBLE);
        quxiao.setVisibility(View.GONE);
        save.setVisibility(View.GONE);
        edit_status=false;
        name.setTextColor(getResources().getColor(R.color.personal_text_color));
    }

    @Override
    public void ChangeFailed(String message) {
        // On failure, edit mode and the pending lists stay as they are so the user can retry.
        ToastShow.getInstance(this).toastShow(message);
    }

    @Override
    public void StartProgress() {
        startProgressDialog();
    }

    @Override
    public void StopProgress() {
        stopProgressDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && resultCode == Activity.RESULT_OK &&  (requestCode == REQUEST_CODE) && data != null) {
            ArrayList<String> photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
            for(String s:photos){
                // Paths already shown are not added again and take no slot, and paths already
                // pending are not queued twice.
                if(!mpath.contains(s)){
                    mpath.add(s);
                    count -- ;
                }

                if(!upphoto.contains(s)){
                    upphoto.add(s);
                }
            }
            imageRecyclerAdapter.notifyDataSetChanged();
            // Minus the header, reaching 10 removes the add tile; e.g. 8 photos plus 2 picks give
            // 11 items, and 11 - 1 = 10.
            if(imageRecyclerAdapter.getItemCount()-1 >= 10){
                imageRecyclerAdapter.removeHeader();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
