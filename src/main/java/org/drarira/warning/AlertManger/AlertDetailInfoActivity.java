/*
 * Shows one alert, fetched by AlertDetialPresenter for the "wid" extra, and acts on it. The
 * presenter calls back into this view. A successful load fills the text fields and the shared
 * photos list, and the first such load also creates the clue adapter and starts loading clues,
 * which arrive through LoadNewClueList or LoadMoreClueList. The action buttons either call the
 * presenter (follow, more clues, supplement, close) or open other screens. Share, call and
 * getctype read the loaded detial, so they rely on a load having succeeded. Closing posts a
 * CloseAlertEvent when a position was passed in.
 */
package org.drarira.warning.AlertManger;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import me.iwf.photopicker.PhotoPagerActivity;

import org.drarira.Adapter.BaseRecyclerAdapter;
import org.drarira.Adapter.ImageRecyclerAdapter;
import org.drarira.Adapter.NewClueAdapter;
import org.drarira.Bean.AlertDetial;
import org.drarira.Bean.Clue;
import org.drarira.Utils.GeneralUtil;
import org.drarira.Utils.ToastShow;
import org.drarira.event.CloseAlertEvent;
import org.drarira.view.EditTextDialog;
import org.drarira.view.ShareDialog;
import org.drarira.warning.BaseActivity;
import org.drarira.warning.R;
import org.greenrobot.eventbus.EventBus;

/**
 * 预警详情 (opened with the extra "wid"; "position" when opened from the "my alerts" tab)
 */
public class AlertDetailInfoActivity extends BaseActivity implements AlertDetialView, View.OnClickListener {

    /**
     * Request code for CommentActivity; onActivityResult reloads clues only for this code.
     */
    private final static int REQUEST_CLUE = 1;
    private String wid;
    /**
     * Set by getAlertDetiaSuccessed and replaced on every reload; the share and call buttons and
     * getctype read it.
     */
    private AlertDetial detial;
    private AlertDetialPresenter presenter;
    /**
     * The same list object is handed to the image adapter and to the photo pager, so it is
     * refilled in place rather than replaced.
     */
    private ArrayList<String> photos = new ArrayList<>();
    private ImageRecyclerAdapter photoAdapter;
    /**
     * Shared with clueAdapter in the same way; LoadMoreClueList swaps its contents, never the
     * reference.
     */
    private ArrayList<Clue> clues = new ArrayList<>();
    private NewClueAdapter clueAdapter;
    private RecyclerView clueList;
    private TextView follow, more;
    /**
     * A fresh dialog is built on every tap of the add button; getMend and updatesuccessed act on
     * the most recent one.
     */
    private EditTextDialog mendDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_detail);
        setTitle("预警详情");
        wid = getIntent().getStringExtra("wid");
        findViewById(R.id.back).setVisibility(View.VISIBLE);

        RecyclerView pics = (RecyclerView) findViewById(R.id.detail_pics);
        pics.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        photoAdapter = new ImageRecyclerAdapter(this, R.layout.pic_item, photos);
        pics.setAdapter(photoAdapter);
        photoAdapter.setmOnItemClickListener(new BaseRecyclerAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                // Passes the tapped index and the whole URL list so the pager opens on the picture
                // that was tapped.
                Intent intent = new Intent(AlertDetailInfoActivity.this, PhotoPagerActivity.class);
                intent.putExtra("current_item", position);
                intent.putStringArrayListExtra("photos", photos);
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });

        clueList = (RecyclerView) findViewById(R.id.clue_list);
        clueList.setLayoutManager(new LinearLayoutManager(this));
        // With nested scrolling off, the clue list does not dispatch nested scroll events to a
        // scrolling parent.
        clueList.setNestedScrollingEnabled(false);
        follow = (TextView) findViewById(R.id.detail_follow);
        more = (TextView) findViewById(R.id.clue_more);
        // Every button listed here is routed to onClick, which dispatches by view id.
        int[] clickable = {R.id.back, R.id.clue_more, R.id.detail_follow, R.id.detail_clue, R.id.detail_share,
                R.id.detail_call, R.id.detail_add, R.id.detail_close};
        for (int id : clickable) {
            findViewById(id).setOnClickListener(this);
        }

        presenter = new AlertDetialPresenter(this, this);
        // Only the detail is requested here; clue loading waits for the detail because the clue
        // adapter is built with its ctype.
        presenter.getAlertDetial();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.clue_more:
                // false asks for the next batch; true is passed after the first detail load and
                // after a clue is posted.
                presenter.doLoadClue(false);
                break;
            case R.id.detail_follow:
                presenter.addFollow();
                break;
            case R.id.detail_clue:
                Intent intent = new Intent(this, CommentActivity.class);
                intent.putExtra("wid", wid);
                // Any result for this request, whatever its resultCode, triggers a clue reload in
                // onActivityResult.
                startActivityForResult(intent, REQUEST_CLUE);
                break;
            case R.id.detail_share:
                // Title and text are built from the loaded name, loss time and loss place; the
                // image is the first picture, or null when the alert has none.
                new ShareDialog(this, this, "紧急寻人：" + detial.getName(),
                        detial.getName() + "于" + detial.getLosetime() + "在" + detial.getLoseress() + "走失，请帮忙扩散",
                        detial.getLink(), photos.isEmpty() ? null : photos.get(0));
                break;
            case R.id.detail_call:
                // Dials fastmobile when it is set and falls back to mobile when it is empty;
                // ACTION_DIAL only opens the dialer, so no call permission is involved.
                String number = GeneralUtil.isEmpty(detial.getFastmobile()) ? detial.getMobile() : detial.getFastmobile();
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
                break;
            case R.id.detail_add:
                mendDialog = new EditTextDialog(this);
                // The typed text passed in is not used; the presenter reads it back through
                // getMend.
                mendDialog.setDialogCallback(new EditTextDialog.Dialogcallback() {
                    @Override
                    public void dialogdo(String result) {
                        presenter.updatemoremessage();
                    }
                });
                mendDialog.show(this);
                break;
            case R.id.detail_close:
                new AlertDialog.Builder(this)
                        .setTitle("关闭预警")
                        .setItems(new String[]{"孩子已找到", "其他原因"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the 0-based row index, so 孩子已找到 sends 1 and 其他原因 sends
                                // 2.
                                presenter.closeAlert(which + 1);
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
                break;
        }
    }

    //发布线索后回到详情: 重新加载线索
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null clueAdapter means the detail never loaded, so there is nothing to reload yet; the
        // more button is re-enabled because ShowNoMoreClue may have disabled it.
        if (requestCode == REQUEST_CLUE && clueAdapter != null) {
            more.setEnabled(true);
            more.setText("加载更多线索");
            presenter.doLoadClue(true);
        }
    }

    @Override
    public String getWid() {
        return wid;
    }

    @Override
    public String getctype() {
        // Reads the loaded detail, so it only works after getAlertDetiaSuccessed has run.
        return detial.getCtype();
    }

    @Override
    public void getAlertDetiaSuccessed(AlertDetial alertDetial) {
        detial = alertDetial;
        show(R.id.detail_name, detial.getName());
        // Only "1" shows 男; any other value, null included, shows 女.
        show(R.id.detail_sex, "性别：" + ("1".equals(detial.getSex()) ? "男" : "女"));
        show(R.id.detail_birth, "出生日期：" + detial.getBirth());
        show(R.id.detail_tall, "身高：" + detial.getTall());
        show(R.id.detail_shape, "体貌特征：" + detial.getShape());
        show(R.id.detail_liveplace, "籍贯：" + detial.getLiveplace());
        show(R.id.detail_losetime, "走失时间：" + detial.getLosetime());
        show(R.id.detail_loseress, "走失地点：" + detial.getLoseress());
        show(R.id.detail_mend, "补充描述：" + detial.getMend());
        show(R.id.detail_custody, "监护人：" + detial.getCustody());
        show(R.id.detail_contact, "联系电话：" + detial.getFastmobile());
        // Reuses the follow callback to set the initial followed state from isfocus.
        FollowFinish(detial.getIsfocus());
        findViewById(R.id.detail_actions).setVisibility(View.VISIBLE);
        // The publisher bar is shown only when ctype is "1".
        findViewById(R.id.publisher_bar).setVisibility("1".equals(detial.getCtype()) ? View.VISIBLE : View.GONE);
        // Clearing first keeps repeated reloads, such as the one after a supplement, from
        // duplicating pictures.
        photos.clear();
        for (String pic : detial.getPic()) {
            photos.add(GeneralUtil.getRealUrl(pic));
        }
        photoAdapter.notifyDataSetChanged();
        // The adapter is created once, so later reloads refresh the text and pictures but leave
        // the loaded clues alone.
        if (clueAdapter == null) {
            clueAdapter = new NewClueAdapter(this, R.layout.clue_item, clues, detial.getCtype());
            clueList.setAdapter(clueAdapter);
            presenter.doLoadClue(true);
        }
    }

    private void show(int viewId, String text) {
        ((TextView) findViewById(viewId)).setText(text);
    }

    @Override
    public void getAlertDetiaFailde() {
        ToastShow.getInstance(this).toastShow("获取预警详情失败");
    }

    @Override
    public void ShowNoMoreClue() {
        more.setEnabled(false);
        more.setText("没有更多线索了");
    }

    @Override
    public void LoadNewClueList(ArrayList<Clue> list) {
        LoadMoreClueList(list);
    }

    //两种加载都交回全部已加载的线索
    @Override
    public void LoadMoreClueList(ArrayList<Clue> list) {
        // Clearing and refilling keeps the list instance clueAdapter holds, so
        // notifyDataSetChanged sees the new contents.
        clues.clear();
        clues.addAll(list);
        clueAdapter.notifyDataSetChanged();
    }

    @Override
    public void FollowFinish(String type) {
        // Selected state and label follow the same flag: "1" gives 已关注, anything else 关注.
        follow.setSelected("1".equals(type));
        follow.setText("1".equals(type) ? "已关注" : "关注");
    }

    @Override
    public String getMend() {
        // Only valid after the add button has created mendDialog.
        return mendDialog.getText();
    }

    @Override
    public void updatesuccessed() {
        mendDialog.dismiss();
        ToastShow.getInstance(this).toastShow("补充成功");
        // Reloads the detail so the new supplement text appears.
        presenter.getAlertDetial();
    }

    @Override
    public void closeAlertSuccessed() {
        ToastShow.getInstance(this).toastShow("预警已关闭");
        // The event is posted only when a position was passed, so the 0 default is never sent.
        if (getIntent().hasExtra("position")) {
            EventBus.getDefault().post(new CloseAlertEvent(getIntent().getIntExtra("position", 0)));
        }
        finish();
    }

    @Override
    public void ShowSomeError(String error) {
        ToastShow.getInstance(this).toastShow(error);
    }
}
