/*
 * Robolectric test of the logged-in user's own alert list. Two users each publish one alert. The
 * list must show only the alert of the user logged in. Tapping its row must start the detail
 * screen with that alert's wid and no "position" extra.
 */
package org.drarira.warning.AlertManger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.drarira.warning.AlertServerTest;
import org.drarira.warning.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyAlertListActivityTest extends AlertServerTest {

    @Test
    public void listsMyAlertsAndOpensOne() throws Exception {
        String wid = publish(loggedIn("13800000001"), "王小明");
        publish(registerUser("13800000002", "secret1"), "李小红");
        MyAlertListActivity a = Robolectric.buildActivity(MyAlertListActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) a.findViewById(R.id.recyclerview_vertical);
        // The adapter is still null until the list data has arrived, so the count is read only
        // after waiting for it.
        await(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = row(list, 0);
        assertEquals("王小明", ((TextView) row.findViewById(R.id.alert_user_name)).getText().toString());
        row.performClick();
        Intent toDetail = shadowOf(a).getNextStartedActivity();
        assertEquals(AlertDetailInfoActivity.class.getName(), toDetail.getComponent().getClassName());
        assertEquals(wid, toDetail.getStringExtra("wid"));
        assertFalse(toDetail.hasExtra("position"));
    }
}
