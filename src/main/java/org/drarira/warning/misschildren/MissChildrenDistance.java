/*
 * Shows missing-child alerts fetched for the device's current coordinates in a pull-to-refresh
 * list. Each refresh first asks for a fresh location through a new MissLocationPresenter.
 * getLocationSucceed stores the coordinates, has MissChildrenDistancePresenter load the first band
 * and stops location updates. Load-more asks that presenter for the next band, and it reports back
 * through MissChildrenDistanceView. The list presenter reads the stored coordinates through
 * getLatitude and getLongitude.
 */
package org.drarira.warning.misschildren;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.chanven.lib.cptr.PtrClassicFrameLayout;
import com.chanven.lib.cptr.PtrDefaultHandler;
import com.chanven.lib.cptr.PtrFrameLayout;
import com.chanven.lib.cptr.loadmore.OnLoadMoreListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

import java.util.ArrayList;

import org.drarira.Adapter.MissChidrenAdapter;
import org.drarira.Bean.Alert;
import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.MyLog;
import org.drarira.Utils.ToastShow;
import org.drarira.warning.AlertManger.AlertDetailInfoActivity;
import org.drarira.warning.BaseFragment;
import org.drarira.warning.DrariraApplication;
import org.drarira.warning.R;

public class MissChildrenDistance extends BaseFragment implements MissChildrenDistanceView, AdapterView.OnItemClickListener, MissLocationView {

    private String TAG = "MissChildrenDistance";
    private View mview;
    private PtrClassicFrameLayout MissDistanceFrame;
    private MissChidrenAdapter mAdapter;
    private ListView MissByDistanceList;
    private MissChildrenDistancePresenter mPresenter;
    /**
     * Zero until the first location result arrives; the list presenter reads them on each request.
     */
    private double mLatitude, mLongitude;
    private TencentLocationManager mLocationManager;
    private DRARIRAConfig config;
    private MissLocationPresenter mLocationPresenter;


    public static MissChildrenDistance newInstance() {
        MissChildrenDistance fragment = new MissChildrenDistance();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new MissChildrenDistancePresenter(this, getContext());
        config = DRARIRAConfig.getInstance(DrariraApplication.context);
        mLocationManager = TencentLocationManager.getInstance(getContext());
        mLocationManager.setCoordinateType(1);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        MyLog.d(TAG, "onCreatView");
        mview = inflater.inflate(R.layout.fragment_miss_by_distance, container, false);
        MissByDistanceList = (ListView) mview.findViewById(R.id.miss_distance_list);
        MissByDistanceList.setOnItemClickListener(this);
        MissDistanceFrame = (PtrClassicFrameLayout) mview.findViewById(R.id.miss_distance_frame);
        MissDistanceFrame.setLastUpdateTimeRelateObject(this);
        // Starts with autoRefresh rather than a direct load, so even the first page goes through
        // the refresh handler and a location lookup.
        MissDistanceFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                MissDistanceFrame.autoRefresh();
            }
        }, 100);
        // A refresh does not load directly; the load starts only when getLocationSucceed runs.
        MissDistanceFrame.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                startLocation();
            }
        });
        MissDistanceFrame.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void loadMore() {
                mPresenter.doLoadMissingChildren(false);
            }
        });
        return mview;
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Unlike the address list there is no empty-state view, so an empty result just shows no rows.
     * The adapter is built on the first call and later calls only notify, since the presenter
     * always passes its one mList.
     */
    @Override
    public void loadNewMissingChildren(ArrayList<Alert> list) {
        if (getActivity() == null || isDetached()) return;

        if (mAdapter == null) {
            mAdapter = new MissChidrenAdapter(getContext(), list);
            MissByDistanceList.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
        MissDistanceFrame.refreshComplete();
        MissDistanceFrame.setLoadMoreEnable(true);
    }

    /**
     * Ends a refresh whose first-page retries all failed, and keeps load-more usable.
     */
    @Override
    public void loadMissingChilrenFaild() {
        if (getActivity() == null || isDetached()) return;
        MissDistanceFrame.refreshComplete();
        MissDistanceFrame.setLoadMoreEnable(true);
        ToastShow.getInstance(getContext()).toastShow(getString(R.string.no_more_miss_children));
    }

    @Override
    public void loadMoreMissingChildren(ArrayList<Alert> mList) {
        if (getActivity() == null || isDetached()) return;
        mAdapter.notifyDataSetChanged();
        MissDistanceFrame.loadMoreComplete(true);
    }

    @Override
    public void showNoMoreData() {
        if (getActivity() == null || isDetached()) return;
        MissDistanceFrame.loadMoreComplete(true);
        ToastShow.getInstance(getContext()).toastShow(getString(R.string.no_more_miss_children));
    }


    @Override
    public void showMissingChildDetails(String alertid) {
        Intent it = new Intent(getActivity(), AlertDetailInfoActivity.class);
        it.putExtra("wid", alertid);
        startActivity(it);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mPresenter.doOpenMissingChildDetails(position);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the location listener only if one was ever created.
        if (mLocationPresenter != null) stopLocation();
    }

    @Override
    public double getLatitude() {
        return mLatitude;
    }

    @Override
    public double getLongitude() {
        return mLongitude;
    }

    /**
     * The coordinates are stored before the load so the presenter's getLatitude and getLongitude
     * see the new fix; the city name is not used.
     */
    @Override
    public void getLocationSucceed(double mLatitude, double mLongitude, String City) {
        this.mLatitude = mLatitude;
        this.mLongitude = mLongitude;
        mPresenter.doLoadMissingChildren(true);
        stopLocation();
    }

    /**
     * Only ends the refresh animation; the list and the stored coordinates stay as they were.
     */
    @Override
    public void getLocationFaild() {
        MissDistanceFrame.refreshComplete();
    }

    /**
     * Any earlier listener is removed before a new one replaces it, so repeated refreshes never
     * leave two listeners registered.
     */
    public void startLocation() {
        TencentLocationRequest request = TencentLocationRequest.create();
        request.setRequestLevel(3);
        request.setInterval(3000);
        if (mLocationPresenter != null) stopLocation();
        mLocationPresenter = new MissLocationPresenter(MissChildrenDistance.this);
        mLocationManager.requestLocationUpdates(request, mLocationPresenter);
    }

    public void stopLocation() {
        mLocationManager.removeUpdates(mLocationPresenter);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (getView() != null) {
            getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
        }
    }

}
