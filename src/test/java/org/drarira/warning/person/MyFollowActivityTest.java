/*
 * Checks the followed-alerts screen against the test server. A second user follows one open alert
 * and one closed alert, and the screen must list only the open one. Then a refresh with a token
 * the server refuses must empty the list, while a row tapped during that refresh still opens its
 * alert.
 */
package org.drarira.warning.person;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.drarira.Utils.DRARIRAConfig;
import org.drarira.warning.AlertServerTest;
import org.drarira.warning.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyFollowActivityTest extends AlertServerTest {

    /** Then a refresh the server refuses: a row tapped while its answer is on the way still opens; the answer empties the list. */
    @Test
    public void listsTheOpenAlertsIFollow() throws Exception {
        String publisher = registerUser("13800000001", "secret1");
        String open = publish(publisher, "王小明");
        String closed = publish(publisher, "李小红");
        String me = loggedIn("13800000002");
        post("Warning/focusWarning", "token", me, "wid", open);
        post("Warning/focusWarning", "token", me, "wid", closed);
        // Closing the second alert with type 1 is what makes it drop out of the followed list.
        post("Warning/closewarning", "token", publisher, "wid", closed, "type", "1");
        ActivityController<MyFollowActivity> screen = Robolectric.buildActivity(MyFollowActivity.class).setup();
        MyFollowActivity a = screen.get();
        final RecyclerView list = (RecyclerView) a.findViewById(R.id.my_follow_recyclerview);
        await(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = row(list, 0);
        assertEquals("王小明", ((TextView) row.findViewById(R.id.alert_name)).getText().toString());
        assertEquals("寻找中", ((TextView) row.findViewById(R.id.alert_status)).getText().toString());
        row.performClick();
        assertEquals(open, shadowOf(a).getNextStartedActivity().getStringExtra("wid"));

        // Replacing the saved token makes the next request from this screen fail on the server.
        DRARIRAConfig.getInstance(a).saveToken("gone");
        // The reload is asked for on resume, so this starts the refused refresh.
        screen.pause().resume();
        // The row kept from before the refresh is tapped while the answer is still on the way.
        row.performClick();
        assertEquals(open, shadowOf(a).getNextStartedActivity().getStringExtra("wid"));
        await(() -> a.findViewById(R.id.follow_no_data).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.swipe_follow).getVisibility());
    }
}
