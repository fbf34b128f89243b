/*
 * Pager adapter driven directly by MainActivity, with tab view ids as positions. getItem builds a
 * new fragment for the id, and any id other than the first three, not only tab_setting, yields the
 * settings fragment.
 */
package org.drarira.warning.Main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import org.drarira.warning.R;
import org.drarira.warning.earlywarnning.EarlyWarnningFragment;
import org.drarira.warning.misschildren.MissChildrenFragment;
import org.drarira.warning.news.NewsDrariraFragment;
import org.drarira.warning.setting.SettingFragment;

/**
 * 主界面四个标签页, 以标签的id为位置
 */
public class MainFragmentFactory extends FragmentPagerAdapter {

    public MainFragmentFactory(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public Fragment getItem(int res) {
        switch (res) {
            case R.id.tab_warning:
                return EarlyWarnningFragment.newInstance();
            case R.id.tab_miss:
                return MissChildrenFragment.newInstance();
            case R.id.tab_news:
                return NewsDrariraFragment.newInstance();
            default:
                return SettingFragment.newInstance("", "");
        }
    }
}
