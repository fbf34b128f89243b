/*
 * Hosts the four tab fragments in one container and switches them through MainFragmentFactory,
 * using each tab's view id as the position. On creation it shows the alert tab and checks the
 * stored login, but only when the config says logged in. It also checks for updates, then either
 * posts a LocationEvent at once or requests permissions and posts it once fine location is
 * granted.
 */
package org.drarira.warning.Main;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.FrameLayout;

import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.ToastShow;
import org.drarira.event.LocationEvent;
import org.drarira.warning.BaseActivity;
import org.drarira.warning.R;
import org.greenrobot.eventbus.EventBus;

/**
 * 主界面: 预警 / 走失儿童 / 新闻 / 我的 四个标签; 启动时检查登录和版本更新
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, CheckLoginView, ICheckUpdateView {
    private static final int REQUEST_LOCATION = 1;
    /**
     * These view ids double as adapter positions for MainFragmentFactory.
     */
    private static final int[] TABS = {R.id.tab_warning, R.id.tab_miss, R.id.tab_news, R.id.tab_setting};
    private FrameLayout content;
    private MainFragmentFactory mFragmentFactory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        content = (FrameLayout) findViewById(R.id.main_content);
        for (int tab : TABS) {
            findViewById(tab).setOnClickListener(this);
        }
        mFragmentFactory = new MainFragmentFactory(getSupportFragmentManager());
        switchContent(R.id.tab_warning);

        if (DRARIRAConfig.getInstance(this).getIsLogin()) {
            new CheckLoginPresenter(this, this).doLonLat();
        }
        new ChechUpatePresenter(this, this).doCheckUpdate();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            EventBus.getDefault().post(new LocationEvent());
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_LOCATION);
        }
    }

    @Override
    public void onClick(View v) {
        switchContent(v.getId());
    }

    private void switchContent(int tab) {
        for (int t : TABS) {
            // Only the chosen tab is marked selected.
            findViewById(t).setSelected(t == tab);
        }
        // instantiateItem reuses the fragment already added for this id, found by its tag, or
        // creates it through getItem; finishUpdate then commits the pending fragment transaction.
        Fragment fragment = (Fragment) mFragmentFactory.instantiateItem(content, tab);
        // FragmentPagerAdapter uses only the fragment argument here, so the 0 position has no
        // effect.
        mFragmentFactory.setPrimaryItem(content, 0, fragment);
        mFragmentFactory.finishUpdate(content);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults[0] belongs to the first requested permission, fine location; the coarse
        // location and storage results are not checked.
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            EventBus.getDefault().post(new LocationEvent());
        }
    }

    @Override
    public void LoginFailed() {
        // Clears the stored login before telling the user to sign in again.
        DRARIRAConfig.getInstance(this).logout();
        ToastShow.getInstance(this).toastShow("登录已失效,请重新登录");
    }

    @Override
    public void needUpdate(final String path) {
        new AlertDialog.Builder(this)
                .setTitle("发现新版本")
                .setMessage("是否下载新版本?")
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the update path with ACTION_VIEW, leaving the download to whatever
                        // app handles that URI.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(path)));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
