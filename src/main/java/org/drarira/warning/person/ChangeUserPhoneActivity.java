/*
 * Screen for changing the bound phone number, acting as the view for ChangeUserPhonePresenter.
 * Button clicks go to the presenter, which reads the number and code back through the getters and
 * answers through the callback methods. Requesting a code starts a 60-second countdown on the
 * get-code label. A successful bind saves the number typed in the field and closes the screen.
 */
package org.drarira.warning.person;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.ToastShow;
import org.drarira.warning.BaseActivity;
import org.drarira.warning.R;

public class ChangeUserPhoneActivity extends BaseActivity implements View.OnClickListener, ChangeUserPhoneView {
    private TextView back;
    private Button bind;
    private DRARIRAConfig drariraConfig;
    private TextView getverifcode;
    private RelativeLayout phone_lin;
    private EditText phone_tv;
    private ChangeUserPhonePresenter presenter;
    private TimeCount time;
    private EditText verifcode_tv;

    /**
     * Blocks the get-code label while counting down and shows the whole seconds left; for example,
     * 45000 ms left shows 45s. When it finishes, it restores the label text and makes the label
     * clickable again.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void onFinish() {
            ChangeUserPhoneActivity.this.getverifcode.setText("获取验证码");
            ChangeUserPhoneActivity.this.getverifcode.setClickable(true);
        }

        public void onTick(long millisUntilFinished) {
            ChangeUserPhoneActivity.this.getverifcode.setClickable(false);
            ChangeUserPhoneActivity.this.getverifcode.setText((millisUntilFinished / 1000) + "s");
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone);
        this.presenter = new ChangeUserPhonePresenter(this, this);
        this.drariraConfig = DRARIRAConfig.getInstance(this);
        // Runs 60000 ms in total with a tick every 1000 ms. It is created once here and started
        // from getPhoneNumberSuccess.
        this.time = new TimeCount(60000, 1000);
        initview();
        edit_listener();
    }

    void initview() {
        this.back = (TextView) findViewById(R.id.back);
        this.back.setVisibility(View.VISIBLE);
        this.getverifcode = (TextView) findViewById(R.id.bind_getverifcode);
        this.phone_tv = (EditText) findViewById(R.id.bind_phone);
        this.verifcode_tv = (EditText) findViewById(R.id.bind_veridcode);
        this.bind = (Button) findViewById(R.id.bind_number);
        this.phone_lin = (RelativeLayout) findViewById(R.id.phone_number_bind);
        this.back.setOnClickListener(this);
        this.bind.setOnClickListener(this);
        this.getverifcode.setOnClickListener(this);
    }

    /**
     * Copies the number field's focus onto the selected state of the row around it, so the row is
     * selected only while the field has focus.
     */
    private void edit_listener() {
        this.phone_tv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ChangeUserPhoneActivity.this.phone_lin.setSelected(true);
                } else {
                    ChangeUserPhoneActivity.this.phone_lin.setSelected(false);
                }
            }
        });
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                return;
            case R.id.bind_number:
                this.presenter.dobind();
                return;
            case R.id.bind_getverifcode:
                // Sends change as the code type for the server request.
                this.presenter.getCode("change");
                return;
            default:
                return;
        }
    }

    public void bindSucceed() {
        ToastShow.getInstance(this).toastShow(getString(R.string.change_phone));
        // The field's text is read again at this point, so the number saved is whatever the field
        // holds when the success reply arrives.
        this.drariraConfig.savePhoneNumber(this.phone_tv.getText().toString());
        finish();
    }

    public String getPhoneNumber() {
        return this.phone_tv.getText().toString();
    }

    public void showError(String message) {
        ToastShow.getInstance(this).toastShow(message);
    }

    public String getAuthCode() {
        return this.verifcode_tv.getText().toString();
    }

    /**
     * The presenter calls this only after the server accepts a code request, so the countdown
     * starts only once a code has been sent.
     */
    public void getPhoneNumberSuccess() {
        this.time.start();
    }

    public void showNetWorkError() {
        ToastShow.getInstance(this).toastShow(getString(R.string.network_error));
    }

    public void showToast(int rid) {
        ToastShow.getInstance(this).toastShow(getString(rid));
    }
}
