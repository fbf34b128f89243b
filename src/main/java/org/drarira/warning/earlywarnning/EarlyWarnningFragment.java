/*
 * Hosts two warning pages, a send page and a my-warning page, in one FrameLayout and switches
 * between them with two buttons. onCreateView stores the container, a child FragmentManager and an
 * AlertFragmentFactory in static fields and then shows the send page. switchContent is static and
 * reads only those fields, so it works only after onCreateView has run. Visibility changes from
 * the host are passed on to SendWarningFragment's static map view, which is resumed and shown when
 * this fragment becomes visible and paused and hidden otherwise.
 */
package org.drarira.warning.earlywarnning;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.drarira.Utils.MyLog;
import org.drarira.warning.BaseFragment;
import org.drarira.warning.R;

public class EarlyWarnningFragment extends BaseFragment implements View.OnClickListener {
    private String TAG = "EarlyWarnningFragment";
    private Button sendwarnning, mywarnning;
    private View root;
    /**
     * content, mFragmentFactory and mFragmentManager are static, so all instances share them and
     * each onCreateView overwrites them with its own values.
     */
    private static FrameLayout content;
    private static AlertFragmentFactory mFragmentFactory;
    private static final int LOGIN_REQUEST_CODE = 0x1001;
    private static FragmentManager mFragmentManager;
    private ArrayList<Fragment> fragmentArrayList;

    public static EarlyWarnningFragment newInstance() {
        EarlyWarnningFragment fragment = new EarlyWarnningFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_warnning_main, container, false);
        sendwarnning = (Button) root.findViewById(R.id.send_warnning);
        mywarnning = (Button) root.findViewById(R.id.my_warnning);
        sendwarnning.setSelected(true);
        sendwarnning.setPressed(true);
        sendwarnning.setOnClickListener(this);
        mywarnning.setOnClickListener(this);
        content = (FrameLayout) root.findViewById(R.id.warnning);
        mFragmentManager = getChildFragmentManager();
        mFragmentFactory = new AlertFragmentFactory(mFragmentManager, getActivity());
        switchContent(R.id.send_warnning);

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clear the stored child fragment manager through reflection
        try {
            // The field is looked up by name, so renaming mFragmentManager turns this into a
            // RuntimeException wrapping NoSuchFieldException. Because the field is static, set
            // ignores the instance and clears the shared value.
            Field childFragmentManager = EarlyWarnningFragment.class.getDeclaredField("mFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_warnning:
                sendwarnning.setSelected(true);
                mywarnning.setSelected(false);
                switchContent(v.getId());
                break;
            case R.id.my_warnning:
                sendwarnning.setSelected(false);
                mywarnning.setSelected(true);
                switchContent(v.getId());
                break;
        }

    }

    /**
     * Fetches the page keyed by viewId from the factory, marks it primary, then calls finishUpdate
     * on the container. The position argument is always 0, so which page appears depends on viewId
     * alone.
     */
    public static void switchContent(int viewId) {
        Fragment to = (Fragment) mFragmentFactory.instantiateItem(content, viewId);
        mFragmentFactory.setPrimaryItem(content, 0, to);
        mFragmentFactory.finishUpdate(content);

    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // getView is null before onCreateView and after the view is destroyed, so visibility is
        // changed only while a view exists.
        if (this.getView() != null) {
            this.getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The static mapView is null until SendWarningFragment sets it, and both branches skip it
        // then.
        if (isVisibleToUser) {
            MyLog.w(TAG, "onResume");
            if (SendWarningFragment.mapView != null) {
                SendWarningFragment.mapView.onResume();
                SendWarningFragment.mapView.setVisibility(View.VISIBLE);
            }

        } else {
            if (SendWarningFragment.mapView != null) {
                SendWarningFragment.mapView.onPause();
                SendWarningFragment.mapView.setVisibility(View.GONE);

            }

        }
    }

}
