/*
 * Edits a child archive on its detail screen and checks what the save sends to the test server.
 * editing() opens the detail, waits for the name to load and enters edit mode; rename() and
 * ArchiveTest's photo strip helpers change the draft; save() clicks save and waits for the save
 * button to go, and only then is the archive read back. Server photo names end with an underscore
 * and the local file name, which assertPhotos checks in order.
 */
package org.drarira.warning.ChildrenArchive;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.drarira.warning.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChildrenDetialActivityTest extends ArchiveTest {

    @Test
    public void editRenamesAndSendsOnlyThePhotosKept() throws Exception {
        String token = loggedIn("13800000001");
        String id = addChild(token, "小明", 2);
        ChildrenDetialActivity activity = editing(id);
        assertEquals("北京市东城区", ((TextView) activity.findViewById(R.id.archive_add_place)).getText().toString());
        rename(activity, "小红");
        // Position 0 is the add tile, so position 1 is the first server photo; once it is removed
        // p1.png moves to 1 and the two picks take 2 and 3.
        photo(activity, 1).performLongClick();          // the server's p0.png
        pickPhotos(activity, "c.png", "d.png");
        photo(activity, 3).performLongClick();          // d.png, removed before saving
        save(activity);

        JsonObject child = child(token, id);
        assertEquals("小红", child.get("name").getAsString());
        // Only the kept server photo and the kept new photo remain, in strip order.
        assertPhotos(child.getAsJsonArray("pic"), "_p1.png", "_c.png");

        // a second save sends nothing again
        activity.findViewById(R.id.edit_some).performClick();
        save(activity);
        assertPhotos(child(token, id).getAsJsonArray("pic"), "_p1.png", "_c.png");
    }

    @Test
    public void cancelDropsTheEditFromTheScreenAndFromTheNextSave() throws Exception {
        String token = loggedIn("13800000001");
        String id = addChild(token, "小明", 2);
        ChildrenDetialActivity activity = editing(id);
        rename(activity, "小红");
        photo(activity, 1).performLongClick();
        pickPhotos(activity, "c.png");
        activity.findViewById(R.id.cancle).performClick();
        await(() -> ((TextView) activity.findViewById(R.id.archive_add_name)).getText().toString().equals("小明"));

        activity.findViewById(R.id.edit_some).performClick();
        save(activity);
        JsonObject child = child(token, id);
        assertEquals("小明", child.get("name").getAsString());
        // Both original photos come back with the old name, so cancel also cleared the removal and
        // the pick from what the next save sends.
        assertPhotos(child.getAsJsonArray("pic"), "_p0.png", "_p1.png");
    }

    /** Six photos shown keep the add tile: up to ten may be kept. */
    @Test
    public void editAddsPhotosPastSix() throws Exception {
        String token = loggedIn("13800000001");
        // Four server photos plus e.png and f.png make six; the add tile still shows, so g.png
        // makes seven.
        String id = addChild(token, "小明", 4);
        ChildrenDetialActivity activity = editing(id);
        pickPhotos(activity, "e.png", "f.png");
        pickPhotos(activity, "g.png");
        save(activity);
        assertEquals(7, child(token, id).getAsJsonArray("pic").size());
    }

    /** The archive's detail once shown, in edit mode. */
    private ChildrenDetialActivity editing(String id) throws Exception {
        ChildrenDetialActivity activity = Robolectric.buildActivity(ChildrenDetialActivity.class,
                new Intent().putExtra("chldid", id)).setup().get();
        // The name field fills only once the archive's detail has arrived from the server.
        await(() -> ((TextView) activity.findViewById(R.id.archive_add_name)).length() > 0);
        activity.findViewById(R.id.edit_some).performClick();
        return activity;
    }

    /** Saves the edit and waits until the screen leaves edit mode. */
    private static void save(ChildrenDetialActivity activity) throws Exception {
        View save = activity.findViewById(R.id.save);
        save.performClick();
        await(() -> save.getVisibility() == View.GONE);
    }

    private static void rename(ChildrenDetialActivity activity, String name) {
        // The name row opens a dialog whose text field and confirm button set the new name.
        activity.findViewById(R.id.new_children_add_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText(name);
        dialog.findViewById(R.id.button_sure).performClick();
    }

    private static void assertPhotos(JsonArray pics, String... endings) {
        assertEquals(endings.length, pics.size());
        // Each server photo name must end with the expected suffix at the same index, so order
        // matters as well as count.
        for (int i = 0; i < endings.length; i++) assertTrue(pics.get(i).getAsString().endsWith(endings[i]));
    }
}
