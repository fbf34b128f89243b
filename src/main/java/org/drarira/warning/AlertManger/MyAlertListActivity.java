/*
 * Lists the current user's own alerts. The list is fetched with the stored token on every onResume
 * and on every swipe-to-refresh. On code "10000" the returned list replaces myAlertList, and
 * initVertical either rebuilds the RecyclerView or shows the empty-state label. Tapping a row
 * opens AlertDetailInfoActivity for that alert's wid.
 */
package org.drarira.warning.AlertManger;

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
import org.drarira.Adapter.MyAlertListAdapter;
import org.drarira.Bean.Alert;
import org.drarira.Bean.M_Bean;
import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.OkHttpClientManager;
import org.drarira.Utils.ToastShow;
import org.drarira.warning.BaseActivity;
import org.drarira.warning.R;

public class MyAlertListActivity extends BaseActivity {
    private SwipeRefreshLayout mSwipRefreshLy;
    private RecyclerView mAlertListView;
    private TextView mNoAlertTv;
    /**
     * Each successful response replaces this list wholesale, and a new adapter is built over the
     * new list.
     */
    private ArrayList<Alert> myAlertList;
    private MyAlertListAdapter myAdapter;
    private TextView back;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_myalert);
        mSwipRefreshLy=(SwipeRefreshLayout)findViewById(R.id.swipe_ly);
        mSwipRefreshLy.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getMyAlerInfo();
            }
        });
        mAlertListView=(RecyclerView)findViewById(R.id.recyclerview_vertical);
        mNoAlertTv=(TextView)findViewById(R.id.no_data);
        // Starts empty. initVertical runs only after a response, so until then the layout's own
        // default visibility applies.
        myAlertList=new ArrayList<Alert>();
        //返回键
        back = (TextView) findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here, rather than only in onCreate, refreshes the list each time the user
        // returns, for example from the detail screen.
        getMyAlerInfo();
    }
    private void initVertical(){
        // An empty result hides the swipe layout, so pull-to-refresh is unavailable until the next
        // onResume triggers a reload.
        if(myAlertList.size()==0){
            mNoAlertTv.setVisibility(View.VISIBLE);
            mSwipRefreshLy.setVisibility((View.GONE));
        }else{
            mSwipRefreshLy.setVisibility((View.VISIBLE));
            mNoAlertTv.setVisibility(View.GONE);
            // A new layout manager and adapter are created on every non-empty load, replacing the
            // previous ones on the same RecyclerView.
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            mAlertListView.setLayoutManager(layoutManager);
            mAlertListView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                    super.onDraw(c, parent, state);
                }
            });
            myAdapter = new MyAlertListAdapter(this, R.layout.activity_early_item, myAlertList);
            mAlertListView.setAdapter(myAdapter);
            myAdapter.setmOnItemClickListener(new BaseRecyclerAdapter.OnItemClickLitener() {
                @Override
                public void onItemClick(View view, int position) {
                   Intent intent = new Intent(MyAlertListActivity.this, AlertDetailInfoActivity.class);
                    // The position indexes myAlertList, which is the same list the current adapter
                    // was built from, so row and wid match.
                    intent.putExtra("wid",myAlertList.get(position).getWid());
                    startActivity(intent);
                }
                @Override
                public void onItemLongClick(View v, int postion) {
                }
            });
        }
    }
    private void getMyAlerInfo() {
        Map<String,String> map=new HashMap<>();
        map.put("token", DRARIRAConfig.getInstance(this).getToken());
        map.put("ccserm","YOUR_CCSERM_KEY");
        OkHttpClientManager.postAsyn("https://203.0.113.10/index.php/Api/Warning/myWarning", map, new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<Alert>>>() {
            @Override
            public void onError(Request request, Exception e) {
                // A network failure only stops the refresh spinner. The list shown stays as it
                // was, and no message appears.
                mSwipRefreshLy.setRefreshing(false);
            }

            @Override
            public void onResponse(M_Bean<ArrayList<Alert>> response) {
                mSwipRefreshLy.setRefreshing(false);
                if(response.getCode().equals("10000")) {
                    // getResultCode carries the alert list payload of the response, not a status
                    // code.
                    myAlertList = response.getResultCode();
                    initVertical();
                }else{
                    // For any code other than "10000", the server's message is shown and the
                    // previous list and adapter are left in place.
                    ToastShow.getInstance(MyAlertListActivity.this).toastShow(response.getMessage());
                }
            }
        });
    }
}
