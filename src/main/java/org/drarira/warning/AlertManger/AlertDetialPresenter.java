/*
 * Drives the alert detail screen. Each public method reads the alert id and any other inputs from
 * the AlertDetialView, posts a form through OkHttpClientManager and reports the outcome back
 * through view callbacks. Every request carries the stored token and a ccserm field, and a reply
 * code of "10000" counts as success. The clue list and page counter are shared across doLoadClue
 * calls: pages accumulate in the list until a refresh clears it, and the page number is rolled
 * back when a load-more request does not deliver data.
 */
package org.drarira.warning.AlertManger;

import android.content.Context;

import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.drarira.Bean.AlertDetial;
import org.drarira.Bean.Clue;
import org.drarira.Bean.M_Bean;
import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.GeneralUtil;
import org.drarira.Utils.MyLog;
import org.drarira.Utils.OkHttpClientManager;

public class AlertDetialPresenter {

    /**
     * Screen that supplies request inputs through its getters and receives every result; set once
     * by the constructor.
     */
    private AlertDetialView alertDetialView;
    private Context context;
    private DRARIRAConfig drariraConfig;
    private String TAG="AlertDetialPresenter";
    /**
     * Accumulates clues across pages. The same list object is handed to the view on every load, so
     * the view always receives the whole set rather than just the latest page.
     */
    private ArrayList<Clue> list ;
    /**
     * Number of the last requested clue page, starting at 1. It is raised before a load-more
     * request and lowered again on failure, so the next attempt retries the same page.
     */
    private int page = 1;

    public AlertDetialPresenter(AlertDetialView alertDetialView, Context context) {
        this.alertDetialView = alertDetialView;
        this.context = context;
        //初始化软件配置
        drariraConfig = DRARIRAConfig.getInstance(context);
        list = new ArrayList<>();
    }

    /*******
     * 获取预警详情
     */
    public void getAlertDetial() {
        final String wid = alertDetialView.getWid();
        Map<String, String> map = new HashMap<>();
        map.put("token", drariraConfig.getToken());
        map.put("ccserm", "YOUR_CCSERM_KEY");
        map.put("wid", wid);
        OkHttpClientManager.postAsyn("https://203.0.113.10/index.php/Api/Warning/singleWarning", map, new OkHttpClientManager.ResultCallback<M_Bean<AlertDetial>>() {
            @Override
            public void onError(Request request, Exception e) {
                alertDetialView.getAlertDetiaFailde();
            }

            @Override
            public void onResponse(M_Bean<AlertDetial> response) {
                // Any code other than "10000" is logged with the server message and reported
                // through the same failure callback as a network error.
                if (response.getCode().equals("10000")) {
                    AlertDetial detial = response.getResultCode();
                    alertDetialView.getAlertDetiaSuccessed(detial);
                } else {
                    MyLog.d("AlertDetailInfoActivity", response.getMessage());
                    alertDetialView.getAlertDetiaFailde();
                }

            }
        });
    }

    /**
     * 加载线索评论
     * @param isNew
     *            刷新类型，true为下拉刷新，false为上拉加载更多
     */
    public void doLoadClue(final boolean isNew){
        // For example, after pages 1 to 3 have loaded, page is 3. A refresh empties the list and
        // sets page back to 1, while a load-more asks for page 4.
        if(isNew){
            list.clear();
            page=1;
        }
        else{
            page++;
        }
        final String wid=alertDetialView.getWid();
        final String ctype=alertDetialView.getctype();
        Map<String, String> map = new HashMap<>();
        map.put("token",drariraConfig.getToken());
        map.put("ccserm", "YOUR_CCSERM_KEY");
        map.put("wid",wid);
        map.put("ctype",ctype);
        map.put("p", page+"");
        // Page size is fixed at five clues per request.
        map.put("ps", "5");
        OkHttpClientManager.postAsyn("https://203.0.113.10/index.php/Api/Warning/replyWlist", map, new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<Clue>>>() {
            @Override
            public void onError(Request request, Exception e) {
                MyLog.e(TAG,e.toString());
                // On a network error, a refresh still passes the view the list, which is now
                // empty, so the old items disappear. A load-more undoes its page increment and
                // shows the no-more state.
                if (isNew) {
                    alertDetialView.LoadNewClueList(list);

                } else {
                    page--;
                    alertDetialView.ShowNoMoreClue();
                }
            }

            @Override
            public void onResponse(M_Bean<ArrayList<Clue>> response) {
                // "20000" means there are no more clues. Any other code only logs the message,
                // leaving the view unchanged apart from the page rollback.
                switch (response.getCode()) {
                    case "10000":
                        // New clues are appended. For a refresh the list was cleared before the
                        // request, so it ends up holding only page 1.
                        for(Clue clue:response.getResultCode()){
                            list.add(clue);
                        }
                        if(isNew){
                            alertDetialView.LoadNewClueList(list);
                        }else {
                            alertDetialView.LoadMoreClueList(list);
                        }
                        break;
                    case "20000":
                        if (!isNew) page--;
                        alertDetialView.ShowNoMoreClue();
                        break;
                    default:
                        if (!isNew) page--;
                        MyLog.d("加载失败",response.getMessage());
                        break;
                }
            }
        });
    }

    //添加关注
    public void addFollow(){
        String wid = alertDetialView.getWid();
        Map<String, String> map = new HashMap<>();
        map.put("ccserm", "YOUR_CCSERM_KEY");
        map.put("wid", wid);
        map.put("token", drariraConfig.getToken());
        // Network errors and non-"10000" replies produce no callback. On success, the server's
        // result string is passed to FollowFinish.
        OkHttpClientManager.postAsyn("https://203.0.113.10/index.php/Api/Warning/focusWarning",map, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {

            }

            @Override
            public void onResponse(M_Bean<String> response) {
                if (response.getCode().equals("10000")) {
                    String status = response.getResultCode();
                    alertDetialView.FollowFinish(status);
                }
            }
        });

    }

    //补充详情
    public void updatemoremessage() {
        String wid =alertDetialView. getWid();
        String mend = alertDetialView.getMend();
        // Supplement text that GeneralUtil.isEmpty reports as empty is rejected locally with a
        // message, and no request is sent.
        if(GeneralUtil.isEmpty(mend)){
            alertDetialView.ShowSomeError("补充信息不能为空");
        }else {
            Map<String, String> map = new HashMap<>();
            map.put("wid", wid);
            map.put("ccserm", "YOUR_CCSERM_KEY");
            map.put("mend", mend);
            map.put("token", drariraConfig.getToken());
            MyLog.d(TAG, "wid" + wid+ "mend" + mend);
            OkHttpClientManager.postAsyn("https://203.0.113.10/index.php/Api/Warning/alterwarning",map,new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
                @Override
                public void onError(Request request, Exception e) {
                    MyLog.e(TAG,e.toString());
                }

                @Override
                public void onResponse(M_Bean<String> response) {
                    if (response.getCode().equals("10000")) {
                        alertDetialView.updatesuccessed();
                    } else {
                        // On failure the server's own message is shown to the user.
                        alertDetialView.ShowSomeError(response.getMessage());
                    }
                }
            });
        }


    }

    //关闭预警
    public void closeAlert(int type) {
        String wid = alertDetialView.getWid();
        Map<String, String> map = new HashMap<>();
        map.put("ccserm", "YOUR_CCSERM_KEY");
        map.put("token", drariraConfig.getToken());
        map.put("wid", wid);
        // Coordinates and address come from the stored configuration, not from the view, so they
        // reflect whatever location was last saved there. The numbers are sent as their decimal
        // string form.
        map.put("outlon", drariraConfig.getLongitude() + "");
        map.put("outlat", drariraConfig.getLatitude() + "");
        MyLog.d(TAG,"地址："+drariraConfig.getUserAddress());
        map.put("outress", drariraConfig.getUserAddress());
        // The close type is sent as a string, for example 2 becomes "2".
        map.put("type", type+"");
        OkHttpClientManager.postAsyn("https://203.0.113.10/index.php/Api/Warning/closewarning", map, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {

            }

            @Override
            public void onResponse(M_Bean<String> response) {
                MyLog.d(TAG,response.getMessage());
                // Only a "10000" reply reaches the view; errors and other codes end silently after
                // logging the message.
                if (response.getCode().equals("10000")) {
                   alertDetialView.closeAlertSuccessed();
                }
            }
        });

    }
}
