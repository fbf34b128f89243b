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
        ChildrenDetialActivity activity = Robolectric.buildActivity(ChildrenDetialActivity.class,
                new Intent().putExtra("chldid", id)).setup().get();
        TextView name = (TextView) activity.findViewById(R.id.archive_add_name);
        await(() -> name.getText().toString().equals("小明"));
        assertEquals("北京市东城区", ((TextView) activity.findViewById(R.id.archive_add_place)).getText().toString());

        activity.findViewById(R.id.edit_some).performClick();
        activity.findViewById(R.id.new_children_add_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText("小红");
        dialog.findViewById(R.id.button_sure).performClick();
        photo(activity, 1).performLongClick();          // the server's p0.png
        pickPhotos(activity, "c.png", "d.png");
        photo(activity, 3).performLongClick();          // d.png, removed before saving (R10)
        View save = activity.findViewById(R.id.save);
        save.performClick();
        await(() -> save.getVisibility() == View.GONE);

        JsonObject child = child(token, id);
        assertEquals("小红", child.get("name").getAsString());
        assertPhotos(child.getAsJsonArray("pic"), "_p1.png", "_c.png");

        // a second save sends nothing again (R10)
        activity.findViewById(R.id.edit_some).performClick();
        save.performClick();
        await(() -> save.getVisibility() == View.GONE);
        assertPhotos(child(token, id).getAsJsonArray("pic"), "_p1.png", "_c.png");
    }

    private static void assertPhotos(JsonArray pics, String... endings) {
        assertEquals(endings.length, pics.size());
        for (int i = 0; i < endings.length; i++) assertTrue(pics.get(i).getAsString().endsWith(endings[i]));
    }
}
