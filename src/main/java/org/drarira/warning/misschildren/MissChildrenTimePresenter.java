/*
 * Fetches pages of ten warning alerts near the view's location, keeps them in one growing list and
 * tells MissChildrenTimeView which outcome to show. A new load resets page to 1 and clears the
 * list when the reply arrives; a load-more raises page and appends. Reply code "10000" means rows
 * came back. Any other code logs the message and reports no more data.
 */
package org.drarira.warning.misschildren;

import android.content.Context;

import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.drarira.Bean.Alert;
import org.drarira.Bean.M_Bean;
import org.drarira.Utils.MyLog;
import org.drarira.Utils.OkHttpClientManager;

public class MissChildrenTimePresenter {
    private static final String TAG = "MissChildrenTimePresenter";

    private MissChildrenTimeView mView;
    private ArrayList<Alert> mList;

    /**
     * One-based number of the page last requested, shared by refresh and load-more.
     */
    private int page = 1;

    public MissChildrenTimePresenter(MissChildrenTimeView view,Context context) {
        mView = view;
        mList = new ArrayList<>();

    }
    public void doLoadMissingChildren(final boolean isNew){
        if(isNew){
            page = 1;
        }else {
            // Raised before the request; onError rolls it back, so a failed load-more of page 3
            // leaves page at 2 and the next attempt asks for 3 again.
            page += 1;
        }

        float lat = mView.getLatitude();
        float lon = mView.getLongitude();

        Map<String,String> map = new HashMap<String, String>();
        map.put("ccserm", "YOUR_CCSERM_KEY");
        map.put("time","2");
        map.put("lon",""+lon);
        map.put("lat",""+lat);
        map.put("p",""+page);
        map.put("ps","10");
        OkHttpClientManager.postAsyn("https://203.0.113.10/index.php/Api/Warning/warningList", map, new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<Alert>>>() {
            @Override
            public void onError(Request request, Exception e) {
                if(isNew) {
                    // A failed first page empties the list and binds it, so the screen shows no
                    // rows.
                    mList.clear();
                    mView.loadNewMissingChildren(mList);
                }else {
                    page -= 1;
                    mView.showNoMoreData();
                }
                MyLog.e(TAG, e.toString());
            }

            @Override
            public void onResponse(M_Bean<ArrayList<Alert>> response) {
                if(isNew) mList.clear(); // the rows shown stay until the new ones come
                switch (response.getCode()) {
                    case "10000":
                        for (Alert warning : response.getResultCode()) {
                            // Null entries in the reply are skipped, so row positions match only
                            // non-null alerts.
                            if(warning!=null) {
                                mList.add(warning);
                            }
                        }
                        if(isNew) {
                            mView.loadNewMissingChildren(mList);
                        }else {
                            mView.loadMoreMissingChildren(mList);
                        }
                        break;
                    case "20000":
                    // For a new load, the cleared list is still bound so the old rows disappear.
                    // Unlike onError, page keeps its raised value here.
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

    public void doOpenMissingChildDetails(int position) {
        // A position past the list end, such as a footer row, loads the next page instead of
        // opening details.
        if (position < mList.size()) {
            Alert alert = mList.get(position);
            mView.showMissingChildDetails(alert.getWid());
        }else {
            doLoadMissingChildren(false);
        }
    }
}
