/*
 * Listens for location fixes and calls the server for the warning map view. A successful fix
 * stores the coordinates, requests nearby guardians, saves a readable address, uploads the
 * position and then reports the fix to the view. Guardian and alert results return later through
 * the SendWarnningFragmentView callbacks. getChildrenNum reduces the user's child list to the "no"
 * or "more" answer the view acts on.
 */
package org.drarira.warning.earlywarnning;

import android.content.Context;

import com.squareup.okhttp.Request;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.drarira.Bean.Alert;
import org.drarira.Bean.ChildrenArchive;
import org.drarira.Bean.M_Bean;
import org.drarira.Bean.Protector;
import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.MyLog;
import org.drarira.Utils.OkHttpClientManager;

public class SendWarnningFragmentPresenter implements TencentLocationListener {
	private String TAG = "SendWarnningFragmentPresenter";
	private SendWarnningFragmentView mView;
	public DRARIRAConfig drariraConfig;
	/**
	 * The last fix, narrowed to float and reset to 0 by a failed fix; getprotect and doLonLat send
	 * these values, so they are set first.
	 */
	public float mLatitude;
	public float mLongitude;

	public SendWarnningFragmentPresenter(SendWarnningFragmentView WarnLocationView, Context mcontext) {
		this.mView = WarnLocationView;
		drariraConfig=DRARIRAConfig.getInstance(mcontext);
	}

	@Override
	public void onLocationChanged(TencentLocation tl, int arg1, String arg2) {
		// Code 0 means a successful fix; any other code resets the position and reports failure.
		if (arg1 == 0) {
			mLatitude = (float) tl.getLatitude();
			mLongitude = (float) tl.getLongitude();
			// Sent before the view hears of the fix; the answer comes back later through
			// getProtect.
			getprotect();
			String p = tl.getProvince();
			// A province name containing 市 is dropped, so the address begins with the city.
			if (p.contains("市")) {
				p = "";
			}
			String address = p + tl.getCity() + tl.getDistrict() + tl.getTown() + tl.getVillage() + tl.getStreetNo();
			MyLog.d(TAG, "详细地址：" + address);
			drariraConfig.saveUserAddress(address);

			doLonLat();
			mView.getLocationSucceed(mLatitude, mLongitude, tl.getCity());
		} else {
			mLongitude = 0;
			mLatitude = 0;
			mView.getLocationFaild();
		}

	}

	@Override
	public void onStatusUpdate(String s, int i, String s1) {

	}

	public ArrayList<Alert> alerts;

	/**
	 * 获得预警列表
	 */
	public void getMissChildren() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("ccserm", "YOUR_CCSERM_KEY");
		OkHttpClientManager.postAsyn("https://203.0.113.26/index.php/Api/Warning/warningList", params, new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<Alert>>>() {
			@Override
			public void onError(Request request, Exception e) {

			}

			@Override
			public void onResponse(M_Bean<ArrayList<org.drarira.Bean.Alert>> response) {
				// Passed to the view whatever the response code; a network error reaches no view
				// callback.
				alerts = response.getResultCode();
				mView.getChildren(alerts);
			}
		});
	}


	/**
	 * 获得守护者列表
	 */
	public void getprotect() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("ccserm", "YOUR_CCSERM_KEY");
		params.put("lat", mLatitude + "");
		params.put("lon", mLongitude + "");
		params.put("m", "1000000");
		OkHttpClientManager.postAsyn("https://203.0.113.26/index.php/Api/Warning/roundGuardian", params, new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<Protector>>>() {
			@Override
			public void onError(Request request, Exception e) {
				MyLog.d(TAG, e.toString());

			}

			@Override
			public void onResponse(M_Bean<ArrayList<org.drarira.Bean.Protector>> response) {
				// Only code 10000 delivers guardians; any other code or a network error is just
				// logged, so no markers or alert request follow.
				switch (response.getCode()) {
					case "10000":
						mView.getProtect(response.getResultCode());
						break;
					default:
						MyLog.d(TAG, "获取守护者列表操作失败" + response.getCode());
						break;
				}
			}
		});
	}



	public void getChildrenNum(){
		Map<String, String> params = new HashMap<String, String>();
		params.put("ccserm", "YOUR_CCSERM_KEY");
		params.put("token", drariraConfig.getToken());
		OkHttpClientManager.postAsyn("https://203.0.113.26/index.php/Api/Family/chldList", params, new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<ChildrenArchive>>>() {
			@Override
			public void onError(Request request, Exception e) {
				// A network error is treated like an empty child list and opens the new-alert
				// screen.
				mView.getChildrenNum("no");
			}

			@Override
			public void onResponse(M_Bean<ArrayList<org.drarira.Bean.ChildrenArchive>> response) {
				// Code 10000 answers "no" for an empty list and "more" otherwise; any other code
				// is only logged, so the button leads nowhere.
				switch (response.getCode()){
					case "10000":
						if (response.getResultCode().size()<1){
							mView.getChildrenNum("no");
						} else {
							mView.getChildrenNum("more");
						}
						break;
					default:
						MyLog.e(TAG, response.getMessage());
						break;
				}
			}
		});
	}

	/**
	 * Uploads the token and current position; the reply is ignored either way.
	 */
	public void doLonLat(){
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", drariraConfig.getToken());
		params.put("ccserm", "YOUR_CCSERM_KEY");
		params.put("lat", mLatitude + "");
		params.put("lon", mLongitude + "");
		OkHttpClientManager.postAsyn("https://203.0.113.26/index.php/Api/Userinfo/userLonLat", params, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
			@Override
			public void onError(Request request, Exception e) {

			}

			@Override
			public void onResponse(M_Bean<String> response) {

			}
		});
	}
}
