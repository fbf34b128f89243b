/*
 * Shows a map centred on the user's position, with markers for nearby guardians and for reported
 * missing children, and a button that starts sending a new alert. Creating the view starts
 * location updates with a fresh SendWarnningFragmentPresenter as the listener. Its callbacks run
 * in a chain: getLocationSucceed, then getProtect, which draws spaced-out guardian markers and
 * asks for missing-child alerts, then getChildren. Guardians in mlist, alerts in childrenList and
 * the drawn markers in markerList persist between redraws, so zoom changes to certain levels
 * rebuild the markers from them. The instance and its MapView are held statically until onDestroy.
 */
package org.drarira.warning.earlywarnning;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.mapsdk.raster.model.BitmapDescriptorFactory;
import com.tencent.mapsdk.raster.model.CameraPosition;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.TencentMap;

import java.util.ArrayList;

import org.drarira.Bean.Alert;
import org.drarira.Bean.Protector;
import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.MyLog;
import org.drarira.event.LocationEvent;
import org.drarira.warning.AlertManger.AlertDetailInfoActivity;
import org.drarira.warning.AlertManger.SendNewAlertActivity;
import org.drarira.warning.DrariraApplication;
import org.drarira.warning.ChildrenArchive.ChildrenArchivesListActivity;
import org.drarira.warning.R;
import org.drarira.warning.person.RealNameAcitivity;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SendWarningFragment extends Fragment implements
        SendWarnningFragmentView, View.OnClickListener {

	private static final String TAG = "SendWarningFragment";
	// 以下为位置信息
	private SendWarnningFragmentPresenter presenter;
	private TencentLocationManager mLocationManager;

	// 以下为与界面相关的设置
	public static MapView mapView;
	private TencentMap tencentMap;
	private static SendWarningFragment mCustMapFragment;
	private Button send;
	private DRARIRAConfig drariraConfig;
	/**
	 * The user's last fixed position in degrees, 0 until getLocationSucceed runs; the max-distance
	 * filter in AddMarket measures from here.
	 */
	private double lat;
	private double lon;
	/**
	 * Starts at 16 to match the zoom set on the first fix, so only a real zoom change reaches
	 * ChoseZoom.
	 */
	private float curzoom=16;
	private int curdistance=50;


	// 获取底图单例
	public static synchronized SendWarningFragment newInstance(Context context) {
		if (mCustMapFragment == null) {
			mCustMapFragment = new SendWarningFragment();
		}
		return mCustMapFragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.map_test,container,false);
		mapView = (MapView) view.findViewById(R.id.map);
		mapView.onResume();
		Log.d(TAG,"onCreateView");
		send = (Button) view.findViewById(R.id.send_button);
		send.setOnClickListener(this);
		tencentMap = mapView.getMap();
		// Only missing-child markers carry a tag (the alert's wid), so only tapping one of them
		// opens a detail screen; guardian and own-position markers have no tag.
		tencentMap.setOnMarkerClickListener(new TencentMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				if (marker.getTag()!=null){
					Intent it=new Intent(getActivity(),AlertDetailInfoActivity.class);
					it.putExtra("wid",marker.getTag().toString());
					startActivity(it);
				}
				return false;
			}
		});
		mapView.getUiSettings();
		tencentMap.setOnMapCameraChangeListener(new TencentMap.OnMapCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {

			}

			@Override
			public void onCameraChangeFinish(CameraPosition cameraPosition) {
				// Redraws guardians only when the zoom differs from the last handled value;
				// panning alone keeps the current markers.
				if (cameraPosition.getZoom()!=curzoom){
					ChoseZoom(cameraPosition.getZoom());
					curzoom=cameraPosition.getZoom();
				}

			}
		});
		// Must be ready before startLocation, because a successful fix writes the position into
		// it.
		drariraConfig=DRARIRAConfig.getInstance(DrariraApplication.context);
		startLocation();
		return view;
	}
	private static final int LOGIN_REQUEST_CODE = 0x1001;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG,"onCreate");
		// Registered here and unregistered in onDestroy, so a LocationEvent restarts location for
		// the fragment's whole life.
		EventBus.getDefault().register(this);
		mLocationManager = TencentLocationManager.getInstance(getContext());
		mLocationManager.setCoordinateType(1);

	}
	@Override
	public void onStart() {
		super.onStart();
		mapView.onResume();
		Log.d(TAG,"onStart");
	}

	@Override
	public void onStop() {

		super.onStop();
		mapView.onStop();
		Log.d(TAG,"onStop");
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The presenter is null only if startLocation never ran, and removing updates needs it.
		if (presenter != null) stopLocation();
		mapView.onDestroy();
		mapView=null;
		tencentMap=null;
		// Clearing the singleton lets newInstance build a fresh fragment next time.
		mCustMapFragment=null;
		Log.d(TAG,"onDestroy");
		EventBus.getDefault().unregister(this);
	}





	/**
	 * Fetches the map again from the static view when needed, so mapView must be non-null.
	 */
	public TencentMap getMap() {
		if (tencentMap == null) {
			tencentMap = mapView.getMap();
		}
		return tencentMap;
	}



	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// Before onCreateView there is no view, so nothing changes.
		if (getView() != null) {
			getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (getUserVisibleHint()) {// 相当于Fragment的onResume
			MyLog.w(TAG, "onResume");
		} else {// 相当于Fragment的onPause
			Log.d(TAG, "onPause");
		}
	}

	@Override
	public void getLocationSucceed(double mLatitude, double mLongitude, String City) {
		Log.d(TAG,"定位成功");
		lat=mLatitude;
		lon=mLongitude;
		tencentMap.setCenter(new LatLng(mLatitude,mLongitude));
		tencentMap.setZoom(16);
		Marker marker=tencentMap.addMarker(new MarkerOptions().position(new LatLng(mLatitude,mLongitude)).title("我的位置").snippet("DefaultMarker"));
		marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.btn_weizhi));
		drariraConfig.setLatitude((float) mLatitude);
		drariraConfig.setLongitude((float) mLongitude);
		stopLocation();

	}

	@Override
	public void getLocationFaild() {
		
	}

	ArrayList<Protector> mlist = new ArrayList<Protector>();

	@Override
	public void getProtect(ArrayList<Protector> arrayList) {
		if (tencentMap == null) return; // an answer after onDestroy
		// Copies the received guardians into mlist for later redraws; the first draw uses 100 m
		// spacing within 3000 m, then the missing-child request follows.
		mlist.clear();
		for (Protector p:arrayList){
			mlist.add(p);
		}
		MyLog.d(TAG,"所有守护者的数量"+mlist.size());
		AddMarket(100,3000);//初始化地图
		presenter.getMissChildren();//获取走失儿童列表
	}

	/**
	 * Scratch lists rebuilt by each AddMarket: guardians in range, then the spaced-out subset that
	 * gets markers.
	 */
	ArrayList<Protector> userlist = new ArrayList<Protector>();
	ArrayList<Protector> mylist = new ArrayList<Protector>();

	/**
	 * Picks a minimum spacing and a maximum radius in metres from the float's string form: zoom
	 * 17f becomes "17.0" and redraws with 200 m spacing within 5000 m. Levels without a case, such
	 * as 16.0 or 18.0, leave the markers unchanged.
	 */
	public void ChoseZoom(float zoom){
		switch (zoom+""){
			case "19.0":
				AddMarket(50, 2000);
				break;
			case "17.0":
				AddMarket(200,5000);
				break;
			case "15.0":
				AddMarket(250,8000);
				break;
			case "13.0":
				AddMarket(2000,10000);
				break;
			case "11.0":
				AddMarket(5000, 30000);
				break;
			case "9.0":
				AddMarket(10000, 100000);
				break;
			case "7.0":
				AddMarket(70000,200000);
				break;
			case "5.0":
				AddMarket(300000,600000);
				break;
			case "1":

				break;
			case "2":

				break;
			case "3":

				break;
		}
	}
	/**
	 * 添加标点
	 */
	public void AddMarket(int min,int max) {
		delete();
		userlist.clear();
		mylist.clear();
		boolean flag = true;
		for (Protector p : mlist) {
			if (comperdistance(p,max)) {
				userlist.add(p);
			}
		}
		MyLog.d(TAG,"所有守护者的数量2= "+userlist.size());

		for (Protector p : userlist) {
			if (flag) {
				mylist.add(p);
				flag = false;
			} else {
				if (comperdistance(p,mylist,min)){
					mylist.add(p);
				}
			}
		}
		MyLog.d(TAG,"所有守护者的数量3 ="+mylist.size());
		for (Protector p : mylist) {
			MyLog.d(TAG,"次数");
			// Coordinates arrive as strings; a non-numeric value makes parseDouble throw and stops
			// the redraw.
			double lat = Double.parseDouble(p.getLat());
			double lon = Double.parseDouble(p.getLon());
				Marker marker=tencentMap.addMarker(new MarkerOptions().position(new LatLng(lat, lon)));
				markerList.add(marker);
				marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ico_shouhuzhe3));
		}
		MyLog.d(TAG,"添加标记数量="+markerList.size());
		MarketChildren();

	}

	/**
	 * Unregisters the old presenter before creating a new one, so only one listener receives
	 * fixes; updates are requested every 3000 ms.
	 */
	public void startLocation() {
		TencentLocationRequest request = TencentLocationRequest.create();
		request.setRequestLevel(3);
		request.setInterval(3000);
		if (presenter != null) stopLocation();
		presenter = new SendWarnningFragmentPresenter(this,getActivity());
		mLocationManager.requestLocationUpdates(request, presenter);
		MyLog.d(TAG,"启动定位");
	}

	/**
	 * Unregisters the current presenter; presenter stays null until startLocation has run.
	 */
	public void stopLocation() {
		mLocationManager.removeUpdates(presenter);
		Log.d(TAG,"结束定位");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.send_button:
				boolean flag=	drariraConfig.getIsLogin();
				boolean flag2=drariraConfig.getIsAuthed();
				if (!flag){
					Intent intent = new Intent("org.drarira.warning.login");
					startActivityForResult(intent, LOGIN_REQUEST_CODE);
				} else if (!flag2){
					new AlertDialog.Builder(getActivity()).setTitle("提示")
							.setMessage("您的账号尚未认证，现在去认证吗？")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(getActivity(), RealNameAcitivity.class);
									startActivity(intent);
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				} else {
					presenter.getChildrenNum();
				}
				break;
		}
	}

	@Subscribe
	public void onEventMainThread(LocationEvent event) {
		startLocation();
		MyLog.w("定位", "开始定位");
	}
	/**
	 * Haversine distance in metres between two points given in degrees, longitude before latitude,
	 * on a sphere of radius 6378137 m. Example: points 0.001° of latitude apart on one meridian
	 * give 6378137 × 0.001 × π/180 ≈ 111.3 m.
	 */
	public double Distance(double long1, double lat1, double long2, double lat2) {
		double a, b, R;
		R = 6378137; // 地球半径
		lat1 = lat1 * Math.PI / 180.0;
		lat2 = lat2 * Math.PI / 180.0;
		a = lat1 - lat2;
		b =(long1-long2) * Math.PI / 180.0;
		double d;
		double sa2, sb2;
		sa2 = Math.sin(a / 2.0);
		sb2 = Math.sin(b / 2.0);
		d = 2 *R* Math.asin(Math.sqrt(sa2 * sa2 + Math.cos(lat1) * Math.cos(lat2)* sb2 * sb2));
		return d;
	}

	/**
	 * True only if p is at least min metres from every guardian in list; an empty list gives true.
	 */
	public boolean comperdistance(Protector p,ArrayList<Protector> list,int min){
		boolean b=true;
		for(Protector pro:list){
			double long1 = Double.parseDouble(p.getLon());
			double lat1 = Double.parseDouble(p.getLat());
			double long2=Double.parseDouble(pro.getLon());
			double lat2=Double.parseDouble(pro.getLat());
			MyLog.d(TAG,"距离="+Distance(long1,lat1,long2,lat2));
			double dis=Distance(long1,lat1,long2,lat2);
			if (dis<min){
				b=false ;
				break;
			}
		}
		return b;
	}

	/**
	 * True if p lies within max metres of the user's stored position; a distance exactly equal to
	 * max still counts as inside.
	 */
	public boolean comperdistance(Protector p,int max){
		boolean b=true;
		double long1 = lon;
		double lat1  =lat;
		double long2=Double.parseDouble(p.getLon());
		double lat2=Double.parseDouble(p.getLat());
		double dis=Distance(long1,lat1,long2,lat2);
		if (dis>max){
			b=false ;
		}
		return b;
	}

	public ArrayList<Marker> markerList=new ArrayList<Marker>();

	/**
	 * 删除标记
	 */
	public void delete() {
		for (Marker marker:markerList){
			marker.remove();
		}
		markerList.clear();
	}

	/**
	 * Alerts are appended on every getChildren call and not cleared in this class, so
	 * MarketChildren redraws all alerts received so far.
	 */
	public ArrayList<Alert> childrenList = new ArrayList<>();

	@Override
	public void getChildren(ArrayList<Alert> alerts) {
		if (tencentMap == null) return;
		for (Alert alert:alerts){
			childrenList.add(alert);
			Marker marker=tencentMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(alert.getLoselat()), Double.parseDouble(alert.getLoselon()))).tag(alert.getWid()));
			marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.btn_zoushiertong_n));
			markerList.add(marker);
		}
	}

	@Override
	public void getChildrenNum(String wid) {
		switch (wid){
			case "no":
				Intent intent2 = new Intent();
				intent2.setClass(getActivity(), SendNewAlertActivity.class);
				startActivity(intent2);
				break;
			case "more":
				Intent intent = new Intent();
				intent.putExtra("ChArchives","2");
				intent.setClass(getActivity(), ChildrenArchivesListActivity.class);
				startActivity(intent);
				break;
		}


	}

	 /**
	  * Tagging each marker with wid keeps marker clicks leading to that alert's detail screen.
	  */
	 public void MarketChildren(){
		 for (Alert alert:childrenList){
			 Marker marker=tencentMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(alert.getLoselat()), Double.parseDouble(alert.getLoselon()))).tag(alert.getWid()));
			 marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.btn_zoushiertong_n));
			 markerList.add(marker);
		 }
	 }

}
