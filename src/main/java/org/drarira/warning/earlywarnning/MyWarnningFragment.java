/*
 * Lists the warnings tied to the stored login token. getMyAlerInfo clears myAlertList, posts the
 * token and fills the list from the reply. Both callbacks stop the swipe refresh and call
 * initVertical, which picks one of three panels and builds the adapter on first use or refreshes
 * it afterwards. A fetch runs when the view is created while visible, on pull-to-refresh and
 * whenever the fragment becomes visible. A CloseAlertEvent posted through EventBus removes one
 * entry by position, and such events are delivered only between the register in onCreate and the
 * unregister in onDestroy.
 */
package org.drarira.warning.earlywarnning;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.drarira.Adapter.BaseRecyclerAdapter;
import org.drarira.Adapter.MyAlertListAdapter;
import org.drarira.Bean.Alert;
import org.drarira.Bean.M_Bean;
import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.MyLog;
import org.drarira.Utils.OkHttpClientManager;
import org.drarira.Utils.ToastShow;
import org.drarira.event.CloseAlertEvent;
import org.drarira.warning.AlertManger.AlertDetailInfoActivity;
import org.drarira.warning.BaseFragment;
import org.drarira.warning.R;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MyWarnningFragment extends BaseFragment {
    private String TAG = "MyWarnningFragment";
    private View view;
    private RecyclerView mAlertListView;
    private SwipeRefreshLayout mSwipRefreshLy;
    private RelativeLayout no_data, no_login;
    private LinearLayout some_data;
    private DRARIRAConfig drariraConfig;
    /**
     * Created once in onCreate and handed to the adapter; after that it is only cleared and
     * refilled in place.
     */
    private ArrayList<Alert> myAlertList;

    public static MyWarnningFragment newInstance() {
        MyWarnningFragment fragment = new MyWarnningFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_warnning_myself, container, false);
        initview();
        // The fetch runs on creation only when this is already the visible page; otherwise
        // setUserVisibleHint starts it later.
        if (getUserVisibleHint()) {
            getMyAlerInfo();
        }
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        myAlertList = new ArrayList<>();
        drariraConfig = DRARIRAConfig.getInstance(getActivity());
    }

    private void initview() {
        no_data = (RelativeLayout) view.findViewById(R.id.no_data);
        no_login = (RelativeLayout) view.findViewById(R.id.no_login);
        some_data = (LinearLayout) view.findViewById(R.id.some_data);
        mSwipRefreshLy = (SwipeRefreshLayout) view.findViewById(R.id.my_warnning_refresh);
        mAlertListView = (RecyclerView) view.findViewById(R.id.my_warnning_list);
        mSwipRefreshLy.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getMyAlerInfo();
            }
        });
    }

    private void getMyAlerInfo() {
        // The list is cleared before the request is sent. If the request fails it stays empty, so
        // a logged-in user then sees the no-data panel.
        myAlertList.clear();
        Map<String, String> pairs = new HashMap<>();
        pairs.put("token", drariraConfig.getToken());
        pairs.put("ccserm", "CCSERM_KEY_PLACEHOLDER");
        OkHttpClientManager.postAsyn("https://203.0.113.26/index.php/Api/Warning/myWarning", pairs, new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<Alert>>>() {
            @Override
            public void onError(Request request, Exception e) {
                mSwipRefreshLy.setRefreshing(false);
                initVertical();
            }

            @Override
            public void onResponse(M_Bean<ArrayList<Alert>> response) {
                mSwipRefreshLy.setRefreshing(false);
                // Only a "10000" reply adds entries; any other code shows the server message as a
                // toast and leaves the list empty.
                if (response.getCode().equals("10000")) {
                    for (Alert anAlertList : response.getResultCode()) {
                        myAlertList.add(anAlertList);
                    }
                } else {
                    ToastShow.getInstance(getActivity()).toastShow(response.getMessage());
                }
                initVertical();
            }
        });
    }

    private MyAlertListAdapter myAdapter;

    /**
     * The checks run in order: the login flag from DRARIRAConfig comes first, so a logged-out user
     * sees the no-login panel even while entries remain. Otherwise an empty list gives no_data and
     * a non-empty one gives the list. For example, a logged-in user with 3 entries sees some_data,
     * and the adapter is either built or notified.
     */
    private void initVertical() {
        if (!drariraConfig.getIsLogin()) {
            no_data.setVisibility(View.GONE);
            some_data.setVisibility(View.GONE);
            no_login.setVisibility(View.VISIBLE);
        } else if (myAlertList.size() == 0) {
            no_data.setVisibility(View.VISIBLE);
            some_data.setVisibility(View.GONE);
            no_login.setVisibility(View.GONE);
        } else {
            no_data.setVisibility(View.GONE);
            some_data.setVisibility(View.VISIBLE);
            no_login.setVisibility(View.GONE);
            // The layout manager, decoration, adapter and click listener are set up only while
            // myAdapter is still null; later calls only notify the existing adapter.
            if (myAdapter == null) {
                final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                mAlertListView.setLayoutManager(layoutManager);
                // This decoration's onDraw only calls the superclass, so it draws nothing extra.
                mAlertListView.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                        super.onDraw(c, parent, state);
                    }
                });
                myAdapter = new MyAlertListAdapter(getActivity(), R.layout.activity_early_item, myAlertList);
                mAlertListView.setAdapter(myAdapter);
                myAdapter.setmOnItemClickListener(new BaseRecyclerAdapter.OnItemClickLitener() {
                    @Override
                    public void onItemClick(View view, int postion) {
                        // The detail screen receives the warning's wid and its index in
                        // myAlertList, both read at click time.
                        Intent intent = new Intent(getActivity(), AlertDetailInfoActivity.class);
                        intent.putExtra("wid", myAlertList.get(postion).getWid());
                        intent.putExtra("position", postion);
                        startActivity(intent);
                    }

                    @Override
                    public void onItemLongClick(View view, int postion) {

                    }
                });
            } else {
                myAdapter.notifyDataSetChanged();
            }
        }

    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (this.getView() != null) {
            this.getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isAdded keeps the fetch from running before the fragment is attached, when drariraConfig
        // and the view may not exist yet; in that case onCreateView does the fetch instead.
        if (isVisibleToUser && isAdded()) {

            getMyAlerInfo();
        } else {
            MyLog.w(TAG, "onPause");

        }
    }

    @Subscribe
    public void onEventMainThread(CloseAlertEvent event) {
        // The event's position indexes myAlertList directly, and removal shifts later entries down
        // by one. For example, removing position 1 from three entries leaves two, which
        // initVertical shows through notifyDataSetChanged; removing the last entry switches to
        // no_data.
        int postion = event.getPostion();
        myAlertList.remove(postion);
        initVertical();
    }

    @Override
    public void onDestroy() {
        // Unregistering here balances the register call in onCreate.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
