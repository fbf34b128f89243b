/*
 * Lists the warnings the user follows, reloading from the server on each resume and on
 * swipe-to-refresh. Every answer first clears myAlertList and keeps only entries with status 1;
 * initVertical then shows either the list or the no-data text. Tapping an item opens its detail
 * screen with its wid, unless its status is no longer 1, in which case a toast is shown instead.
 */
package org.drarira.warning.person;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.drarira.Adapter.BaseRecyclerAdapter;
import org.drarira.Bean.FollowAlert;
import org.drarira.Bean.M_Bean;
import org.drarira.Bean.MyFollowListAdapter;
import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.OkHttpClientManager;
import org.drarira.Utils.ToastShow;
import org.drarira.warning.AlertManger.AlertDetailInfoActivity;
import org.drarira.warning.BaseActivity;
import org.drarira.warning.R;

public class MyFollowActivity extends BaseActivity {
    private MyFollowListAdapter myAdapter;
    /**
     * The request callbacks clear and refill this list, while the adapter and the click handler
     * read from it by position.
     */
    private ArrayList<FollowAlert> myAlertList;
    private RecyclerView mAlertListView;
    private TextView mNoAlertTv;
    private SwipeRefreshLayout mSwipRefreshLy;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_follow);
        this.mSwipRefreshLy = (SwipeRefreshLayout) findViewById(R.id.swipe_follow);
        this.mSwipRefreshLy.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                MyFollowActivity.this.getMyAlerInfo();
            }
        });
        this.mAlertListView = (RecyclerView) findViewById(R.id.my_follow_recyclerview);
        this.mNoAlertTv = (TextView) findViewById(R.id.follow_no_data);
        this.myAlertList = new ArrayList();
    }

    /**
     * Loading here rather than in onCreate refreshes the list each time the screen comes back to
     * the front, for example after the detail screen closes.
     */
    protected void onResume() {
        super.onResume();
        getMyAlerInfo();
    }

    /**
     * An empty list hides the refresh layout and shows the no-data text, so after an empty result
     * only a resume reloads the list. Otherwise it sets up the layout manager and builds a new
     * adapter over myAlertList on every call, rather than notifying an existing one.
     */
    private void initVertical() {
        if (this.myAlertList.size() == 0) {
            this.mNoAlertTv.setVisibility(View.VISIBLE);
            this.mSwipRefreshLy.setVisibility(View.GONE);
            return;
        }
        this.mSwipRefreshLy.setVisibility(View.VISIBLE);
        this.mNoAlertTv.setVisibility(View.GONE);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        this.mAlertListView.setLayoutManager(layoutManager);
        this.mAlertListView.addItemDecoration(new RecyclerView.ItemDecoration() {
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }
        });
        this.myAdapter = new MyFollowListAdapter(this, R.layout.followalert, this.myAlertList);
        this.mAlertListView.setAdapter(this.myAdapter);
        this.myAdapter.setmOnItemClickListener(new BaseRecyclerAdapter.OnItemClickLitener() {
            public void onItemLongClick(View v, int postion) {
            }

            public void onItemClick(View view, int position) {
                if (MyFollowActivity.this.myAlertList.get(position).getStatus().equals("1")) {
                    Intent intent = new Intent(MyFollowActivity.this, AlertDetailInfoActivity.class);
                    intent.putExtra("wid", MyFollowActivity.this.myAlertList.get(position).getWid());
                    MyFollowActivity.this.startActivity(intent);
                    return;
                }
                ToastShow.getInstance(MyFollowActivity.this).toastShow("该预警已关闭");
            }
        });
    }

    private void getMyAlerInfo() {
        final Map<String, String> map = new HashMap();
        map.put("token", DRARIRAConfig.getInstance(this).getToken());
        map.put("ccserm", "YOUR_CCSERM_KEY");
        OkHttpClientManager.postAsyn("https://203.0.113.10/index.php/Api/Warning/focusWarningList", map,
                new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<FollowAlert>>>() {
                    // A failed request empties the list, so the screen falls back to the no-data
                    // text instead of keeping the old entries.
                    public void onError(Request request, Exception e) {
                        MyFollowActivity.this.mSwipRefreshLy.setRefreshing(false);
                        MyFollowActivity.this.myAlertList.clear();
                        MyFollowActivity.this.initVertical();
                    }

                    public void onResponse(M_Bean<ArrayList<FollowAlert>> response) {
                        MyFollowActivity.this.mSwipRefreshLy.setRefreshing(false);
                        MyFollowActivity.this.myAlertList.clear();
                        // Only code 10000 refills the list, and entries with any other status are
                        // dropped. For example, a reply of three warnings with statuses 1, 0 and 1
                        // shows two.
                        if (response.getCode().equals("10000")) {
                            for (FollowAlert alert : response.getResultCode()) {
                                if (alert.getStatus().equals("1")) {
                                    MyFollowActivity.this.myAlertList.add(alert);
                                }
                            }
                            MyFollowActivity.this.initVertical();
                            return;
                        }
                        // For any other code, the server message is shown and the emptied list
                        // leads to the no-data text.
                        ToastShow.getInstance(MyFollowActivity.this).toastShow(response.getMessage());
                        MyFollowActivity.this.initVertical();
                    }
                });
    }
}
