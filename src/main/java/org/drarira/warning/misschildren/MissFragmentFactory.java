/*
 * Creates the fragment for each missing-children tab. MissChildrenFragment passes tab view ids as
 * positions, so getItem receives R.id values, not 0 to 2.
 */
package org.drarira.warning.misschildren;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import org.drarira.warning.R;

public class MissFragmentFactory extends FragmentPagerAdapter {

	protected Context context;

	public MissFragmentFactory(FragmentManager fm, Context context) {
		super(fm);
		this.context = context;
	}

	@Override
	public int getCount() {
		return 3;

	}

	@Override
	public Fragment getItem(int res) {
		Fragment fragment = null;

		switch (res) {
		case R.id.miss_city:
			fragment = new MissChildrenAddress();
			break;
		case R.id.time:
			fragment = new MissChildrenTime();
			break;
		case R.id.distance:
				fragment = new MissChildrenDistance();
				break;

		}

		return fragment;
	}


}
