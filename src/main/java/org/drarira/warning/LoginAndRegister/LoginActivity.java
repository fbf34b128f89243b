/*
 * Login screen that also fetches the device location so it can be uploaded after login. onCreate
 * prefills the phone number from DRARIRAConfig and requests location updates through
 * LocationPresenter; the first fix is stored and stops the updates. The login button runs
 * LoginPresenter.doLogin, which reads the fields back through LoginView. On success, loginSucceed
 * uploads the stored coordinates, returns RESULT_OK and finishes. Registration is started for a
 * result, and a successful registration fills in the new credentials and logs in automatically.
 */
package org.drarira.warning.LoginAndRegister;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.ToastShow;
import org.drarira.warning.BaseActivity;
import org.drarira.warning.ILocationView;
import org.drarira.warning.LocationPresenter;
import org.drarira.warning.R;

public class LoginActivity extends BaseActivity implements View.OnClickListener,LoginView,ILocationView{

    // UI references.
    private EditText mPhoneNumberEdtx;
    private EditText mPasswordEdtx;
    private Button mLoginBtn;


    /**
     * Public request code that other screens can use when starting this one for a result; it is
     * not referenced within this class.
     */
    public final static int REQ_LOGIN=0x2017;
    private static final String TAG = "LoginActivity";

    private LoginPresenter mLoginPresenter;
    private DRARIRAConfig drariraConfig;

    private TencentLocationManager mLocationManager;
    /**
     * Holds the coordinates of the first location fix. Both stay 0.0 until getLocationSucceed
     * runs, so a login before any fix uploads 0.0 for both values.
     */
    private double mLatitude;//纬度

    private double mLongitude;//经度

    private LocationPresenter mLocationPresenter;


    private LinearLayout login_account,login_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The activity serves as both the view and the context.
        mLoginPresenter = new LoginPresenter(this,this);

        mPhoneNumberEdtx = (EditText) findViewById(R.id.phone_edittext);
        mPasswordEdtx = (EditText) findViewById(R.id.password_edittext);
        mLoginBtn = (Button) findViewById(R.id.login_btn);
        login_account = (LinearLayout)findViewById(R.id.login_account);
        login_password = (LinearLayout)findViewById(R.id.login_password);
        mLoginBtn.setOnClickListener(this);
        initview();
        findViewById(R.id.forget_pwd_tv).setOnClickListener(this);
        findViewById(R.id.register_tv).setOnClickListener(this);

        drariraConfig = DRARIRAConfig.getInstance(this);
        // Prefills the phone number that LoginPresenter saved after the last successful login.
        mPhoneNumberEdtx.setText(drariraConfig.getPhoneNumber());

        mLocationManager=TencentLocationManager.getInstance(this);
        mLocationManager.setCoordinateType(1);
        // Location is requested at creation, independently of the login button, so coordinates can
        // already be stored when loginSucceed calls doLonLat.
        startLocation();
    }

    /**
     * Toggles the selected state of each field's container with its focus, so the layout can
     * highlight the active row.
     */
    public void initview(){
        mPhoneNumberEdtx.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    login_account.setSelected(true);
                }else{
                    login_account.setSelected(false);
                }
            }
        });
        mPasswordEdtx.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    login_password.setSelected(true);
                }else{
                    login_password.setSelected(false);
                }
            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.register_tv:
                // Started for a result so onActivityResult can receive the new credentials and log
                // in automatically.
                startActivityForResult(new Intent(this,RegisterActivity.class),RegisterActivity.REQ_REGISTER);
                break;
            case R.id.forget_pwd_tv:
                // Opens the password-reset screen through an implicit intent action string rather
                // than a class, so that action must resolve to an activity.
                startActivity(new Intent("org.drarira.warning.froget_password"));
                break;
            case R.id.login_btn:
                mLoginPresenter.doLogin();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            case RegisterActivity.REQ_REGISTER:
                if(resultCode==RESULT_OK){
                    // RegisterActivity attaches the "phone" and "pwd" extras only when it returns
                    // RESULT_OK, which is why they are read only inside this check.
                    String phone = data.getExtras().getString("phone");
                    String pwd = data.getExtras().getString("pwd");
                    mPhoneNumberEdtx.setText(phone);
                    mPasswordEdtx.setText(pwd);
                    // Logs in immediately with the plain password just registered; doLogin reads
                    // it back from the field.
                    mLoginPresenter.doLogin();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public String getPhoneNumber() {
        return mPhoneNumberEdtx.getText().toString();
    }

    @Override
    public String getPassword() {
        return mPasswordEdtx.getText().toString();
    }

    @Override
    public void showPhoneNoError(int cause) {
        ToastShow.getInstance(this).toastShow(getString(cause));
        // Moves focus to the field that failed validation, which also highlights its row through
        // the focus listener.
        mPhoneNumberEdtx.requestFocus();
    }

    @Override
    public void showPasswordError(int cause) {
        ToastShow.getInstance(this).toastShow(getString(cause));
        mPasswordEdtx.requestFocus();
    }

    @Override
    public void loginSucceed() {
        // doLonLat reads the coordinates synchronously through getLatitude and getLongitude, so
        // they are captured before finish.
        mLoginPresenter.doLonLat();
        Toast.makeText(this,R.string.login_success,Toast.LENGTH_SHORT).show();
        Intent data = new Intent();
        // RESULT_OK tells the caller that started this screen for a result that the login
        // succeeded.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void loginFaild(String reason) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.login)
                .setMessage(reason)
                .setPositiveButton(R.string.close,null)
                .create().show();
    }

    @Override
    public double getLatitude() {
        return mLatitude;
    }

    @Override
    public double getLongitude() {
        return mLongitude;
    }



    @Override
    public void getLocationFaild() {
    }

    public void startLocation(){
        TencentLocationRequest request=TencentLocationRequest.create();
        request.setRequestLevel(3);
        //时间间隔
        request.setInterval(3000);
        mLocationPresenter = LocationPresenter.Instance();
        // The view is registered before updates are requested, so LocationPresenter can call
        // getLocationSucceed on this screen.
        mLocationPresenter.addLocationViews(this);
        mLocationManager.requestLocationUpdates(request, mLocationPresenter);
    }
    public void stopLocation(){
        mLocationManager.removeUpdates(mLocationPresenter);
        Log.w(TAG,"停止定位");
    }
    @Override
    public void getLocationSucceed(double lat, double lon) {
        mLatitude = lat;
        mLongitude = lon;
        stopLocation();
        mLocationPresenter.removeLocationView(this);
    }
}
