/*
 * Robolectric tests of adding a child archive. fillForm enters name, birth date, sex and native
 * place through the same dialogs and popup a person uses, and checks the place text. One test then
 * adds two photos, saves, expects RESULT_OK and reads every stored field back from the server's
 * child list. Another saves with no photo and expects a toast and nothing stored.
 */
package org.drarira.warning.ChildrenArchive;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;

import java.lang.reflect.Field;
import java.util.List;

import org.drarira.warning.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddChildrenArchivesActivityTest extends ArchiveTest {

    @Test
    public void addsAnArchiveWithPhotos() throws Exception {
        String token = loggedIn("13800000001");
        AddChildrenArchivesActivity activity = fillForm();
        pickPhotos(activity, "a.png", "b.png");
        activity.findViewById(R.id.save).performClick();
        await(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JsonArray list = post("Family/chldList", "token", token).getAsJsonArray("resultCode");
        assertEquals(1, list.size());
        assertEquals("小明", list.get(0).getAsJsonObject().get("name").getAsString());
        // The picker was set with zero-based month 4, so the stored month is 05.
        assertEquals("2010-05-03", list.get(0).getAsJsonObject().get("birth").getAsString());
        // The sex chosen at list index 1 is expected to be sent as "2".
        assertEquals("2", list.get(0).getAsJsonObject().get("sex").getAsString());
        // The first district of the first province is expected to be stored as place id 110101.
        assertEquals("110101", list.get(0).getAsJsonObject().get("placeid").getAsString());
        assertEquals(2, list.get(0).getAsJsonObject().getAsJsonArray("pic").size());
    }

    @Test
    public void anArchiveWithoutPhotosIsNotSent() throws Exception {
        String token = loggedIn("13800000001");
        AddChildrenArchivesActivity activity = fillForm();
        activity.findViewById(R.id.save).performClick();
        // The toast is checked right after the click, and the server list must still be empty for
        // this user.
        assertEquals("请至少添加一张照片", ShadowToast.getTextOfLatestToast());
        assertEquals(0, post("Family/chldList", "token", token).getAsJsonArray("resultCode").size());
    }

    @Test
    public void thePlaceMenuListsTheAreasThatCameAfterItsFirstTap() throws Exception {
        assertEquals("北京市", areasAfterAnEarlyTap(AddChildrenArchivesActivity.class, R.id.new_children_add_place)
                .getItemAtPosition(0));
    }

    /** Name, birth date, sex (女) and native place (北京市东城区), entered as a person would. */
    private AddChildrenArchivesActivity fillForm() throws Exception {
        AddChildrenArchivesActivity activity = Robolectric.buildActivity(AddChildrenArchivesActivity.class).setup().get();
        activity.findViewById(R.id.new_children_add_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText("小明");
        dialog.findViewById(R.id.button_sure).performClick();

        activity.findViewById(R.id.new_children_add_age).performClick();
        // The date dialog is a framework AlertDialog, while the sex dialog below is the support
        // one. The DatePicker is the first child of the date dialog's view.
        android.app.AlertDialog date = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) ((LinearLayout) shadowOf(date).getView()).getChildAt(0)).updateDate(2010, 4, 3);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        activity.findViewById(R.id.new_children_add_sex).performClick();
        AlertDialog sex = (AlertDialog) ShadowDialog.getLatestDialog();
        // Selects item 1 by position and id before confirming.
        sex.getListView().performItemClick(null, 1, 1);
        sex.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TextView place = (TextView) activity.findViewById(R.id.archive_add_place);
        Field provinces = AddChildrenArchivesActivity.class.getDeclaredField("provinceList");
        provinces.setAccessible(true);
        await(() -> !((List<?>) provinces.get(activity)).isEmpty()); // the screen asks for them as it opens
        // Opening the menu before provinceList is filled would show an empty first level.
        activity.findViewById(R.id.new_children_add_place).performClick();
        LinearLayout menu = (LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView();
        ((ListView) menu.getChildAt(0)).performItemClick(null, 0, 0);
        // The district list fills only after a province is chosen; choosing item 0 on both levels
        // must give the place text checked below.
        await(() -> ((ListView) menu.getChildAt(1)).getCount() > 0);
        ((ListView) menu.getChildAt(1)).performItemClick(null, 0, 0);
        await(() -> place.getText().length() > 0);
        assertEquals("北京市东城区", place.getText().toString());
        return activity;
    }
}
