/*
 * Maps two tab view ids to their alert fragments, creating a new one on each getItem call. The
 * send tab is given the stored context, and any other id yields null.
 */
package org.drarira.warning.earlywarnning;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import org.drarira.warning.R;

public class AlertFragmentFactory extends FragmentPagerAdapter {

	protected Context context;

	public AlertFragmentFactory(FragmentManager fm, Context context) {
		super(fm);
		this.context = context;
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public Fragment getItem(int res) {
		Fragment fragment = null;
		switch (res) {
		case R.id.send_warnning:
			fragment = SendWarningFragment.newInstance(context);
			break;
		case R.id.my_warnning:
			fragment = MyWarnningFragment.newInstance();
			break;
		}
		return fragment;
	}
}
