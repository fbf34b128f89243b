/*
 * Tests the "my alerts" tab. Logged out, the tab shows the login prompt and not the empty-list
 * view. Logged in with two published alerts, opening the older one from the list and closing it
 * removes only its row. Closing an alert opened without a position leaves the list unchanged while
 * the server still records the close. close is shared by both paths: it opens the detail, waits
 * for it to load, taps close and picks the first reason, then waits for the detail to finish.
 */
package org.drarira.warning.earlywarnning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.drarira.warning.AlertManger.AlertDetailInfoActivity;
import org.drarira.warning.AlertServerTest;
import org.drarira.warning.Main.MainActivity;
import org.drarira.warning.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MyWarnningFragmentTest extends AlertServerTest {

    /** Opens the detail as the intent says and closes the alert as a child found. */
    private static void close(Intent toDetail) throws Exception {
        final AlertDetailInfoActivity d = Robolectric.buildActivity(AlertDetailInfoActivity.class, toDetail).setup().get();
        // The publisher bar becoming visible is taken as the sign that the detail has loaded from
        // the server; tapping close earlier would act on an empty screen.
        await(() -> d.findViewById(R.id.publisher_bar).getVisibility() == View.VISIBLE);
        d.findViewById(R.id.detail_close).performClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 0 of the dialog's list is the reason the javadoc calls a found child.
        choices.performItemClick(choices, 0, 0);
        // The detail finishes only after the server has answered the close, so this waits rather
        // than checking at once.
        await(d::isFinishing);
    }

    /** 预警 → 我的预警 while logged out asks for a login. */
    @Test
    public void loggedOutTheTabAsksForALogin() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.my_warnning).performClick();
        await(() -> main.findViewById(R.id.no_login).isShown());
        assertFalse(main.findViewById(R.id.no_data).isShown());
    }

    @Test
    public void closingAnAlertOpenedHereDropsItsRowOnly() throws Exception {
        String token = loggedIn("13800000001");
        String older = publish(token, "王小明");
        String newer = publish(token, "李小红");
        // The host's theme is set before setup because AppCompat requires an AppCompat theme when
        // the activity is created.
        ActivityController<AppCompatActivity> hosting = Robolectric.buildActivity(AppCompatActivity.class);
        hosting.get().setTheme(R.style.AppTheme);
        AppCompatActivity host = hosting.setup().get();
        MyWarnningFragment tab = MyWarnningFragment.newInstance();
        tab.setUserVisibleHint(true); // the tab's pager does this before it adds the fragment
        // commitNow attaches the fragment synchronously, so getView on the next line is not null.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        final RecyclerView list = (RecyclerView) tab.getView().findViewById(R.id.my_warnning_list);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);

        // Row 1 holds the older alert, so newer alerts come first; the intent carries both the wid
        // and the row's position, 1.
        row(list, 1).performClick();
        Intent toDetail = shadowOf(host).getNextStartedActivity();
        assertEquals(older, toDetail.getStringExtra("wid"));
        assertEquals(1, toDetail.getIntExtra("position", -1));
        close(toDetail);
        // The count drops from 2 to 1, and the remaining row 0 is the newer alert, so only the
        // closed row went.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("李小红", ((TextView) row(list, 0).findViewById(R.id.alert_user_name)).getText().toString());

        // opened from elsewhere, without a position: the tab keeps its row
        close(new Intent(host, AlertDetailInfoActivity.class).putExtra("wid", newer));
        assertEquals(1, list.getAdapter().getItemCount());
        // The server reports status "0" for the newer alert after it was closed from a detail
        // opened without a position.
        assertEquals("0", post("Warning/singleWarning", "wid", newer).getAsJsonObject("resultCode").get("status").getAsString());
    }
}
