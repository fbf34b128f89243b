/*
 * Shows a full-screen splash image, then opens MainActivity after a 1200 ms delay and finishes
 * itself, so the splash does not stay on the back stack. Fresco is initialized at the start of
 * onCreate, before either branch runs. If the launch intent carries
 * FLAG_ACTIVITY_BROUGHT_TO_FRONT, the activity finishes at once without showing anything.
 */
package org.drarira.warning.Main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

import org.drarira.warning.R;

public class SplashScreenActivity extends AppCompatActivity {
    private ImageView imageView;
    private SimpleDraweeView simpleDraweeView;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Fresco.initialize(this);
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // Activity was brought to front and not created,
            // Thus finishing this will get us to the last viewed activity
            finish();
        } else {
            // 如果需要蒙版效果,可以设置其他格式,如RGBA_8888
            getWindow().setFormat(PixelFormat.RGB_565);

            // 设置当前窗口为全屏
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.welcome);
            // The bitmap is final so that the delayed Runnable can capture it and recycle it after
            // starting MainActivity.
            final Bitmap bitmap = BitmapFactory.decodeResource(
                    getResources(), R.mipmap.icon_default);
            imageView = (ImageView) findViewById(R.id.background);
            imageView.setImageBitmap(bitmap);
            // A Handler created here binds to the main thread's looper, so run() executes on the
            // UI thread 1200 ms later. startActivity comes before finish so the screen goes
            // straight on to MainActivity.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    Intent mainIntent = new Intent(SplashScreenActivity.this,
                            MainActivity.class);
                    SplashScreenActivity.this.startActivity(mainIntent);
                    bitmap.recycle();
                    SplashScreenActivity.this.finish();
                }
            }, 1200);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

}
