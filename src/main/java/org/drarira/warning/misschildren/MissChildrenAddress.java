/*
 * Shows a pull-to-refresh list of missing-child alerts filtered by a region id (pid), and opens an
 * alert's details when a row is tapped. MissChildrenAddressPresenter runs the paged network loads
 * and the location lookup, then calls back into this fragment through MissChildrenAddressView. The
 * fragment hands over the current pid through getPid. The pid changes when a location result
 * arrives or when an UpdateFragmentEvent is posted on the EventBus, and each change restarts the
 * list from page one. The EventBus registration made in onCreate is undone in onDestroy.
 */
package org.drarira.warning.misschildren;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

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
import org.drarira.event.UpdateCityEvent;
import org.drarira.event.UpdateFragmentEvent;
import org.drarira.warning.AlertManger.AlertDetailInfoActivity;
import org.drarira.warning.BaseFragment;
import org.drarira.warning.DrariraApplication;
import org.drarira.warning.R;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MissChildrenAddress extends BaseFragment implements MissChildrenAddressView, AdapterView.OnItemClickListener {
    private String TAG = "MissChildrenAddress";
    private View mview;
    private PtrClassicFrameLayout MissAddressFrame;
    private MissChidrenAdapter mAdapter;
    private ListView MissByAddressList;
    private View nodata;
    private MissChildrenAddressPresenter presenter;
    private TencentLocationManager mLocationManager;
    private DRARIRAConfig config;
    /**
     * Region id sent as the request's place parameter; both the default and the failed-location
     * path use "0".
     */
    private String pid = "0";


    public static MissChildrenAddress newInstance() {
        MissChildrenAddress fragment = new MissChildrenAddress();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is built here, before onCreateView, because the handlers set up there call
        // it; EventBus events can also arrive from this point on.
        presenter = new MissChildrenAddressPresenter(this, getContext());
        config = DRARIRAConfig.getInstance(DrariraApplication.context);
        EventBus.getDefault().register(this);
        mLocationManager = TencentLocationManager.getInstance(getContext());
        mLocationManager.setCoordinateType(1);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        MyLog.d(TAG, "onCreatView");
        mview = inflater.inflate(R.layout.fragment_miss_address, container, false);
        MissByAddressList = (ListView) mview.findViewById(R.id.miss_address_list);
        nodata = (TextView) mview.findViewById(R.id.address_nodata);
        MissByAddressList.setOnItemClickListener(this);
        MissAddressFrame = (PtrClassicFrameLayout) mview.findViewById(R.id.miss_address_frame);
        MissAddressFrame.setLastUpdateTimeRelateObject(this);
        // Posted with a 100 ms delay rather than called inline, so the first load starts after
        // onCreateView has returned the view.
        MissAddressFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                presenter.doLoadMissingChildren(true);
            }
        }, 100);
        // Pull-to-refresh restarts at page one, while load-more below asks the presenter for the
        // next page.
        MissAddressFrame.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                presenter.doLoadMissingChildren(true);
            }
        });
        MissAddressFrame.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void loadMore() {
                presenter.doLoadMissingChildren(false);
            }
        });
        return mview;
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Returns early once the fragment is gone, since the network callback can arrive later. An
     * empty list swaps the list frame for the no-data text. The argument is always the presenter's
     * single mList, so the adapter is built once and later loads only send a change notification.
     */
    @Override
    public void loadNewMissingChildren(ArrayList<Alert> list) {
        if (getActivity() == null || isDetached()) return;
        MissAddressFrame.refreshComplete();
        MissAddressFrame.setLoadMoreEnable(true);
        if (list.size() == 0) {
            nodata.setVisibility(View.VISIBLE);
            MissAddressFrame.setVisibility(View.GONE);
        } else {
            nodata.setVisibility(View.GONE);
            MissAddressFrame.setVisibility(View.VISIBLE);
            if (mAdapter == null) {
                mAdapter = new MissChidrenAdapter(getContext(), list);
                MissByAddressList.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void loadMissingChilrenFaild() {
        MissAddressFrame.loadMoreComplete(true);
    }

    /**
     * The appended rows are already in the presenter's list, so only a change notification and the
     * footer reset are needed; the argument is not read.
     */
    @Override
    public void loadMoreMissingChildren(ArrayList<Alert> mList) {
        if (getActivity() == null || isDetached()) return;
        mAdapter.notifyDataSetChanged();
        MissAddressFrame.loadMoreComplete(true);
    }

    /**
     * The presenter calls this both when the server returns no further rows and when a load-more
     * fails; either way the footer is reset and a toast shown.
     */
    @Override
    public void showNoMoreData() {
        if (getActivity() == null || isDetached()) return;
        MissAddressFrame.loadMoreComplete(true);
        ToastShow.getInstance(getContext()).toastShow(getString(R.string.no_more_miss_children));
    }

    @Override
    public String getPid() {
        return pid;
    }

    @Override
    public void showMissingChildDetails(String alertid) {
        Intent it = new Intent(getActivity(), AlertDetailInfoActivity.class);
        // The detail screen receives the alert id under the extra key "wid".
        it.putExtra("wid", alertid);
        startActivity(it);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        presenter.doOpenMissingChildDetails(position);
    }


    /**
     * Posts the province so other screens can update their city label, switches to the matched
     * region id, reloads from page one, and stops updates so only one result is used.
     */
    @Override
    public void getLocationSucceed(String province, String pid) {
        EventBus.getDefault().post(new UpdateCityEvent(province));
        this.pid = pid;
        presenter.doLoadMissingChildren(true);
        stopLocation();
    }

    /**
     * On failure the list falls back to pid "0" and the fixed country-wide label is posted.
     */
    @Override
    public void getLocationFaild() {
        EventBus.getDefault().post(new UpdateCityEvent("全国"));
        this.pid = "0";
        presenter.doLoadMissingChildren(true);
        stopLocation();
    }

    /**
     * Registers the presenter as the location listener; updates repeat until stopLocation removes
     * it, which both location callbacks here do.
     */
    public void startLocation() {
        TencentLocationRequest request = TencentLocationRequest.create();
        request.setRequestLevel(3);
        request.setInterval(3000);
        mLocationManager.requestLocationUpdates(request, presenter);
    }

    public void stopLocation() {
        mLocationManager.removeUpdates(presenter);
    }

    /**
     * Hides the root view when the host marks this page as not visible; before onCreateView,
     * getView is null and only the superclass call runs.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (getView() != null) {
            getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Lets another screen choose a region: its pid replaces the current one and the list restarts
     * at page one.
     */
    @Subscribe
    public void onEventMainThread(UpdateFragmentEvent event) {
        this.pid = event.getmPid();
        presenter.doLoadMissingChildren(true);
    }

}
