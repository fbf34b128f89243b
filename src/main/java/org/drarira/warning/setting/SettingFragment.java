/*
 * Drives the settings tab: its view mirrors the stored login state in DRARIRAConfig, and tapping
 * an entry either opens a page or, for account-only entries, opens the login screen first.
 * onCreateView inflates the layout and binds every click to onClick. onResume and swipe-to-refresh
 * call initializeUserInfo, which either resets the view to a logged-out look or calls getUserInfo
 * to fetch the profile from the server. Results from the login and profile screens come back
 * through onActivityResult, which refreshes the view again, and server replies that report an
 * expired session log the user out through the shared DRARIRAConfig instance.
 */
package org.drarira.warning.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.drarira.Bean.M_Bean;
import org.drarira.Bean.User_Info;
import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.GeneralUtil;
import org.drarira.Utils.MyLog;
import org.drarira.Utils.OkHttpClientManager;
import org.drarira.Utils.ToastShow;
import org.drarira.warning.AlertManger.MyAlertListActivity;
import org.drarira.warning.BaseFragment;
import org.drarira.warning.LoginAndRegister.LoginActivity;
import org.drarira.warning.R;
import org.drarira.warning.person.MyFollowActivity;
import org.drarira.warning.person.SettingPerinfoActivity;

public class SettingFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Bundle keys for the two optional string arguments that newInstance stores and onCreate reads
     * back into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private TextView mPerinfo, mChildarchbtn, mMyalert, mAlerCount,mInconName,mAboutus,mNormalque,mLawyer,exitbut,lianxiwomen,myfollow;
    private SimpleDraweeView head_icon;
    private SwipeRefreshLayout mSwipRefreshLy;
    private View root;
    private LinearLayout exit_lin;
    //保存用户信息的对象
    private DRARIRAConfig drariraConfig;
    private static final String TAG = "Setting";
    /**
     * Request code for the profile screen; it must differ from LoginActivity.REQ_LOGIN because
     * onActivityResult uses both as case labels in one switch.
     */
    private static final int REQUEST_CODE_PERSON = 4098;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SettingFragment.
     */
    public static SettingFragment newInstance(String param1, String param2) {
        SettingFragment fragment = new SettingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public SettingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fresco is initialized here because onCreate runs before onCreateView, and the inflated
        // layout contains a SimpleDraweeView that needs Fresco set up first.
        Fresco.initialize(getActivity());
        // Without arguments, as when the no-argument constructor is used directly, both params
        // stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        MyLog.d(TAG, "onResume");
        // Runs on every return to this fragment, so the header reflects logins or logouts that
        // happened on other screens.
        initializeUserInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_setting, container, false);
        // drariraConfig is assigned here rather than in onCreate; onResume and the refresh
        // listener both depend on it, and both only run after the view exists.
        drariraConfig = DRARIRAConfig.getInstance(getActivity());
        initview();

        return root;
    }

    /**
     * 初始化各控件
     */
    private void initview() {

        mSwipRefreshLy = (SwipeRefreshLayout) root.findViewById(R.id.swipe_ly);
        // A pull-to-refresh reruns the same login check that onResume does.
        mSwipRefreshLy.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initializeUserInfo();
            }
        });
        mPerinfo = (TextView) root.findViewById(R.id.perinfobtn);
        mChildarchbtn = (TextView) root.findViewById(R.id.childarchbtn);
        mMyalert = (TextView) root.findViewById(R.id.myalertbtn);
        mAlerCount = (TextView) root.findViewById(R.id.aler_num);

        myfollow=(TextView) root.findViewById(R.id.myfollow);
        mLawyer=(TextView) root.findViewById(R.id.layerbtn);
        mAboutus=(TextView) root.findViewById(R.id.aboutusbtn);
        mNormalque=(TextView) root.findViewById(R.id.normalquebtn);
        exitbut=(TextView) root.findViewById(R.id.exitbtn);
        head_icon = (SimpleDraweeView) root.findViewById(R.id.head_icon);
        mInconName = (TextView) root.findViewById(R.id.icon_name);
        exit_lin = (LinearLayout) root.findViewById(R.id.exit_lin);

        lianxiwomen=(TextView) root.findViewById(R.id.contact_us);
        // All clickable views share this fragment as their listener; onClick tells them apart by
        // view id, and the avatar, the name and the profile entry share one case.
        head_icon.setOnClickListener(this);
        mInconName.setOnClickListener(this);
        mPerinfo.setOnClickListener(this);
        mChildarchbtn.setOnClickListener(this);
        mMyalert.setOnClickListener(this);
        myfollow.setOnClickListener(this);
        mLawyer.setOnClickListener(this);
        mNormalque.setOnClickListener(this);
        mAboutus.setOnClickListener(this);
        exitbut.setOnClickListener(this);
        lianxiwomen.setOnClickListener(this);
    }
    /**
     * 根据登录状态刷新用户信息的显示
     */
    private void initializeUserInfo() {
        // When logged in, the exit row is shown and the header is filled later by the asynchronous
        // getUserInfo reply; until then the name and avatar keep whatever they showed before.
        if (drariraConfig.getIsLogin()) {
            exit_lin.setVisibility(View.VISIBLE);
            getUserInfo();
        } else {
            Uri uri = Uri.parse(String.format("res://%s/%d",
                    getActivity().getPackageName(), R.mipmap.pic_touxiang));
            head_icon.setImageURI(uri);
            mInconName.setText("登录/注册");
            // The alert count and the exit row are hidden; the exit row comes back only through
            // the logged-in branch above.
            mAlerCount.setVisibility(View.GONE);
            exit_lin.setVisibility(View.GONE);
        }
        // The spinner stops right away in both branches, even though getUserInfo has not answered
        // yet; its onError also stops it.
        mSwipRefreshLy.setRefreshing(false);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result returns before the switch and also skips super.onActivityResult, so
        // nothing is refreshed.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_PERSON:
                // An OK result from the profile screen resets the header from the current state,
                // then opens the login screen with REQ_LOGIN so that its result lands in the next
                // case.
                if (resultCode == Activity.RESULT_OK) {
                    //如果需要重新登录
                    initializeUserInfo();
                    Intent intent = new Intent("org.drarira.warning.login");
                    startActivityForResult(intent, LoginActivity.REQ_LOGIN);
                    Log.d("Person", "重新登录");
                }
                break;
            case LoginActivity.REQ_LOGIN:
                // After a successful login the header is rebuilt from the stored login state.
                if (resultCode == Activity.RESULT_OK) {
                    //登录成功
                    initializeUserInfo();
                    Log.d("Login", "登录成功");
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Posts the fixed ccserm field and the stored token to the user-info endpoint and parses the
     * reply as M_Bean<User_Info>. Both callbacks return early once the fragment is no longer
     * added, since they touch its views and getActivity.
     */
    public void getUserInfo() {
        Map<String, String> map = new HashMap<String, String>();
        String token = drariraConfig.getToken();
        map.put("ccserm", "YOUR_CCSERM_KEY");
        // Only whether the token is null is logged; its value is masked.
        MyLog.d(TAG, "TOKEN:"+(token == null ? "null" : "***"));
        map.put("token", drariraConfig.getToken());
        OkHttpClientManager.postAsyn("https://203.0.113.26/index.php/Api/Userinfo/userMessage", map, new OkHttpClientManager.ResultCallback<M_Bean<User_Info>>() {
            @Override
            public void onError(Request request, Exception e) {
                if (!isAdded()) return;
                mSwipRefreshLy.setRefreshing(false);
                // a request that fails (no network, a timeout, an HTTP error) keeps the login
                if (!(e instanceof IOException) && drariraConfig.getIsLogin()) {
                    // Any other failure while logged in clears the session and redraws the header
                    // in its logged-out form.
                    drariraConfig.logout();
                    // The expiry toast is shown only when getToken still returns a non-empty value
                    // after logout.
                    if (!GeneralUtil.isEmpty(drariraConfig.getToken())) {
                        ToastShow.getInstance(getActivity()).toastShow("您的登录状态已过期，请重新登录");
                    }
                    initializeUserInfo();
                }
            }

            @Override
            public void onResponse(M_Bean<User_Info> response) {
                if (!isAdded()) return;
                // Reply codes are compared as strings: 10000 fills the header and saves the
                // profile, 40000 ends the session, and any other code is only logged, leaving the
                // view unchanged.
                if (response.getCode().equals("10000")) {
                    //获取用户信息成功
                    String name = response.getResultCode().getNickname();
                    String headPicture = GeneralUtil.getRealUrl(response.getResultCode().getUser_logo());
                    response.getResultCode().getMobile();
                    drariraConfig.saveUserInfo(response.getResultCode());
                    mInconName.setText(name);
                    MyLog.d("SETTING",response.getResultCode().toString());
                    // An empty avatar URL leaves the current picture in place and skips
                    // saveHeadUrl, so a missing logo does not overwrite an earlier one.
                    if (!"".equals(headPicture)) {
                        drariraConfig.saveHeadUrl(headPicture);
                        Uri uri = Uri.parse(headPicture);
                        Log.i(TAG, uri.toString());
                        head_icon.setImageURI(uri);
                    }

                }else if(response.getCode().equals("40000")){
                    //登录已经失效
                    ToastShow.getInstance(getActivity()).toastShow(response.getMessage());
                    // The login check keeps a repeated 40000 reply from logging out and redrawing
                    // twice; the server message is toasted in either case.
                    if (drariraConfig.getIsLogin()){
                        drariraConfig.logout();
                        initializeUserInfo();
                    }
                }else{
                    MyLog.d(TAG,response.getCode()+response.getMessage());
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.head_icon:
            case R.id.icon_name:
            case R.id.perinfobtn:
                //个人资料
                if (drariraConfig.getIsLogin()) {
                    Intent intent=new Intent();
                    intent.setClass(getActivity(),SettingPerinfoActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_PERSON);
                } else {
                    Intent intent = new Intent("org.drarira.warning.login");
                    startActivityForResult(intent, LoginActivity.REQ_LOGIN);
                }
                break;
            case R.id.childarchbtn:
                //档案库
                if (drariraConfig.getIsLogin()) {
                    // The archive list is opened by intent action with the extra ChArchives set to
                    // the string 1, and no result is awaited.
                    Intent intent = new Intent("org.drarira.warning.archive.list");
                    intent.putExtra("ChArchives", "1");
                    getActivity().startActivity(intent);
                } else {
                    Intent intent = new Intent("org.drarira.warning.login");
                    startActivityForResult(intent, LoginActivity.REQ_LOGIN);
                }
                break;
            // Like the follow entry below, this entry needs a login and otherwise falls back to
            // the login screen, whose result then refreshes the header.
            case R.id.myalertbtn:
                //我的警情
                if (drariraConfig.getIsLogin()) {
                    Intent intent=new Intent();
                    intent.setClass(getActivity(), MyAlertListActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent("org.drarira.warning.login");
                    startActivityForResult(intent, LoginActivity.REQ_LOGIN);
                }
                break;
            case R.id.myfollow:
                //我的关注
                if (drariraConfig.getIsLogin()) {
                    Intent intent_follow = new Intent(getActivity(), MyFollowActivity.class);
                    startActivity(intent_follow);
                } else {
                    Intent intent = new Intent("org.drarira.warning.login");
                    startActivityForResult(intent, LoginActivity.REQ_LOGIN);
                }
                break;
            // The remaining information entries open without any login check and are started from
            // the host activity.
            case R.id.layerbtn:
                //法律声明
                Intent intentlaw=new Intent();
                intentlaw.setClass(getActivity(), LawStatmentActivity.class);
                getActivity().startActivity(intentlaw);
                break;
            case R.id.normalquebtn:
                //常规问题
                Intent intent=new Intent();
                intent.setClass(getActivity(), SettingNormalQueActivity.class);
                getActivity().startActivity(intent);
                break;
            case R.id.aboutusbtn:
                //关于我们
                Intent intenaboutus=new Intent();
                intenaboutus.setClass(getActivity(), SettingAboutUsActivity.class);
                getActivity().startActivity(intenaboutus);
                break;
            case R.id.contact_us:
                //联系我们
                Intent it=new Intent();
                it.setClass(getActivity(),ContactActivity.class);
                getActivity().startActivity(it);
                break;
            case R.id.exitbtn:
                //退出
                if (drariraConfig.getIsLogin()) {
                    // Logout clears the stored session, and the redraw that follows hides the exit
                    // row and resets the avatar and name.
                    drariraConfig.logout();
                    initializeUserInfo();
                    Toast.makeText(getActivity(), "用户已注销", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // The root view follows menu visibility, shown or gone; before onCreateView there is no
        // view yet, so only super runs.
        if (this.getView() != null)
            this.getView().setVisibility(menuVisible?View.VISIBLE:View.GONE);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Visibility changes are only logged, under the onResume and onPause labels; they trigger
        // no refresh, which happens in the real onResume.
        if (isVisibleToUser) {
            MyLog.w(TAG, "onResume");
        } else {
            MyLog.w(TAG, "onPause");
        }
    }
}
