/*
 * Loads pages of missing-child alerts for the view's region id, and turns a device location into a
 * region id. doLoadMissingChildren posts a page request; its async callbacks fill the single mList
 * it shares with the view and choose which view callback to run. As the location listener,
 * onLocationChanged takes the province name, and getProvinceid matches it against the server's
 * area list to report a pid through getLocationSucceed. The page counter resets on a fresh load
 * and is rolled back when a load-more fails.
 */
package org.drarira.warning.misschildren;

import android.content.Context;

import com.squareup.okhttp.Request;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.drarira.Bean.Alert;
import org.drarira.Bean.Area;
import org.drarira.Bean.M_Bean;
import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.MyLog;
import org.drarira.Utils.OkHttpClientManager;

public class MissChildrenAddressPresenter implements TencentLocationListener {

    private static final String TAG = "MissChildrenDistancePresenter";
    private MissChildrenAddressView mView;
    private ArrayList<Alert> mList;
    private DRARIRAConfig drariraConfig;
    private int page = 1;
    private Double lon, lat;


    public MissChildrenAddressPresenter(MissChildrenAddressView mView, Context context) {
        this.mView = mView;
        this.mList = new ArrayList<>();
        drariraConfig = DRARIRAConfig.getInstance(context);
    }

    /**
     * A fresh load sends page 1; otherwise the page goes up by one, e.g. after pages 1 and 2 the
     * next load-more sends p=3 with ps=10.
     */
    public void doLoadMissingChildren(final boolean isNew) {
        if (isNew) {
            page = 1;
        } else {
            page = page + 1;
        }
        String place = mView.getPid();
        Map<String, String> map = new HashMap<String, String>();
        map.put("ccserm", "YOUR_CCSERM_KEY");
        map.put("token", drariraConfig.getToken());
        // Coordinates come from the stored configuration, not from the lat and lon fields this
        // class sets.
        map.put("lon", "" + drariraConfig.getLongitude());
        map.put("lat", "" + drariraConfig.getLatitude());
        map.put("place", place);
        map.put("p", "" + page);
        map.put("ps", "10");
        Iterator<String> iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // keep the session token out of the log
            String value = "token".equals(key) ? "***" : map.get(key);
            MyLog.d(TAG, "key= " + key + " and value= " + value);
        }
        OkHttpClientManager.postAsyn("https://203.0.113.10/index.php/Api/Warning/warningList", map, new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<Alert>>>() {
            // A failed refresh clears the list and reports it empty, so the view shows its no-data
            // text. A failed load-more steps the page back, so the next load-more asks for the
            // same page again.
            @Override
            public void onError(Request request, Exception e) {
                if (isNew){
                    mList.clear();
                    mView.loadNewMissingChildren(mList);
                }else {
                    page = page - 1;
                    mView.showNoMoreData();
                }
                MyLog.e(TAG, e.toString());
            }

            @Override
            public void onResponse(M_Bean<ArrayList<Alert>> response) {
                if (isNew) mList.clear(); // the rows shown stay until the new ones come
                // Code "10000" carries rows, and null entries are dropped before they are
                // appended. Any other code, "20000" included, ends paging; on a refresh the
                // emptied list is reported before the no-more-data toast.
                switch (response.getCode()) {
                    case "10000":
                        for (Alert a : response.getResultCode()) {
                            if (a != null) {
                                mList.add(a);
                            }
                        }
                        if (isNew) {
                            mView.loadNewMissingChildren(mList);
                        } else {
                            mView.loadMoreMissingChildren(mList);
                        }
                        break;
                    case "20000":
                    default:
                        MyLog.d(TAG, response.getMessage());
                        if (isNew) {
                            mView.loadNewMissingChildren(mList);
                        }
                        mView.showNoMoreData();
                        break;
                }
            }
        });
    }

    /**
     * A position past the end of mList, such as a footer row, asks for the next page instead; e.g.
     * with 10 rows loaded, position 10 starts a load-more.
     */
    public void doOpenMissingChildDetails(int position) {
        if (position < mList.size()) {
            Alert mAlert = mList.get(position);
            mView.showMissingChildDetails(mAlert.getWid());
        } else {
            doLoadMissingChildren(false);
        }
    }


    @Override
    public void onLocationChanged(TencentLocation tencentLocation, int errorCode, String reason) {
        // Only ERROR_OK counts as a fix; every other code goes to getLocationFaild.
        if (errorCode == TencentLocation.ERROR_OK) {
            //定位成功
            lat = tencentLocation.getLatitude();
            lon = tencentLocation.getLongitude();
            // Keeps the first two characters of the province name for a substring match against
            // area names, so the name must have at least two characters.
            String province = tencentLocation.getProvince().substring(0, 2);
            getProvinceid(province);
        } else {
            //定位失败
            mView.getLocationFaild();
        }
    }

    @Override
    public void onStatusUpdate(String s, int i, String s1) {

    }

    /**
     * Fetches the top-level area list (pid "0") and reports the id of the first area whose name
     * contains the prefix, or "0" if none does. Only code "10000" reaches the view; a network
     * error or another code produces no location callback.
     */
    public void getProvinceid(final String province) {
        Map<String, String> map = new HashMap<>();
        map.put("pid", "0");
        map.put("ccserm", "YOUR_CCSERM_KEY");
        OkHttpClientManager.postAsyn("https://203.0.113.10/index.php/Api/Userinfo/address", map, new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<Area>>>() {
            @Override
            public void onError(Request request, Exception e) {
            }

            @Override
            public void onResponse(M_Bean<ArrayList<Area>> response) {
                if (response.getCode().equals("10000")) {
                    for (Area area : response.getResultCode()) {
                        if (area.getName().contains(province)) {
                            MyLog.d(TAG, province + ":" + area.getId());
                            mView.getLocationSucceed(province, area.getId());
                            return;
                        }
                    }
                    mView.getLocationSucceed(province, "0");
                }
            }
        });
    }

}
