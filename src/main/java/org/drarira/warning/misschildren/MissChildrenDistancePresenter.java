/*
 * Loads missing-child alerts near the view's coordinates, one dies/diex band per page, and retries
 * the first page on errors. dies and diex move together by 100000 per page. count tracks the
 * phase: it stays below 6 while a fresh load or its retries run, and is 6 once settled. Both
 * callbacks use count to decide between replacing mList, which the view shares, and appending to
 * it.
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

public class MissChildrenDistancePresenter {
    
    private static final String TAG = "MissChildrenDistancePresenter";
    private MissChildrenDistanceView mView;
    private ArrayList<Alert> mList;
    private int dies = 0;
    private int diex = 100000;
    /**
     * Starts at 6, so a load-more before any fresh load is treated as settled and appends.
     */
    private int count = 6;


    public MissChildrenDistancePresenter(MissChildrenDistanceView mView, Context context) {
        this.mView = mView;
        this.mList = new ArrayList<>();
    }

    /**
     * A fresh load resets the band to 0–100000 and count to 0; a load-more shifts both ends, e.g.
     * 0–100000 becomes 100000–200000.
     */
    public void doLoadMissingChildren(final boolean isNew) {
        if (isNew) {
            dies = 0;
            diex = 100000;
            count = 0;
        } else {
            dies = dies + 100000;
            diex = diex + 100000;
        }
        // Sent as float text, so with fewer digits than the double the view holds.
        float lat = (float) mView.getLatitude();
        float lon = (float) mView.getLongitude();
        Map<String, String> map = new HashMap<String, String>();
        map.put("ccserm", "YOUR_CCSERM_KEY");
        map.put("lon", "" + lon);
        map.put("lat", "" + lat);
        map.put("diex", "" + diex);
        map.put("dies", "" + dies);
        OkHttpClientManager.postAsyn("https://203.0.113.10/index.php/Api/Warning/warningList", map, new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<Alert>>>() {
            @Override
            public void onError(Request request, Exception e) {
                // While count is below 5, an error retries with the next band. A fresh load that
                // keeps failing tries bands up to 500000–600000; the sixth error, at count 5,
                // reports failure and sets count to 6. Once settled, an error shifts the band back
                // and shows no more data.
                if (count < 5) {
                    count++;
                    MyLog.d(TAG, "COUT:" + count);
                    doLoadMissingChildren(false);
                } else if (count == 6) {
                    dies = dies - 100000;
                    diex = diex - 100000;
                    mView.showNoMoreData();
                } else {
                    mView.loadMissingChilrenFaild();
                    count = 6;
                }
                MyLog.e(TAG, e.toString());
            }

            @Override
            public void onResponse(M_Bean<ArrayList<Alert>> response) {
                if (count < 6) mList.clear(); // the rows shown stay until the new ones come
                switch (response.getCode()) {
                    case "10000":
                        for (Alert a : response.getResultCode()) {
                            if (a != null) {
                                mList.add(a);
                            }
                        }
                        // While count is below 6, rows replace the list through
                        // loadNewMissingChildren, and a fresh load sets count to 6; once settled,
                        // pages are appended through loadMoreMissingChildren.
                        if (isNew) {
                            count = 6;
                            mView.loadNewMissingChildren(mList);
                        } else {
                            if (count<6){
                                mView.loadNewMissingChildren(mList);
                            }else {
                                mView.loadMoreMissingChildren(mList);
                            }
                        }
                        break;
                    // Any other code ends paging; during the first-page phase, count is set to 6
                    // and the emptied list is shown first.
                    case "20000":
                    default:
                        MyLog.d(TAG, response.getMessage());
                        if (count < 6) {
                            count = 6;
                            mView.loadNewMissingChildren(mList);
                        }
                        mView.showNoMoreData();
                        break;
                }
            }
        });
    }

    /**
     * A position past the loaded rows, such as a footer, requests the next band instead.
     */
    public void doOpenMissingChildDetails(int position) {
        if (position < mList.size()) {
            Alert mAlert = mList.get(position);
            mView.showMissingChildDetails(mAlert.getWid());
        } else {
            doLoadMissingChildren(false);
        }
    }
}
