/*
 * Shows a map fragment that locates the user once, draws the user's position, thins out protector
 * markers by distance, draws missing-child markers and opens their details on tap. onCreate gets
 * the location manager, onCreateView builds the map and calls startLocation, and the presenter
 * then reports back through the SendWarnningFragmentView callbacks. The camera listener and
 * getProtect share curzoom and curdistance: zooming changes the spacing used the next time
 * protectors are drawn. The send button checks login and verification, then asks the presenter,
 * whose answer is routed in getChildrenNum.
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

public class ceshi extends Fragment implements SendWarnningFragmentView, View.OnClickListener {
    private static final String TAG = "SendWarningFragment";
    /**
     * One shared instance held in a static field; onDestroy clears it, so the next newInstance
     * call creates a fresh SendWarningFragment.
     */
    private static SendWarningFragment mCustMapFragment;
    /**
     * Starts at 16, the zoom that getLocationSucceed sets, so the first camera change is measured
     * from there.
     */
    private float curzoom = 16;
    /**
     * Minimum spacing in metres between kept protectors, read by comperdistance; the camera
     * listener rewrites it and it takes effect on the next getProtect call.
     */
    private int curdistance = 50;
    /**
     * Protectors kept after thinning; getProtect clears and refills it on every call.
     */
    ArrayList<Protector> mlist = new ArrayList<>();
    public static MapView mapView;
    private TencentMap tencentMap;
    private SendWarnningFragmentPresenter presenter;
    private DRARIRAConfig drariraConfig;
    private static final int LOGIN_REQUEST_CODE = 0x1001;

    private Button send;

    private TencentLocationManager mLocationManager;
    /**
     * Only protector markers are tracked here, so delete() removes them while the user and child
     * markers stay on the map.
     */
    public ArrayList<Marker> markerList = new ArrayList<>();

    public static synchronized SendWarningFragment newInstance(Context context) {
        if (mCustMapFragment == null) {
            mCustMapFragment = new SendWarningFragment();
        }
        return mCustMapFragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_test, container, false);
        // mapView is static; each new view brings its own map, which replaces the earlier one.
        mapView = (MapView) view.findViewById(R.id.map);
        //onResume方法使mapview可以用
        mapView.onResume();
        Log.d(TAG, "onCreateView");
        send= (Button) view.findViewById(R.id.send_button);
        send.setOnClickListener(this);
        //下面是初始化地图监听器，实现监听点击受护者消息
        //获取地图
        tencentMap = mapView.getMap();
        //设置监听器，点击孩子的响应，跳出孩子信息页区
        tencentMap.setOnMarkerClickListener(new TencentMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (marker.getTag() != null) {
                    Intent it = new Intent(getActivity(), AlertDetailInfoActivity.class);
                    String wid = marker.getTag().toString();
                    it.putExtra("wid", wid);
                    startActivity(it);
                }
                return false;
            }
        });
        //设置镜头变化监听器，实现动态改变保护者点的密度
        mapView.getUiSettings();
        // Spacing only changes once the zoom has moved at least two levels from the last applied
        // zoom; smaller steps leave curzoom alone, so they add up until they reach two.
        tencentMap.setOnMapCameraChangeListener(new TencentMap.OnMapCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                float cha = cameraPosition.getZoom() - curzoom;
                //地图往大图变
                if (cha > 0) {
                    // Zoomed in by two or more levels: spacing shrinks, e.g. 16 to 18 gives m =
                    // 2/2 + 1 = 2 and curdistance = (2000 - 100)/100 = 19 with integer division.
                    if (cha / 2 >= 1) {
                        int m = (int) (cameraPosition.getZoom() - 16) / 2 + 1;
                        curdistance = (2000 - m * 50) / 100;
                        curzoom = cameraPosition.getZoom();
                        MyLog.d(TAG, "" + cameraPosition.getZoom());
                        MyLog.d(TAG, "" + cameraPosition.getZoom());
                    }
                }
                //地图往小图变
                else {

                    // Zoomed out by two or more levels: spacing grows, e.g. 16 to 14 gives m = 2 +
                    // 1 = 3 and curdistance = 3 * 4000 / 100 = 120.
                    if (Math.abs(cha) / 2 >= 1) {
                        int m = (int) (16 - cameraPosition.getZoom()) + 1;
                        curdistance = m * 4000 / 100;
                        curzoom = cameraPosition.getZoom();
                        MyLog.d(TAG, "" + cameraPosition.getZoom());
                        MyLog.d(TAG, "" + cameraPosition.getZoom());
                    }
                }
            }
        });
        //获得全局配置信息
        drariraConfig = DRARIRAConfig.getInstance(DrariraApplication.context);
        // Safe to call here because onCreate, which sets mLocationManager, runs before
        // onCreateView.
        startLocation();
        return view;
    }
    //创建时注册bus
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Paired with the unregister call in onDestroy; without it, LocationEvent would never
        // reach this fragment.
        EventBus.getDefault().register(this);
        mLocationManager = TencentLocationManager.getInstance(getContext());
        mLocationManager.setCoordinateType(TencentLocationManager.COORDINATE_TYPE_GCJ02);
    }
    @Override
    public void onStart() {
        super.onStart();
        // Uses the static mapView set in onCreateView, which runs before onStart.
        mapView.onResume();
        Log.d(TAG, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // removeUpdates needs the listener, so this only runs if startLocation has created a
        // presenter.
        if (presenter != null) stopLocation();
        mapView.onDestroy();
        // Clearing the statics lets the map and singleton be garbage-collected and makes getMap
        // and newInstance rebuild them.
        mapView = null;
        tencentMap = null;
        mCustMapFragment = null;
        Log.d(TAG, "onDestroy");
        //结束时取消注册Bus
        EventBus.getDefault().unregister(this);
    }

    /**
     * Fetches the map lazily from the current mapView if the cached one was cleared.
     */
    public TencentMap getMap() {
        if (tencentMap == null) {
            tencentMap = mapView.getMap();
        }
        return tencentMap;
    }
    //标记当前页面的fragment视图是否可见， setMenuVisibility(false) 表示隐藏
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Hides the whole root view rather than only the menu, and does nothing before the view
        // exists.
        if (this.getView() != null) {
            this.getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
        }
    }
    //标识UI是否可见，setUserVisibleHint(false) 表示隐藏
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only logs; nothing is paused or resumed here.
        if (this.getUserVisibleHint()) {
            MyLog.w(TAG, "onResume");
        } else {
            Log.d(TAG, "onPause");
        }
    }
    //定位成功的功能
    @Override
    public void getLocationSucceed(double mLatitude, double mLongitude, String City) {
        Log.d(TAG, "定位成功");
        // Centres on the fix at zoom 16, matching curzoom's starting value.
        tencentMap.setCenter(new LatLng(mLatitude, mLongitude));//中心位置跳转到定位点
        tencentMap.setZoom(16);//调整缩放比例
        Marker marker = tencentMap.addMarker(new MarkerOptions().position(new LatLng(mLatitude, mLongitude))
                .title("我的位置")//标题
                .snippet("DefaultMarker"));
        marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.btn_weizhi));
        //将经纬度存入全局变量，防止经纬度丢失
        drariraConfig.setLatitude((float) mLatitude);
        drariraConfig.setLongitude((float) mLongitude);
        //定位一次关闭定位服务
        stopLocation();
    }
    //根据受护者孩子数量跳转到对应页面
    @Override
    public void getChildrenNum(String wid) {
        // "no" opens the new-alert screen, "more" opens the archive list with ChArchives set to
        // "2", and any other value does nothing.
        switch (wid) {
            case "no":
                Intent intent1 = new Intent();
                intent1.setClass(getActivity(), SendNewAlertActivity.class);
                startActivity(intent1);
                break;
            case "more":
                Intent intent = new Intent();
                intent.putExtra("ChArchives", "2");
                intent.setClass(getActivity(), ChildrenArchivesListActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    //定位失败回调
    @Override
    public void getLocationFaild() {
    }
    //获得保护者视图展示
    @Override
    public void getProtect(ArrayList<Protector> protectors) {
        if (tencentMap == null) return; // an answer after onDestroy
        //删除旧标点后重新添加，与已保留保护者距离小于当前间隔的不再添加，以减少数量
        delete();
        // Greedy thinning in list order: the first protector is always kept, and each later one
        // only if it is at least curdistance from every kept one. With curdistance 50, A, then B
        // 30 m from A, then C 80 m from A gives A and C. An empty list just clears the old
        // markers.
        boolean flag = true;
        mlist.clear();
        for (Protector p0 : protectors) {
            if (flag) {
                mlist.add(p0);
                flag = false;
            } else {
                if (comperdistance(p0, mlist)) {
                    mlist.add(p0);
                }
            }
        }
        //把新的点更新到地图上
        for (Protector a : mlist) {
            // Double.parseDouble throws NumberFormatException on non-numeric text and
            // NullPointerException on null, which would end the drawing loop.
            double lat = Double.parseDouble(a.getLat());
            double lon = Double.parseDouble(a.getLon());
            Marker marker =tencentMap.addMarker(new MarkerOptions().position(new LatLng(lat, lon)));
            // Tracked so the next getProtect call can remove these markers before drawing again.
            markerList.add(marker);
            //修改标签
            marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ico_shouhuzhe3));

        }
    }

    //开启定位实现
    public void startLocation() {
        // Interval of 3 seconds, though getLocationSucceed stops updates after the first fix.
        TencentLocationRequest request = TencentLocationRequest.create();
        request.setRequestLevel(3);//设置定位级别
        request.setInterval(3 * 1000);
        // A new presenter is created on every call, after the earlier one is removed.
        if (presenter != null) stopLocation();
        // A new presenter is both the location listener and the data source for this view's
        // callbacks.
        presenter = new SendWarnningFragmentPresenter(ceshi.this, getActivity());
        mLocationManager.requestLocationUpdates(request, presenter);
        MyLog.d(TAG, "启动定位");
        // Called after updates are registered, on the same new presenter.
        presenter.getMissChildren();
    }

    //关闭定位实现
    public void stopLocation() {
        // Must receive the same presenter that was passed to requestLocationUpdates, or that
        // listener stays registered.
        mLocationManager.removeUpdates(presenter);
        Log.d(TAG, "结束定位");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.send_button:
                boolean isLogin = drariraConfig.getIsLogin();
                boolean isAuthed = drariraConfig.getIsAuthed();
                if (!isLogin) {
                    Intent intent = new Intent("org.drarira.warning.login");

                    // Started through the activity, so the login result goes to the activity's
                    // onActivityResult, not this fragment's.
                    getActivity().startActivityForResult(intent, LOGIN_REQUEST_CODE);
                }
                //还没有进行实名认证，弹出提示信息
                else if (!isAuthed) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("提示")
                            .setMessage("您的账号尚未认证，现在去认证吗？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getActivity(), RealNameAcitivity.class);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                } else {
                    // The presenter answers through getChildrenNum(String), which picks the next
                    // screen.
                    presenter.getChildrenNum();
                }
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onEventMainThread(LocationEvent event) {
        startLocation();
        MyLog.w("定位", "开始定位");

    }

    //计算两个经纬度之间的距离（米）
    public double Distance(double long1, double lat1, double long2,
                           double lat2) {
        // Haversine distance on a sphere of equatorial radius; the longitude comes before the
        // latitude in the parameters. For example, 0.001° of latitude apart gives about 6378137 ×
        // 1.745e-5 ≈ 111 m.
        double a, b, R;
        R = 6378137; // 地球半径,赤道
        lat1 = lat1 * Math.PI / 180.0;
        lat2 = lat2 * Math.PI / 180.0;
        a = lat1 - lat2;
        b = (long1 - long2) * Math.PI / 180.0;
        double d;
        double sa2, sb2;
        sa2 = Math.sin(a / 2.0);
        sb2 = Math.sin(b / 2.0);
        d = 2 * R
                * Math.asin(Math.sqrt(sa2 * sa2 + Math.cos(lat1) * Math.cos(lat2)
                * sb2 * sb2));
        return d;
    }
    //判断保护者之间的距离，若与list中所有保护者的距离都不小于curdistance，返回true，说明可以在list中添加新的保护者
    public boolean comperdistance(Protector a, ArrayList<Protector> mlist) {
        // Returns true for an empty list; coordinates are re-parsed on each comparison.
        for (Protector b : mlist) {
            double long1 = Double.parseDouble(a.getLon());
            double lat1 = Double.parseDouble(a.getLat());
            double long2 = Double.parseDouble(b.getLon());
            double lat2 = Double.parseDouble(b.getLat());
            // A point exactly curdistance away still counts as far enough.
            if ((Distance(long1, lat1, long2, lat2)) < curdistance) {
                return false;
            }
        }
        return true;
    }
    //删除地图上的保护着标点
    public void delete() {
        for (Marker a : markerList) {
            a.remove();
        }
        markerList.clear();
    }
    //调用展示受护者的视图
    @Override
    public void getChildren(ArrayList<Alert> arr) {
        if (tencentMap == null) return;
        // These markers carry the alert's wid as a tag, which the marker click listener uses to
        // open the detail screen; they are not added to markerList, so they stay across calls.
        for (Alert o : arr) {
            Marker marker = tencentMap.addMarker(new MarkerOptions()
                    .position(new LatLng(Double.parseDouble(o.getLoselat()), Double.parseDouble(o.getLoselon())))
                    .tag(o.getWid()));
            marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.btn_zoushiertong_n));
        }
    }
}
