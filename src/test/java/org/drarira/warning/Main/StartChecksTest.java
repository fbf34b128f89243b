package org.drarira.warning.Main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.drarira.Utils.MD5Util;
import org.drarira.warning.ServerTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The checks the main screen runs at start, through their presenters. */
@RunWith(RobolectricTestRunner.class)
public class StartChecksTest extends ServerTest {

    @Test
    public void aTokenTheServerNoLongerKnowsFailsTheLogin() throws Exception {
        loggedIn("13800000011");
        // a login on another device replaces the token this device keeps
        post("Userinfo/login", "mobile", "13800000011", "pwd", MD5Util.ToMD5("secret1"));
        boolean[] failed = {false};
        new CheckLoginPresenter(() -> failed[0] = true, RuntimeEnvironment.getApplication()).doLonLat();
        await(() -> failed[0]);
    }

    @Test
    public void anOlderVersionGetsTheDownloadLink() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        String[] link = {null};
        new ChechUpatePresenter(path -> link[0] = path, app).doCheckUpdate();
        await(() -> link[0] != null);
        assertTrue(link[0], link[0].endsWith("/static/download.html"));
    }
}
