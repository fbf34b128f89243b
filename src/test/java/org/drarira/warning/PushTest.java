/*
 * Hands UMessage objects straight to PushAgent, as the push service would, and checks which
 * activity the registered handler starts. A "warning" message opens the alert detail with its wid.
 * A message that names an activity opens that activity exactly once. A "guardian" message opens
 * the invitation dialog, and its accept button records the agreement on the server. deliver fills
 * a message and returns the started intent, and the other helpers come from the test superclasses.
 */
package org.drarira.warning;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.drarira.Utils.DRARIRAConfig;
import org.drarira.warning.AlertManger.AlertDetailInfoActivity;
import org.drarira.warning.ChildrenArchive.ArchiveTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages as the push service delivers them to the handler the application registered. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends ArchiveTest {

    @Test
    public void aWarningOpensTheAlertAndTheDeviceTokenIsKeptForLogin() {
        Application app = RuntimeEnvironment.getApplication();
        // Idling first lets the application finish registering for push and store the device
        // token, which must be 32 lowercase hex characters.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DRARIRAConfig.getInstance(app).getDiviceToken().matches("[0-9a-f]{32}"));
        Intent opened = deliver("warning", "wid", "7");
        assertEquals(AlertDetailInfoActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("7", opened.getStringExtra("wid"));

        // This message sets no custom action, only a target activity, so the handler's
        // named-activity path is taken.
        UMessage named = new UMessage();
        named.activity = AlertDetailInfoActivity.class.getName();
        PushAgent.getInstance(app).deliver(named);
        assertEquals(named.activity, shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The first start was consumed just above, so a null here shows that one delivery started
        // exactly one activity.
        assertNull("opened once", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aGuardianInvitationIsAccepted() throws Exception {
        String owner = registerUser("13800000001", "secret1");
        String me = loggedIn("13800000002");
        String chldid = addChild(owner, "小明", 1);
        // The owner invites 13800000002 through childmessage, so the server holds a pending
        // custody entry for the logged-in user before the push arrives.
        post("Family/childmessage", "token", owner, "cid", chldid, "tla", "13800000002");

        Intent opened = deliver("guardian", "uname", "张三", "mobile", "13800000001", "chldname", "小明", "chldid", chldid);
        AlertDialogActivity dialog = Robolectric.buildActivity(AlertDialogActivity.class, opened).setup().get();
        // The text is assembled from the uname, mobile and chldname extras of the delivered
        // message.
        assertEquals("张三（13800000001）邀请您成为小明的监护人",
                ((TextView) dialog.findViewById(R.id.invite_message)).getText().toString());
        dialog.findViewById(R.id.invite_accept).performClick();
        await(() -> dialog.isFinishing());
        // Accepting is checked on the server: the child's custody entry at index 1 must read agree
        // = 1.
        assertEquals("1", child(me, chldid).getAsJsonArray("custody").get(1).getAsJsonObject().get("agree").getAsString());
    }

    /** Delivers a message with this custom action and extras; returns the activity it started. */
    private static Intent deliver(String custom, String... extras) {
        UMessage msg = new UMessage();
        msg.custom = custom;
        // Extras are read as key/value pairs; an odd count makes the last key's value index go out
        // of bounds.
        for (int i = 0; i < extras.length; i += 2) msg.extra.put(extras[i], extras[i + 1]);
        Application app = RuntimeEnvironment.getApplication();
        PushAgent.getInstance(app).deliver(msg);
        // Returns the next activity started on the application, or null if the handler started
        // none.
        return shadowOf(app).getNextStartedActivity();
    }
}
