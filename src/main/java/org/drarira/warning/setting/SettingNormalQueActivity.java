/*
 * Presents a fixed static page in a WebView, loaded from whatever address
 * OkHttpClientManager.redirect returns for the given URL, with a back control that finishes the
 * activity.
 */
package org.drarira.warning.setting;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.drarira.Utils.OkHttpClientManager;
import org.drarira.warning.BaseActivity;
import org.drarira.warning.R;

public class SettingNormalQueActivity extends BaseActivity {

    private TextView back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_normalque);

        back = (TextView) findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        WebView webView = (WebView) findViewById(R.id.webview);
        // With no WebViewClient set, the platform decides how links clicked inside the page are
        // opened.
        webView.loadUrl(OkHttpClientManager.redirect("https://203.0.113.26/static/question.html"));
    }
}
