/*
 * Robolectric tests drive the new-alert form end to end. They fill fields through dialogs and a
 * two-level area popup. Then they go on to the confirm screen, send the SMS through the shadow SMS
 * manager, publish, and read the alert back from the server. Each test sets a location in the
 * drarira.location system property before building the activity, expects it back as the alert's
 * coordinates, and clears it afterwards. The private helpers each drive one kind of widget:
 * input-dialog rows, popup levels, the map picker and raw touch taps.
 */
package org.drarira.warning.AlertManger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.drarira.warning.R;
import org.drarira.warning.AlertServerTest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SendNewAlertActivityTest extends AlertServerTest {

    @After
    public void noPosition() {
        // System properties live for the whole JVM, so a location left set would be seen by later
        // tests.
        System.clearProperty("drarira.location");
    }

    /** A new child lost where the phone is: SMS to 12110 with the age of this year, then published at the fix. */
    @Test
    public void publishesForANewChild() throws Exception {
        loggedIn("13800000001");
        // Five comma-separated parts: latitude, longitude, then three place names. The first two
        // are checked against the stored alert below.
        System.setProperty("drarira.location", "31.2317,121.4726,上海市,上海市,黄浦区");
        final SendNewAlertActivity form = Robolectric.buildActivity(SendNewAlertActivity.class).setup().get();
        final TextView lost = form.findViewById(R.id.lose_address);
        // provinceList is private and read by reflection. The area popup used below needs it
        // filled, and the lose address must already show the place found from the location.
        await(() -> lost.length() > 0 && !((List<?>) ReflectionHelpers.getField(form, "provinceList")).isEmpty());
        type(form, R.id.edit_name, "王小明");
        form.findViewById(R.id.edit_age).performClick();
        // The DatePicker is found by searching the dialog's view tree. Its month is zero-based, so
        // 4 is the fifth month.
        find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), DatePicker.class).updateDate(2010, 4, 3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        form.findViewById(R.id.edit_sex).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        form.findViewById(R.id.edit_palce).performClick();
        final PopupWindow areas = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        choose(areas, 0, 1); // 上海市
        // The second level fills only after a first-level item is chosen, so the test waits before
        // picking from it.
        await(() -> level(areas, 1).getCount() > 0);
        choose(areas, 1, 0); // 黄浦区
        await(() -> !areas.isShowing());
        assertEquals("上海市黄浦区", ((TextView) form.findViewById(R.id.place_children)).getText().toString());
        ViewGroup photos = form.findViewById(R.id.photo_recycler);
        ((ViewGroup) photos.getChildAt(0)).getChildAt(0).performClick();
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("SELECTED_PHOTOS", new ArrayList<>(Collections.singletonList(png(form)))));
        ((EditText) form.findViewById(R.id.text_more)).setText("蓝色上衣");
        type(form, R.id.contant_number, "13900000002");

        String sms = publish(form);
        // The age is the current year minus the birth year, with no check of whether the birthday
        // has passed this year; the expected SMS is built the same way.
        int age = Calendar.getInstance().get(Calendar.YEAR) - 2010;
        assertEquals("王小明 男 " + age + "岁 于" + ((TextView) form.findViewById(R.id.time_chilren)).getText()
                + "在" + lost.getText() + "丢失，联系电话13900000002", sms);
        // Only one alert exists in this test, so item 0 of the server list is the one just
        // published.
        JsonObject alert = post("Warning/warningList").getAsJsonArray("resultCode").get(0).getAsJsonObject();
        assertEquals("王小明", alert.get("name").getAsString());
        assertEquals(31.2317, alert.get("loselat").getAsDouble(), 1e-6);
        assertEquals(121.4726, alert.get("loselon").getAsDouble(), 1e-6);
    }

    /** An archived child lost at a place picked on the map; a later picker confirmed untouched changes nothing. */
    @Test
    public void publishesForAnArchivedChildAtAPickedPlace() throws Exception {
        String token = loggedIn("13800000003");
        // The child is created by publishing an alert and then closing it. Item 0 of the family's
        // child list is that child, and its chldid is passed to the form.
        post("Warning/closewarning", "token", token, "wid", publish(token, "张小红"), "type", "1"); // found once before
        String chldid = post("Family/chldList", "token", token).getAsJsonArray("resultCode").get(0)
                .getAsJsonObject().get("chldid").getAsString();
        System.setProperty("drarira.location", "39.9087,116.3975,北京市,北京市,东城区");
        final SendNewAlertActivity form = Robolectric.buildActivity(SendNewAlertActivity.class,
                new Intent().putExtra(SendNewAlertActivity.Chldid, chldid)).setup().get();
        final TextView name = form.findViewById(R.id.name_children);
        final TextView lost = form.findViewById(R.id.lose_address);
        // With the chldid extra the form fills the child's name, and the lose address from the
        // location, without any input.
        await(() -> name.length() > 0 && lost.length() > 0);

        ChoseAddressActivity picker = picker(form);
        View map = picker.findViewById(R.id.mymap);
        // The map is tapped 60 px right of and below its centre. The stored coordinates are
        // expected south and east of the fix, since screen y grows downward and x grows eastward.
        tap(map, map.getWidth() / 2f + 60, map.getHeight() / 2f + 60);
        picker.findViewById(R.id.reply).performClick();
        assertEquals("北京市东城区天安门", lost.getText().toString());
        // A second picker confirmed without a tap must leave the chosen address as it is and keep
        // the form open.
        picker(form).findViewById(R.id.reply).performClick();
        assertFalse(form.isFinishing());
        ((EditText) form.findViewById(R.id.text_more)).setText("在公园走失");

        assertTrue(publish(form).startsWith("张小红 男 "));
        JsonObject alert = post("Warning/warningList").getAsJsonArray("resultCode").get(0).getAsJsonObject();
        assertEquals("北京市东城区天安门", alert.get("loseress").getAsString());
        double lat = alert.get("loselat").getAsDouble(), lon = alert.get("loselon").getAsDouble();
        // The message shows the actual coordinates if the bounds check fails.
        assertTrue(lat + "," + lon, lat < 39.9087 && lat > 39.8 && lon > 116.3975 && lon < 116.5);
    }

    @Test
    public void aMissingNameStopsTheForm() throws Exception {
        loggedIn("13800000004");
        SendNewAlertActivity form = Robolectric.buildActivity(SendNewAlertActivity.class).setup().get();
        // The name is empty, so sending must only toast and start no activity.
        form.findViewById(R.id.send_new_alert).performClick();
        assertEquals(form.getString(R.string.input_child_name), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void thePlaceMenuListsTheAreasThatCameAfterItsFirstTap() throws Exception {
        assertEquals("北京市", areasAfterAnEarlyTap(SendNewAlertActivity.class, R.id.edit_palce).getItemAtPosition(0));
    }

    /** Sends the form on, texts 12110 from the confirm screen, publishes; returns the SMS. The form closes. */
    private String publish(SendNewAlertActivity form) throws Exception {
        // Confirm screen built from the intent the form started. SEND_SMS is granted first, so
        // sending needs no permission request.
        form.findViewById(R.id.send_new_alert).performClick();
        final EnsureAlertActivity ensure = Robolectric.buildActivity(EnsureAlertActivity.class,
                shadowOf(form).getNextStartedActivity()).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        ensure.findViewById(R.id.send_message).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_sure).performClick();
        // The SMS goes out only after the confirm dialog's button is pressed.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("12110", sms.getDestinationAddress());
        // Firing the sent intent with RESULT_OK reports a sent message; idling delivers it before
        // send_message is pressed again to publish.
        sms.getSentIntent().send(Activity.RESULT_OK); // the radio's answer
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ensure.findViewById(R.id.send_message).performClick();
        await(() -> ensure.isFinishing() && form.isFinishing());
        return sms.getText();
    }

    /**
     * The lose_address row starts the map picker. Idling lets the picker finish its setup before
     * it is tapped.
     */
    private static ChoseAddressActivity picker(SendNewAlertActivity form) {
        form.findViewById(R.id.lose_address).performClick();
        ChoseAddressActivity picker = Robolectric.buildActivity(ChoseAddressActivity.class,
                shadowOf(form).getNextStartedActivity()).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return picker;
    }

    /**
     * A DOWN and an UP at the same point, 50 ms apart with no meta keys, then idling so the tap is
     * handled.
     */
    private void tap(View v, float x, float y) throws Exception {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Opens the row's input dialog, types and confirms. */
    private static void type(Activity a, int row, String text) {
        a.findViewById(row).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editText1)).setText(text);
        d.findViewById(R.id.button_sure).performClick();
    }

    /**
     * Each level of the area popup is the child of its content view at that index: 0 for
     * provinces, 1 for districts.
     */
    private static ListView level(PopupWindow menu, int level) {
        return (ListView) ((ViewGroup) menu.getContentView()).getChildAt(level);
    }

    private static void choose(PopupWindow menu, int level, int position) {
        // Clicks with a null view and uses the position as the item id.
        level(menu, level).performItemClick(null, position, position);
    }

    /**
     * Depth-first and pre-order: v itself is checked first, then the first match among its
     * children is returned. Returns null if nothing matches.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * An 8×8 blank PNG in the files directory; each call overwrites the same file.
     */
    private static String png(Activity a) throws Exception {
        File f = new File(a.getFilesDir(), "child.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }
}
