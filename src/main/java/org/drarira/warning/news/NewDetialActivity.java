/*
 * Shows one news item passed in the launching intent under the key newdata. An item of type 2
 * opens its link in a web view. Any other type fills the title, time, content and picture views
 * inside a scroll view. Each branch makes only its own container visible.
 */
package org.drarira.warning.news;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.drarira.Bean.News;
import org.drarira.warning.BaseActivity;
import org.drarira.warning.R;

public class NewDetialActivity extends BaseActivity {

	private TextView new_title, new_time, new_content;

	private WebView webView;

	private News mynew;

	private SimpleDraweeView new_pic;

	private ScrollView scrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_news_detial);

		// The intent must carry extras holding a parcelable News; if there are no extras,
		// getExtras returns null and this call fails before any view is set up.
		mynew = getIntent().getExtras().getParcelable("newdata");

		webView = (WebView) findViewById(R.id.newweb);

		scrollView = (ScrollView) findViewById(R.id.newdetial_content);

		if (mynew.getType().equals("2")) {

			webView.setVisibility(View.VISIBLE);

			webView.loadUrl(mynew.getLink());

		} else {

			scrollView.setVisibility(View.VISIBLE);

			initview();

		}

	}

	public void initview() {

		new_title = (TextView) findViewById(R.id.new_title);

		new_time = (TextView) findViewById(R.id.new_time);

		new_content = (TextView) findViewById(R.id.new_content);

		new_pic=(SimpleDraweeView)findViewById(R.id.new_pic);
		

		new_title.setText(mynew.getTitle());
		new_time.setText(mynew.getTime());
		new_content.setText(
				mynew.getContent());
		
		// The picture string is parsed as a URI and passed to the image view, which loads it from
		// there.
		new_pic.setImageURI(Uri.parse(mynew.getPic()));
		
		
		

	}

}
