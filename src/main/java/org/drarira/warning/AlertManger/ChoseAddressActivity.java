/*
 * Lets the user pick a location on a Tencent map and hands it back through EventBus. The map
 * starts centred on coordinates from the intent, falling back to the stored location. Each map tap
 * removes the existing markers, stores the tapped coordinates and asks the Tencent search service
 * to reverse-geocode them. When the lookup returns, the resolved address is shown on a new marker,
 * and confirming posts a CloseSendEvent with that address and the coordinates before finishing.
 * The MapView is kept in step with the activity through the lifecycle overrides.
 */
package org.drarira.warning.AlertManger;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tencent.lbssearch.TencentSearch;
import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.Location;
import com.tencent.lbssearch.object.param.Geo2AddressParam;
import com.tencent.lbssearch.object.result.Geo2AddressResultObject;
import com.tencent.mapsdk.raster.model.BitmapDescriptorFactory;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.TencentMap;

import java.util.ArrayList;

import org.apache.http.Header;
import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.MyLog;
import org.drarira.event.CloseSendEvent;
import org.drarira.warning.BaseActivity;
import org.drarira.warning.R;
import org.greenrobot.eventbus.EventBus;

public class ChoseAddressActivity extends BaseActivity implements View.OnClickListener{

    private String TAG = "ChoseAddressActivity";


    private MapView mapview;
    private DRARIRAConfig drariraConfig;
    private TencentSearch tencentSearch;
    private ArrayAdapter<String> adapter;

    //坐标
    private double lat;
    private double lon;

    /**
     * Address built by the last successful lookup. It stays null until a lookup succeeds, and that
     * is what decides whether confirming posts an event.
     */
    private String address;
    /**
     * Markers added by lookups, kept so that a later tap can remove them from the map.
     */
    private ArrayList<Marker> markerslist;

    /**
     * Backing data for the nearby-places adapter in initPopWindow. It is cleared at the start of
     * each successful lookup.
     */
    private ArrayList<String> poiList = new ArrayList<>();


    private TextView sure, back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chose_address);
        mapview = (MapView) findViewById(R.id.mymap);
        // The MapView must receive onCreate with the saved state before initview calls getMap. The
        // remaining lifecycle calls are forwarded by the overrides at the end of the class.
        mapview.onCreate(savedInstanceState);
        //初始化软件配置
        drariraConfig = DRARIRAConfig.getInstance(this);
        //腾讯地图客户端
        tencentSearch = new TencentSearch(ChoseAddressActivity.this);
        // With no "lat" or "lon" extra in the intent, the last stored coordinates are used
        // instead.
        lat = getIntent().getDoubleExtra("lat", drariraConfig.getLatitude());
        lon = getIntent().getDoubleExtra("lon", drariraConfig.getLongitude());

        markerslist = new ArrayList<>();
        sure = (TextView) findViewById(R.id.reply);
        sure.setVisibility(View.VISIBLE);
        sure.setOnClickListener(this);

        back = (TextView) findViewById(R.id.back);
        back.setOnClickListener(this);
        back.setVisibility(View.VISIBLE);

        initview();
    }

    private void initview() {
        //地图控制器
        TencentMap tencentMap = mapview.getMap();
        tencentMap.setCenter(new LatLng(lat,lon));
        // Centres on the starting coordinates at a fixed zoom of 16.
        tencentMap.setZoom(16);


        tencentMap.setOnMapClickListener(new TencentMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                startProgressDialog();
                // Old markers are removed before the lookup starts, so only the newly resolved
                // point carries a marker.
                deleteMarket();
                getAddress(latLng);
            }
        });

    }

    /*
        获取地址
     */
    private void getAddress(final LatLng latLng) {
        // The tapped coordinates replace the stored ones at once, before the lookup finishes, and
        // these are the values that confirming posts.
        lat = latLng.getLatitude();
        lon = latLng.getLongitude();
        // The search Location takes floats, so the coordinates are narrowed from double for the
        // request only.
        float la= (float) latLng.getLatitude();
        float lo= (float) latLng.getLongitude();
        final TencentMap tencentMap = mapview.getMap();
        Geo2AddressParam param = new Geo2AddressParam().location(new Location()
                .lat(la).lng(lo));
        // Asks the service to return nearby points of interest along with the address.
        param.get_poi(true);
        tencentSearch.geo2address(param, new HttpResponseListener() {
            @Override
            public void onSuccess(int i, Header[] headers, BaseObject baseObject) {
                if (baseObject == null) {
                    return;
                }
                Geo2AddressResultObject obj = (Geo2AddressResultObject) baseObject;
                StringBuilder sb = new StringBuilder();
                sb.append("\n地址：" + obj.result.address);
                sb.append("\npois:");
                poiList.clear();
                //可能的地址
                for (Geo2AddressResultObject.ReverseAddressResult.Poi poi : obj.result.pois) {
                    sb.append("\n\t" + poi.title);
                    MyLog.d(TAG,"可能："+poi.title);
                }
                // With no points of interest the plain address is used. Otherwise the first POI
                // title is appended with no separator, so address "A" and first POI "B" give "AB".
                if (obj.result.pois.isEmpty()) {
                    address = obj.result.address;
                } else {
                    address = obj.result.address+obj.result.pois.get(0).title;
                }
                MyLog.d(TAG,"我的地址"+address);

                stopProgressDialog();
                // The marker sits at the tapped point, anchored at its centre and labelled with
                // the address, and its info window opens at once.
                Marker marker = tencentMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title(address)
                        .anchor(0.5f,0.5f)
                        .icon(BitmapDescriptorFactory.defaultMarker())
                        .draggable(true));
                markerslist.add(marker);
                marker.showInfoWindow();
                return;
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                stopProgressDialog();
            }
        });
    }

    /*
        删除所有Market
     */
    private void deleteMarket() {
        // Removes each marker from the map, then forgets them all so the list does not grow across
        // taps.
        for (Marker marker : markerslist) {
            marker.remove();
        }
        markerslist.clear();
    }

    /*
       邻近地址可选项
     */
    private void initPopWindow() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.popupwindow, null);
        contentView.setBackgroundColor(Color.WHITE);
        // A 600 by 800 popup lists the nearby place names held in poiList; tapping an item only
        // dismisses it.
        final PopupWindow popupWindow = new PopupWindow(
                findViewById(R.id.miss_menu), 600, 800);
        popupWindow.setContentView(contentView);
        /** 设置点击弹窗外部,弹窗消失 */
        popupWindow.setOutsideTouchable(true);
        /** 设置此参数获得焦点，否则无法触摸 */
        popupWindow.setFocusable(true);
        // 0x000000 has zero alpha, so the popup background is fully transparent.
        ColorDrawable cd = new ColorDrawable(0x000000);
        popupWindow.setBackgroundDrawable(cd);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupWindow.dismiss();
            }
        });
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });

        ListView listView = (ListView) contentView.findViewById(R.id.province_list);
        // The adapter is created once over poiList and only refreshed on later calls.
        if (adapter == null) {
            adapter = new ArrayAdapter<>(this, android.R.layout.simple_expandable_list_item_1,poiList);
        } else {
            adapter.notifyDataSetChanged();
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popupWindow.dismiss();
            }
        });

    }


    @Override
    protected void onDestroy() {
        mapview.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        mapview.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mapview.onResume();
        super.onResume();
    }

    @Override
    protected void onStop() {
        mapview.onStop();
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                this.finish();
                break;
            case R.id.reply:
                MyLog.d(TAG,""+lat+lon);
                // An event is posted only after a lookup has produced an address. The activity
                // closes either way, so confirming before any successful tap returns nothing.
                if (address != null) {
                    EventBus.getDefault().post(new CloseSendEvent(address,lat,lon));
                }
                this.finish();
                break;
        }
    }
}
