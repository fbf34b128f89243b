/*
 * Checks the archive list screen against the test server in two modes: mode "1" lists archives to
 * open, delete or answer invitations for, and mode "2" picks an archive to raise an alert for.
 * Each test makes its data on the server first; then open() starts the screen and waits until the
 * list holds one row per archive plus a footer. The shared activity and list fields are set there
 * and used by every assertion after it.
 */
package org.drarira.warning.ChildrenArchive;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.drarira.Utils.DRARIRAConfig;
import org.drarira.warning.AlertManger.SendNewAlertActivity;
import org.drarira.warning.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChildrenArchivesListActivityTest extends ArchiveTest {
    private ChildrenArchivesListActivity activity;
    private ListView list;

    @Test
    public void listsChildrenAndAddsOne() throws Exception {
        String me = loggedIn("13800000002");
        String owner = registerUser("13800000001", "secret1");
        // The owner invites my number to 小明, so that row shows the invitation; 小刚 is mine with an
        // alert published, so it shows the alert state and, being added later, comes first.
        post("Family/childmessage", "token", owner, "cid", addChild(owner, "小明", 1), "tla", "13800000002");
        alert(me, addChild(me, "小刚", 1));
        open("1", 2);
        assertRow(0, "小刚", "预警发布中");
        assertRow(1, "小明", "邀请您成为监护人");

        list.performItemClick(null, 0, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChildrenDetialActivity.class.getName(), detail.getComponent().getClassName());

        // The user is marked verified before the footer is tapped, which then starts the add
        // screen asserted below.
        DRARIRAConfig.getInstance(activity).setIsAuthed(true);
        list.getAdapter().getView(2, null, list).performClick();    // the footer
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddChildrenArchivesActivity.class.getName(), add.getComponent().getClassName());
        // The archive is created on the server as the add screen would send it; after the OK
        // result the list reloads to three archives plus the footer, 4 rows, with the new one
        // first and no state.
        addChild(me, "小丽", 1);
        shadowOf(activity).receiveResult(add, Activity.RESULT_OK, null);
        await(() -> list.getAdapter().getCount() == 4);
        assertRow(0, "小丽", "");
    }

    @Test
    public void pickingAChildForAnAlert() throws Exception {
        String me = loggedIn("13800000001");
        String calm = addChild(me, "小明", 1);
        alert(me, addChild(me, "小刚", 1));
        open("2", 2);
        list.performItemClick(null, 0, 0);
        // Row 0 is 小刚, whose alert is already out, so tapping it only shows this toast; row 1 then
        // opens the alert screen with its id.
        assertEquals("该档案已经发布过，无需重新发布", ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 1, 1);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(SendNewAlertActivity.class.getName(), send.getComponent().getClassName());
        assertEquals(calm, send.getStringExtra("child"));
    }

    @Test
    public void deletesOnLongPress() throws Exception {
        String me = loggedIn("13800000001");
        addChild(me, "小明", 1);
        open("1", 1);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        await(() -> list.getAdapter().getCount() == 1);   // the footer stays
        // The server's list is empty too, so the delete reached the server and not only the
        // screen.
        assertEquals(0, post("Family/chldList", "token", me).getAsJsonArray("resultCode").size());
    }

    @Test
    public void acceptsAnInvitation() throws Exception {
        String chldid = invited();
        answer(DialogInterface.BUTTON_POSITIVE);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(chldid, shadowOf(activity).getNextStartedActivity().getStringExtra("chldid"));
        assertRow(0, "小明", "");
    }

    @Test
    public void refusesAnInvitation() throws Exception {
        String chldid = invited();
        answer(DialogInterface.BUTTON_NEGATIVE);
        await(() -> list.getAdapter().getCount() == 1);
        // After refusing, the custody array read with the owner's token holds only the owner.
        assertEquals(1, child(registerUser("13800000001", "secret1"), chldid).getAsJsonArray("custody").size());
    }

    /** Another user's archive, to which I am invited; my list with its row tapped. */
    private String invited() throws Exception {
        loggedIn("13800000002");
        String owner = registerUser("13800000001", "secret1");
        String chldid = addChild(owner, "小明", 1);
        post("Family/childmessage", "token", owner, "cid", chldid, "tla", "13800000002");
        open("1", 1);
        list.performItemClick(null, 0, 0);
        return chldid;
    }

    private void open(String mode, int rows) throws Exception {
        activity = Robolectric.buildActivity(ChildrenArchivesListActivity.class,
                new Intent("org.drarira.warning.archive.list").putExtra("ChArchives", mode)).setup().get();
        list = (ListView) activity.findViewById(R.id.archive_list);
        // rows + 1 counts the footer: open("1", 2) waits for 3 rows, and the adapter may still be
        // null right after setup.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows + 1);
    }

    /** Publishes an alert for the child, as the alert screens send it. */
    private void alert(String token, String chldid) throws Exception {
        // warning "1" with the loss time, place, description and coordinates marks the archive as
        // alerted, which the list then shows as its state.
        post("Family/childmessage", "token", token, "cid", chldid, "warning", "1", "losetime", "2024-05-01 10:00",
                "loseress", "人民公园", "mend", "红色上衣", "loselat", "39.9", "loselon", "116.4");
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    private void assertRow(int position, String name, String state) {
        android.view.View row = list.getAdapter().getView(position, null, list);
        assertEquals(name, ((TextView) row.findViewById(R.id.archive_item_name)).getText().toString());
        assertEquals(state, ((TextView) row.findViewById(R.id.archive_item_state)).getText().toString());
    }
}
