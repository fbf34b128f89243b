/*
 * Screen for resetting a forgotten password. It collects the phone number, SMS code and new
 * password, and hands each action to ForgetPasswordPresenter. The presenter reads the fields back
 * through the ForgetPasswordView getters and reports results through the callbacks. Tapping the
 * code link asks for a code of type "find", and a 60-second countdown starts only after the server
 * accepts the request. Tapping the reset button shows a progress dialog before doReset, and every
 * reset outcome callback (success, failure, network error, toast) dismisses it.
 */
package org.drarira.warning.LoginAndRegister;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.drarira.Utils.ToastShow;
import org.drarira.warning.BaseActivity;
import org.drarira.warning.R;

public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener,ForgetPasswordView{

    private EditText phonenumber,verifcode,password;
    private TextView getverifcode;
    private ForgetPasswordPresenter findPasswordPresenter;
    private Button setpassword;
    private TimeCount time;
    private RelativeLayout lin_phonenumber;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_password);
        // The activity is passed as both the view and the context; the presenter stores only the
        // view.
        findPasswordPresenter = new ForgetPasswordPresenter(this,this);
        // 60000 ms in total with a tick every 1000 ms, so the code link is locked for one minute
        // after a code is sent.
        time = new TimeCount(60000, 1000);
        initview();
        // Must run after initview, because the listener uses lin_phonenumber, which initview looks
        // up.
        edit_listener();
    }

    private void initview(){
        phonenumber = (EditText)findViewById(R.id.find_password_phone);
        verifcode = (EditText)findViewById(R.id.find_password_veridcode);
        password = (EditText)findViewById(R.id.find_password_password);
        getverifcode = (TextView)findViewById(R.id.find_password_getverifcode);
        setpassword = (Button)findViewById(R.id.setpassword);
        lin_phonenumber = (RelativeLayout) findViewById(R.id.phone_number_forget);

        getverifcode.setOnClickListener(this);
        setpassword.setOnClickListener(this);
    }

    /**
     * Marks the phone row container as selected while the phone field has focus, so the layout's
     * selected-state drawable can highlight the active row.
     */
    private void edit_listener(){
        phonenumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    lin_phonenumber.setSelected(true);
                }else {
                    lin_phonenumber.setSelected(false);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.find_password_getverifcode:
                // "find" is sent as the request's type value; RegisterActivity makes the same call
                // with "register".
                findPasswordPresenter.getCode("find");
                break;
            case R.id.setpassword:
                // The dialog is shown before the call because every outcome path ends in a
                // callback that stops it, including showToast from the presenter's empty-field
                // check.
                startProgressDialog();
                findPasswordPresenter.doReset();
                break;
        }
    }

    @Override
    public void resetSucceed() {
        stopProgressDialog();
        // The confirm button finishes the activity, so the user returns to the previous screen
        // only after acknowledging the reset.
        new  AlertDialog.Builder(this).setTitle(R.string.reset_password)
                .setMessage(R.string.reset_password_success)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
    }

    @Override
    public void resetFaild(String reason) {
        stopProgressDialog();
        ToastShow.getInstance(this).toastShow(reason);
    }

    @Override
    public String getPhoneNumber() {
        // Returned untrimmed; validation is left to the presenter.
        return phonenumber.getText().toString();
    }

    @Override
    public String getAuthCode() {
        return verifcode.getText().toString();
    }

    @Override
    public String getPassword() {
        return password.getText().toString();
    }

    @Override
    public void getPhoneNumberError() {
        ToastShow.getInstance(this).toastShow("请输入正确的手机号");
    }

    @Override
    public void getPhoneNumberSuccess() {
        // The countdown starts only once the server confirms the code was sent; a rejected request
        // leaves the link clickable.
        time.start();
    }

    @Override
    public void getAuthCodeFaild(String reason) {
        ToastShow.getInstance(this).toastShow(reason);
    }

    @Override
    public void showNetWorkError() {
        stopProgressDialog();
        ToastShow.getInstance(this).toastShow("网络异常请检查您的网络状态");
    }

    @Override
    public void showinfoempty() {
        ToastShow.getInstance(this).toastShow("请填写所有的信息");
    }

    @Override
    public void showToast(int rid) {
        stopProgressDialog();
        // The presenter passes a string resource id, which is resolved here. This path also
        // dismisses the progress dialog.
        ToastShow.getInstance(this).toastShow(getString(rid));
    }
    /**
     * Countdown that disables the get-code link and shows the seconds left, then restores the
     * label and clickability when it ends.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }
        @Override
        public void onTick(long millisUntilFinished) {// 每个计时间隔触发
            getverifcode.setClickable(false);
            // Whole seconds remaining; for example, 45000 ms left displays "45s".
            getverifcode.setText(millisUntilFinished / 1000 + "s");
        }
        @Override
        public void onFinish() {// 计时完毕时触发
            getverifcode.setText("获取验证码");
            getverifcode.setClickable(true);
        }
    }
}
