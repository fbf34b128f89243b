package org.drarira.warning.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.drarira.Utils.DRARIRAConfig;
import org.drarira.warning.DrariraApplication;
import org.drarira.warning.R;
import org.drarira.warning.ServerTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServerTest {

    @Test
    public void launcherOpensTheFourTabs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        // Advances the main looper's clock by 1300 ms so that work the splash schedules for later
        // runs; with too short an idle, getNextStartedActivity returns null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The main screen is built from the exact intent the splash started, so it receives any
        // extras the splash put there.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.findViewById(R.id.tab_warning).isSelected());
        assertTrue(main.findViewById(R.id.send_warnning).isShown());

        main.findViewById(R.id.tab_setting).performClick();
        assertTrue(main.findViewById(R.id.tab_setting).isSelected());
        assertFalse(main.findViewById(R.id.tab_warning).isSelected());
        // Runs the work the tab switch posted to the main looper before the settings view is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView me = (TextView) main.findViewById(R.id.icon_name);
        assertTrue(me.isShown());
        assertEquals("登录/注册", me.getText().toString());
        assertFalse(main.findViewById(R.id.send_warnning).isShown());
    }

    @Test
    public void aTokenTheServerNoLongerKnowsLogsOut() throws Exception {
        String token = loggedIn("13800000011");
        post("Userinfo/userLonLat", "token", token);   // the session ends elsewhere
        DRARIRAConfig config = DRARIRAConfig.getInstance(DrariraApplication.context);
        // The main screen is created only after the server has dropped the session, so its first
        // request with the stored token meets a token the server no longer knows.
        Robolectric.buildActivity(MainActivity.class).setup();
        // await keeps idling the main looper because the server's reply reaches the app on an
        // OkHttp thread before any main-thread callback.
        await(() -> !config.getIsLogin());
        assertEquals("", config.getToken());
    }
}
