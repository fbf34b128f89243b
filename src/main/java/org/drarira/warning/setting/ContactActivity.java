/*
 * Shows the contact screen: it inflates the settings contact layout and reveals the back control,
 * which closes the activity when tapped. It then loads a fixed contact page into the WebView,
 * passing the URL through OkHttpClientManager.redirect first.
 */
package org.drarira.warning.setting;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import org.drarira.Utils.OkHttpClientManager;
import org.drarira.warning.BaseActivity;
import org.drarira.warning.R;

/**
 * 联系我们
 */
public class ContactActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_contact);
        View back = findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(v -> finish());
        ((WebView) findViewById(R.id.webview)).loadUrl(OkHttpClientManager.redirect("https://203.0.113.26/static/contact.html"));
    }
}
