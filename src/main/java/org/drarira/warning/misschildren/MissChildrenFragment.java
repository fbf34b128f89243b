/*
 * Hosts the missing-children screen: a menu row with city, time and distance tabs above a content
 * frame whose child fragment comes from MissFragmentFactory. On create it registers with EventBus
 * and requests the province list, which fills provinceList when the reply arrives. The city tab,
 * its container and the location button open a popup of those provinces. Choosing one renames the
 * city tab, shows the city fragment and posts an UpdateFragmentEvent with the province id. The
 * frame, child manager and factory are static, so switchContent works only after onCreateView has
 * set them.
 */
package org.drarira.warning.misschildren;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.squareup.okhttp.Request;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.drarira.Adapter.ProvinceAdapter;
import org.drarira.Bean.Area;
import org.drarira.Bean.M_Bean;
import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.MyLog;
import org.drarira.Utils.OkHttpClientManager;
import org.drarira.event.UpdateCityEvent;
import org.drarira.event.UpdateFragmentEvent;
import org.drarira.warning.BaseFragment;
import org.drarira.warning.R;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MissChildrenFragment extends BaseFragment implements View.OnClickListener {

    private String TAG = "MissChildrenFragment";
    private LinearLayout miss_menu, mycity;
    /**
     * Static so the static switchContent can reach it; it holds the frame of the most recently
     * created view.
     */
    private static FrameLayout content;

    private View view;
    private static  FragmentManager mFragmentManager;
    private TextView city,time,distance ;
    private DRARIRAConfig drariraConfig;
    private ImageView location;
    /**
     * Built in onCreateView over the child fragment manager, so every tab fragment is a child of
     * this fragment.
     */
    private static MissFragmentFactory mFragmentFactory;
    private FragmentManager fm;

    /**
     * Starts empty; getData replaces it with the reply's list, so a popup opened before the reply
     * arrives shows no rows.
     */
    private ArrayList<Area> provinceList = new ArrayList<>();

    public static MissChildrenFragment newInstance() {
        MissChildrenFragment fragment = new MissChildrenFragment();
        return fragment;
    }

    public MissChildrenFragment() {
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        MyLog.d(TAG," onAttach");
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the whole fragment life and unregistered in onDestroy, so UpdateCityEvent
        // is received while the view is being recreated too.
        EventBus.getDefault().register(this);
        fm = this.getChildFragmentManager();
        // The province request starts here, before any view exists, so it runs while the layout is
        // being built.
        getData();
        drariraConfig = DRARIRAConfig.getInstance(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_miss_main,container, false);
        time = (TextView)view.findViewById(R.id.time);
        distance = (TextView)view.findViewById(R.id.distance);
        city = (TextView) view.findViewById(R.id.miss_city);
        location = (ImageView)view.findViewById(R.id.btn_location);
        content = (FrameLayout)view.findViewById(R.id.miss);
        mycity = (LinearLayout)view.findViewById(R.id.city);
        mycity.setOnClickListener(this);
        time.setOnClickListener(this);
        distance.setOnClickListener(this);
        city.setOnClickListener(this);
        location.setOnClickListener(this);
        miss_menu = (LinearLayout) view.findViewById(R.id.miss_menu);
        mFragmentManager = getChildFragmentManager();
        mFragmentFactory = new MissFragmentFactory(mFragmentManager, getActivity());
        // The city tab is the starting content and is marked selected to match.
        switchContent(R.id.miss_city);
        city.setSelected(true);

        return view;
    }
    @Override
    public void onClick(View v) {
        // The three city-related ids only open the province popup; the city content is switched to
        // after a province is picked. Time and distance switch at once, and each marks exactly one
        // tab as selected.
        switch (v.getId()){
            case R.id.city:
            case R.id.miss_city:
            case R.id.btn_location:
                initPopWindow();
                break;
            case  R.id.time:
                switchContent(v.getId());
                time.setSelected(true);
                distance.setSelected(false);
                city.setSelected(false);
                break;
            case R.id.distance:
                distance.setSelected(true);
                time.setSelected(false);
                city.setSelected(false);
                switchContent(v.getId());
                break;
        }
    }
    /**
     * Drives the pager adapter without a ViewPager. The view id is passed as the position, so the
     * factory's getItem receives R.id values and each tab gets its own fragment tag, reused on
     * later calls. setPrimaryItem makes that fragment current; FragmentPagerAdapter ignores the 0
     * position there. finishUpdate commits the pending transaction.
     */
    public static void switchContent(int resId) {
        Fragment fragment = (Fragment) mFragmentFactory.instantiateItem(content, resId);
        mFragmentFactory.setPrimaryItem(content, 0, fragment);
        mFragmentFactory.finishUpdate(content);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        Field childFragmentManager = null;
        try {
            // Clears the static mFragmentManager by reflection; a missing field or denied access
            // is rethrown as RuntimeException.
            childFragmentManager = MissChildrenFragment.class.getDeclaredField("mFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEventMainThread(UpdateCityEvent cityEvent){
        // Shows whatever city name the event carries, unshortened, unlike the two-character label
        // set from the popup.
        String msg = cityEvent.getmCity();
        city.setText(msg);
    }
    private void initPopWindow() {
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.popupwindow, null);
        contentView.setBackgroundColor(Color.WHITE);
        // A fixed 400 by 800 pixel popup; showAsDropDown at the end places it below miss_menu.
        final PopupWindow popupWindow = new PopupWindow(view.findViewById(R.id.miss_menu), 400,
                800);
        popupWindow.setContentView(contentView);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // 设置一个透明的背景
        popupWindow.setBackgroundDrawable(new ColorDrawable(000000));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                popupWindow.dismiss();

            }
        });
        // Touches outside the popup arrive as ACTION_OUTSIDE because it is outside-touchable; they
        // dismiss it and are consumed.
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
        // The adapter is given the provinceList object current at this moment.
        ProvinceAdapter adapter = new ProvinceAdapter(getActivity(), provinceList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Keeps only the first two characters of the province name, so the name must be at
                // least two characters long.
                city.setText(provinceList.get(position).getName().substring(0, 2));
                city.setSelected(true);
                distance.setSelected(false);
                time.setSelected(false);
                switchContent(R.id.miss_city);
                // Subscribers get the chosen province id; row 0 is the nationwide entry added in
                // getData, with id "0".
                EventBus.getDefault().post(new UpdateFragmentEvent(provinceList.get(position).getId()));
                popupWindow.dismiss();
            }
        });
        popupWindow.showAsDropDown(miss_menu);
    }
    public void getData()
    {
        Map<String,String> map = new HashMap<String, String>();
        map.put("ccserm", "YOUR_CCSERM_KEY");
        map.put("pid","0");
        //OkHttp Post请求
        OkHttpClientManager.postAsyn("https://203.0.113.10/index.php/Api/Userinfo/address", map, new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<Area>>>() {
            @Override
            public void onError(Request request, Exception e) {
                // On failure the error is only logged and provinceList keeps its previous
                // contents.
                Log.d("ceshi", e.toString());
            }

            @Override
            public void onResponse(M_Bean<ArrayList<Area>> response) {
                // The payload comes from getResultCode and replaces the whole list. Inserting the
                // nationwide entry at index 0 makes it the first popup row.
                provinceList = response.getResultCode();
                Area temp = new Area();
                temp.setId("0");
                temp.setName("全国");
                temp.setPid("0");
                provinceList.add(0, temp);
            }
        });

    }

    /**
     * switchContent never detaches the previous tab; FragmentPagerAdapter.setPrimaryItem instead
     * turns menu visibility off on it and on for the new one. Hiding the view here makes only the
     * current tab visible.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (this.getView() != null) {
            this.getView().setVisibility(menuVisible? View.VISIBLE:View.GONE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only logs the visibility change; no loading depends on it.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            //fragment可见
            MyLog.w(TAG, "onResume");
        } else {
            //fragment不可见
            MyLog.w(TAG, "onPause");
        }
    }

}
