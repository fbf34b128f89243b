/*
 * Checks the update prompt the main screen shows at start. The test makes the package manager
 * report version 0.9, waits for the main screen to show an AlertDialog, and taps its positive
 * button. It then expects an ACTION_VIEW intent aimed at the server's download page.
 */
package org.drarira.warning.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import org.drarira.warning.ServerTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The update check the main screen runs at start. */
@RunWith(RobolectricTestRunner.class)
public class StartChecksTest extends ServerTest {

    @Test
    public void anOlderVersionIsOfferedTheDownload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Edits the shadow's mutable package info so the app reads 0.9 as its own versionName; the
        // test relies on that being older than the version the server reports.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait needs both an AlertDialog and a showing one, so a different or already
        // dismissed dialog does not pass.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertTrue(download.getDataString(), download.getDataString().endsWith("/static/download.html"));
    }
}
