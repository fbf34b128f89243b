/*
 * Editing screen for posting a clue with text and photos for one alert, whose id arrives in the
 * "wid" intent extra. Photos come from the photo picker library and their paths are kept in mpath,
 * which feeds the grid behind a header tile that opens the picker. The screen implements
 * CommentView: the reply button calls ContentPresenter, which reads the id, text and compressed
 * photo files back through the getters and reports progress and results through the other
 * callbacks. Leaving by the back button or the back key asks for confirmation first.
 */
package org.drarira.warning.AlertManger;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import me.iwf.photopicker.PhotoPagerActivity;
import me.iwf.photopicker.utils.PhotoPickerIntent;

import org.drarira.Adapter.ImageRecyclerAdapter;
import org.drarira.Utils.BitmapUtil;
import org.drarira.Utils.FileUtil;
import org.drarira.Utils.MyLog;
import org.drarira.Utils.ToastShow;
import org.drarira.warning.BaseActivity;
import org.drarira.warning.R;

public class CommentActivity extends BaseActivity implements View.OnClickListener,CommentView {

    private String TAG = "CommentActivity";

    /**
     * Request code that onActivityResult matches in order to read the picked photos.
     */
    private final static int REQUEST_CODE = 123;
    private final static int REQUEST_PHOTO = 234;
    private Toolbar toolbar;
    private TextView sure, back;
    private EditText content;
    private RecyclerView imageRecycler;
    private ImageRecyclerAdapter imageRecyclerAdapter;
    /**
     * Picked image paths in selection order. They are given to the adapter and the photo pager,
     * and getPhotos compresses each one.
     */
    private ArrayList<String> mpath = new ArrayList<>();
    /**
     * Output of getPhotos, reused and cleared on each call.
     */
    private ArrayList<File> filelist ;
    /**
     * Remaining photo slots, passed to the picker as its maximum. Picking 2 photos from 6 leaves
     * 4, and each long-press removal gives one slot back.
     */
    private int count = 6;
    private String wid;
    private ContentPresenter contentPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commetn);
        Intent intent = getIntent();
        filelist=new ArrayList<>();
        contentPresenter = new ContentPresenter(this,this);
        wid = intent.getStringExtra("wid");
        initview();
    }

    private void initview() {
        sure = (TextView) findViewById(R.id.reply);
        back = (TextView) findViewById(R.id.back);
        content = (EditText) findViewById(R.id.clue_comment);

        imageRecycler = (RecyclerView) findViewById(R.id.commetn_recycler);
        // Photos are laid out in three columns.
        imageRecycler.setLayoutManager(new GridLayoutManager(this, 3));
        imageRecycler.setItemAnimator(new DefaultItemAnimator());
        imageRecyclerAdapter = new ImageRecyclerAdapter(this, R.layout.pic_item, mpath);
        imageRecycler.setAdapter(imageRecyclerAdapter);

        final View headerView = LayoutInflater.from(this).inflate(R.layout.head, null);
        // The header tile comes first in the grid and opens the picker when tapped.
        imageRecyclerAdapter.addHeaderView(headerView);

        sure.setVisibility(View.VISIBLE);
        back.setVisibility(View.VISIBLE);
        sure.setOnClickListener(this);
        back.setOnClickListener(this);

        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            //添加图片
            public void onClick(View v) {
                PhotoPickerIntent intent = new PhotoPickerIntent(CommentActivity.this);
                intent.setPhotoCount(count);
                intent.setShowCamera(true);
                startActivityForResult(intent, REQUEST_CODE);
            }
        });

        imageRecyclerAdapter.setmOnItemClickListener(new ImageRecyclerAdapter.OnItemClickLitener() {

            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(CommentActivity.this, PhotoPagerActivity.class);
                intent.putExtra("current_item", position);
                intent.putStringArrayListExtra("photos", mpath);
                startActivityForResult(intent, 3);
            }

            @Override
            public void onItemLongClick(final View v, int postion) {
                MyLog.d(TAG, "删除序号：" + postion);
                // Removal goes through the adapter. The check treats equal adapter and path counts
                // as meaning the header is gone, and re-adds it so more photos can be picked.
                imageRecyclerAdapter.removeData(postion);
                count++;
                if (imageRecyclerAdapter.getItemCount() == mpath.size()) {
                    imageRecyclerAdapter.addHeaderView(headerView);
                }
            }
        });

    }

    //图片选择结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE && data != null) {
                ArrayList<String> photos =
                        data.getStringArrayListExtra("SELECTED_PHOTOS");
                // Each returned path is appended to mpath and uses up one slot.
                for (String s : photos) {
                    count--;
                    mpath.add(s);

                }
                imageRecyclerAdapter.notifyDataSetChanged();

                // Example: a header plus 6 photos gives an item count of 7, and 7 - 1 = 6 reaches
                // the limit, so the header is removed and no more photos can be picked.
                if (imageRecyclerAdapter.getItemCount() - 1 >= 6) {
                    imageRecyclerAdapter.removeHeader();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                new AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("您确定要退出该编辑页面吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
                break;
            case R.id.reply:
                // The presenter pulls the id, text and photos through the CommentView getters
                // below.
                contentPresenter.submitClue();
                break;
        }
    }

    /**
     * 重写CommentView接口获取内容
     * getWid():获取当前的预警id
     * getContent():获取当前编辑器内的文本内容
     * getPhotos():对mpath的图片文件进行压缩,返回一个图片文件list
     */

    @Override
    public String getWid() {
        return wid;
    }

    @Override
    public String getContent() {
        return content.getText().toString();
    }

    @Override
    public ArrayList<File> getPhotos() {
        // Every call compresses all current paths again into an IMAGE/UP folder under the data
        // path, naming each output file after the last segment of its source path.
        filelist.clear();
        String imgPath = FileUtil.getDataPath() + "/IMAGE/UP";
        File pathfile = new File(imgPath);
        FileUtil.createFileDirectory(pathfile);
        for (int i = 0; i < mpath.size(); i++) {
            // When a path has no "/", lastIndexOf returns -1 and the whole path is used as the
            // file name.
            int imgindex = mpath.get(i).lastIndexOf("/");
            String imgfile = mpath.get(i).substring(imgindex + 1, mpath.get(i).length());
            Log.v("devtag","path   "+mpath.get(i));
            Log.v("devtag","fileName   "+imgfile);
            File imgFile = new File(pathfile, imgfile);
            FileUtil.createFileJpg(imgFile);
            // Each image is scaled down, then compressed into its target file, so the returned
            // list follows the order of mpath.
            Bitmap photo = BitmapUtil.getSmallBitmap(mpath.get(i));
            BitmapUtil.compressBmpToFile(photo, imgFile);
            filelist.add(imgFile);
        }
        return filelist;
    }

    @Override
    public void SendClueSucceed() {
        ToastShow.getInstance(this).toastShow("发布成功");
        // The screen closes after a successful post, so the user returns to the previous screen.
        finish();
    }

    @Override
    public void SendClueFaild(String reason) {
        ToastShow.getInstance(this).toastShow(reason);
    }

    @Override
    public void ShowErrorMessage(int resId) {
        ToastShow.getInstance(this).toastShow(getString(resId));
    }

    @Override
    public void StrarProgress() {
        startProgressDialog();
    }

    @Override
    public void StopProgress() {
        stopProgressDialog();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key opens the same confirmation as the back button. The method returns false
        // for every key without calling the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("您确定要退出该编辑页面吗？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        }
        return false;
    }
}
