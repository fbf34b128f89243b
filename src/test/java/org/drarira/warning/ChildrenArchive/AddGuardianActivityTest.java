/*
 * Drives the guardian screen of a child archive against the test server: each test builds an
 * archive, opens its detail screen, follows the invite row into AddGuardianActivity, then acts on
 * the list and checks both its rows and the archive's custody array. archive() sets the shared
 * owner and chldid fields, so it must run before openGuardians() and every server check. Each
 * change is awaited because the screen answers asynchronously.
 */
package org.drarira.warning.ChildrenArchive;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;

import org.drarira.Bean.Custody;
import org.drarira.warning.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddGuardianActivityTest extends ArchiveTest {
    private String owner;
    private String chldid;

    @Test
    public void invitesByPhone() throws Exception {
        registerUser("13800000002", "secret1");
        archive();
        AddGuardianActivity activity = openGuardians();
        ListView list = (ListView) activity.findViewById(R.id.guardian_list);
        // Only the owner is a guardian yet, so the list has one row, with the main-guardian label.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("主监护人", text(list, 0, R.id.guardian_item_state));
        ((EditText) activity.findViewById(R.id.guardian_number)).setText("13800000002");
        activity.findViewById(R.id.btn_add_guardian).performClick();
        // The invite is sent asynchronously, so the test polls the server until the custody array
        // holds two entries.
        await(() -> child(owner, chldid).getAsJsonArray("custody").size() == 2);
        // The new entry's agree is "0" because the invitee has not accepted yet.
        assertEquals("0", child(owner, chldid).getAsJsonArray("custody").get(1).getAsJsonObject().get("agree").getAsString());
    }

    @Test
    public void makesAnotherTheMainGuardian() throws Exception {
        ListView list = secondGuardian();
        // Row 1 is the accepted invitee; the dialog's set choice makes them the main guardian,
        // after which row 0, the owner, shows the plain guardian label.
        longPress(list, 1, R.id.dialog_set);
        await(() -> "1".equals(((Custody) list.getAdapter().getItem(1)).getCtype()));
        assertEquals("监护人", text(list, 0, R.id.guardian_item_state));
        JsonArray custody = child(owner, chldid).getAsJsonArray("custody");
        assertEquals("13800000002", custody.get(1).getAsJsonObject().get("mobile").getAsString());
        assertEquals("1", custody.get(1).getAsJsonObject().get("ctype").getAsString());
    }

    @Test
    public void removesAGuardian() throws Exception {
        ListView list = secondGuardian();
        longPress(list, 1, R.id.dialog_delete);
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, child(owner, chldid).getAsJsonArray("custody").size());
    }

    /** A second guardian who accepted; the owner's guardian list. */
    private ListView secondGuardian() throws Exception {
        String other = registerUser("13800000002", "secret1");
        archive();
        // The owner invites the number by posting it as tla for the archive, then the invitee
        // accepts with type "1", so the list opened afterwards already holds two guardians.
        post("Family/childmessage", "token", owner, "cid", chldid, "tla", "13800000002");
        post("Family/isInviteY", "token", other, "chldid", chldid, "type", "1");
        ListView list = (ListView) openGuardians().findViewById(R.id.guardian_list);
        assertEquals("监护人", text(list, 1, R.id.guardian_item_state));
        return list;
    }

    private void archive() throws Exception {
        owner = loggedIn("13800000001");
        chldid = addChild(owner, "小明", 1);
    }

    /** The archive's detail, and its invite row tapped once the detail has loaded. */
    private AddGuardianActivity openGuardians() throws Exception {
        ChildrenDetialActivity detail = Robolectric.buildActivity(ChildrenDetialActivity.class,
                new Intent().putExtra("chldid", chldid)).setup().get();
        View invite = detail.findViewById(R.id.yaoqingjianhuren);
        await(() -> invite.getVisibility() == View.VISIBLE);
        invite.performClick();
        // The intent the detail started is replayed into a real AddGuardianActivity, so the
        // guardian screen gets the extras the detail sent.
        return Robolectric.buildActivity(AddGuardianActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
    }

    private static void longPress(ListView list, int position, int choice) {
        // The listener is called directly with no row view and the position reused as id; the
        // choice is then clicked in the dialog this press shows.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
    }

    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
