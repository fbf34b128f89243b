package org.drarira.warning;

import android.support.v4.app.Fragment;

/**
 * 各页签 Fragment 的基类
 */
public class BaseFragment extends Fragment {

    /** 与宿主 Activity 交互的监听 */
    protected Object mListener;
}
