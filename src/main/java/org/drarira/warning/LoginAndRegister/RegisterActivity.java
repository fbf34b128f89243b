/*
 * Registration screen that mirrors the password-reset flow. The code link asks RegisterPresenter
 * for a code of type "register", and a 60-second countdown starts only after the server accepts.
 * The register button shows a progress dialog before doRegister, and every outcome callback
 * dismisses it. On success, the dialog's close button returns the entered phone and plain password
 * as "phone" and "pwd" extras with RESULT_OK, which LoginActivity uses to log in automatically.
 */
package org.drarira.warning.LoginAndRegister;

import android.content.DialogInterface;
import android.content.Intent;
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

public class RegisterActivity extends BaseActivity implements View.OnClickListener,RegisterView{
    /**
     * Request code that LoginActivity passes to startActivityForResult and matches in
     * onActivityResult.
     */
    public static final  int REQ_REGISTER = 123;
    private EditText phone_number,verif_code,password_number;
    private TextView get_verif_code;
    protected Button register;
    private TimeCount time;
    private RegisterPresenter  registerPresent;
    private RelativeLayout input_number;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_new);
        // Created here but started only from getPhoneNumberSuccess.
        time = new TimeCount(60000, 1000);
        initview();
        // Created after the listeners are attached; clicks are delivered only after onCreate
        // returns, so registerPresent is set by then.
        registerPresent = new RegisterPresenter(this, this);
    }

    private void initview(){
        phone_number = (EditText)findViewById(R.id.input_phone_number);
        verif_code = (EditText) findViewById(R.id.verif_code);
        get_verif_code = (TextView)findViewById(R.id.get_verif_code);
        password_number = (EditText)findViewById(R.id.input_password);
        register = (Button)findViewById(R.id.register);
        input_number = (RelativeLayout)findViewById(R.id.input_number);
        get_verif_code.setOnClickListener(this);
        register.setOnClickListener(this);
        // Highlights the phone row container while the phone field has focus.
        phone_number.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    input_number.setSelected(true);
                }else {
                    input_number.setSelected(false);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.get_verif_code:
                // "register" is sent as the request's type value; the reset screen sends "find".
                registerPresent.getCode("register");
                break;
            case R.id.register:
                 // Shown before the call; registerSucceed, registerFaild, showNetWorkError and
                 // showToast each dismiss it.
                 startProgressDialog();
                 registerPresent.doRegister();
                break;
        }
    }


    @Override
    public String getPhoneNumber() {
        return phone_number.getText().toString();
    }

    @Override
    public String getAuthCode() {
        return verif_code.getText().toString();
    }

    @Override
    public String getPassword() {
        return password_number.getText().toString();
    }

    @Override
    public void getPhoneNumberSuccess() {
        // The countdown starts only after the server confirms the code was sent, so a failed
        // request leaves the link usable.
        time.start();
    }

    @Override
    public void getAuthCodeFaild(String reason) {
        ToastShow.getInstance(this).toastShow(reason);
    }

    @Override
    public void showNetWorkError() {
        stopProgressDialog();
        ToastShow.getInstance(this).toastShow("网络异常，请检查您的网络状态");
    }

    @Override
    public void showToast(int Rid) {
        stopProgressDialog();
        // Resolves the resource id passed by the presenter and dismisses the progress dialog,
        // covering the validation-failure path.
        ToastShow.getInstance(this).toastShow(getResources().getString(Rid));
    }


    @Override
    public void registerSucceed() {
        stopProgressDialog();
        new AlertDialog.Builder(this).setTitle(R.string.register).setMessage(R.string.register_succeed)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fields are read when the button is tapped, so the result carries
                        // whatever they contain at that moment.
                        Intent data=new Intent();
                        Bundle arg=new Bundle();
                        // The keys "phone" and "pwd" must match what
                        // LoginActivity.onActivityResult reads.
                        arg.putString("phone", getPhoneNumber().toString());
                        arg.putString("pwd", getPassword().toString());
                        data.putExtras(arg);
                        setResult(RESULT_OK, data);
                        RegisterActivity.this.finish();
                    }
                }).show();
    }

    @Override
    public void registerFaild(String reason) {
        stopProgressDialog();
        ToastShow.getInstance(this).toastShow(reason);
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
            get_verif_code.setClickable(false);
            // Whole seconds remaining; for example, 30000 ms left displays "30s".
            get_verif_code.setText(millisUntilFinished / 1000 + "s");
        }
        @Override
        public void onFinish() {// 计时完毕时触发
            get_verif_code.setText("获取验证码");
            get_verif_code.setClickable(true);
        }
    }
}
