/*
 * Shows missing-children alerts in a pull-to-refresh list and acts as the view for
 * MissChildrenTimePresenter. A pull-down, or the automatic refresh posted after the view is built,
 * asks for page one; load-more asks for the next page. The presenter answers through the
 * MissChildrenTimeView callbacks, which bind the list, end the refresh or load-more state, or show
 * a no-more-data toast. Tapping a row passes its position to the presenter, which opens
 * AlertDetailInfoActivity with the alert's wid or loads another page. Each request's location
 * comes from DRARIRAConfig.
 */
package org.drarira.warning.misschildren;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.chanven.lib.cptr.PtrClassicFrameLayout;
import com.chanven.lib.cptr.PtrDefaultHandler;
import com.chanven.lib.cptr.PtrFrameLayout;
import com.chanven.lib.cptr.loadmore.OnLoadMoreListener;

import java.util.ArrayList;

import org.drarira.Adapter.MissChidrenAdapter;
import org.drarira.Bean.Alert;
import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.ToastShow;
import org.drarira.warning.AlertManger.AlertDetailInfoActivity;
import org.drarira.warning.BaseFragment;
import org.drarira.warning.DrariraApplication;
import org.drarira.warning.R;

public class MissChildrenTime extends BaseFragment implements MissChildrenTimeView, AdapterView.OnItemClickListener{
    private String TAG = "MissChildrenTime";

    private ListView MissByNameList;
    private MissChidrenAdapter mAdapter;
    private PtrClassicFrameLayout MissTimeFrame;
    private View mview;

    private MissChildrenTimePresenter mPresenter;

    public static MissChildrenTime newInstance() {
        MissChildrenTime fragment = new MissChildrenTime();
        return fragment;
    }


    private DRARIRAConfig config;
    public MissChildrenTime() {
    }
    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter owns the row list; this fragment only displays it and forwards user
        // actions.
        mPresenter = new MissChildrenTimePresenter(this,getContext());
        config = DRARIRAConfig.getInstance(DrariraApplication.context);
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        mview = inflater.inflate(R.layout.fragment_miss_by_time, container, false);
        MissByNameList = (ListView) mview.findViewById (R.id.miss_name_list);
        MissByNameList.setOnItemClickListener(this);
        MissTimeFrame = (PtrClassicFrameLayout) mview.findViewById(R.id.miss_time_frame);

        MissTimeFrame.setLastUpdateTimeRelateObject(this);
        // Posted with a 100 ms delay rather than called directly. The automatic refresh fires
        // onRefreshBegin below, which loads the first page.
        MissTimeFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                MissTimeFrame.autoRefresh();
            }
        }, 100);

        MissTimeFrame.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // true resets the presenter to page 1 and clears its list when the reply arrives.
                mPresenter.doLoadMissingChildren(true);
            }
        });

        MissTimeFrame.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void loadMore() {
                // false advances the presenter's page counter and appends the results.
                mPresenter.doLoadMissingChildren(false);
            }
        });

        return mview;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void loadNewMissingChildren(ArrayList<Alert> list) {
        // Replies arrive asynchronously, so nothing is touched once the fragment has lost its
        // activity or been detached.
        if(getActivity() != null && !this.isDetached()){

            // The presenter passes its own mList on every call. The adapter is therefore built
            // once over that list, and later loads only notify it.
            if(mAdapter == null){
                mAdapter = new MissChidrenAdapter(getContext(),list);
                MissByNameList.setAdapter(mAdapter);

            }else {
                mAdapter.notifyDataSetChanged();

            }
            MissTimeFrame.refreshComplete();
            // Load-more is switched on only here, after a first page has been bound, and that also
            // guarantees mAdapter exists for loadMoreMissingChildren.
            MissTimeFrame.setLoadMoreEnable(true);
        }
    }
    @Override
    public void loadMissingChilrenFaild() {
        // Ends the load-more indicator.
        MissTimeFrame.loadMoreComplete(true);
    }
    @Override
    public void loadMoreMissingChildren(ArrayList<Alert> mList) {
        if(getActivity() != null && !this.isDetached()){
            mAdapter.notifyDataSetChanged();
            MissTimeFrame.loadMoreComplete(true);
        }

    }

    @Override
    public void showNoMoreData() {
        // Ends load-more and shows a toast; the presenter also calls this after a first-page reply
        // with a non-success code.
        if (getActivity() == null || isDetached()) return;
        MissTimeFrame.loadMoreComplete(true);
        ToastShow.getInstance(getContext()).toastShow(getString(R.string.no_more_miss_children));
    }

    @Override
    public void showMissingChildDetails(String wid) {
        Intent it = new Intent(getActivity(), AlertDetailInfoActivity.class);
        it.putExtra("wid",wid);
        startActivity(it);
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The raw position goes to the presenter, which decides between showing details and
        // loading more.
        mPresenter.doOpenMissingChildDetails(position);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public float getLatitude() {
        return config.getLatitude();
    }

    @Override
    public float getLongitude() {
        return config.getLongitude();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (this.getView() != null) {
            this.getView().setVisibility(menuVisible? View.VISIBLE:View.GONE);
        }
    }
}
