/*
 * Robolectric tests of the alert detail screen, run against the test server reached through the
 * inherited helpers. Each test publishes an alert and sometimes posts clues or logs in a second
 * user. It then opens the detail activity with the alert's wid as the "wid" extra, clicks views,
 * and checks texts, started intents, toasts and dialogs. `open` returns only after the action bar
 * is visible. Rows of the clue and picture lists are read through `row`, which runs the main
 * looper first so the list has laid out its children.
 */
package org.drarira.warning.AlertManger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.drarira.warning.AlertServerTest;
import org.drarira.warning.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import me.iwf.photopicker.PhotoPagerActivity;

@RunWith(RobolectricTestRunner.class)
public class AlertDetailInfoActivityTest extends AlertServerTest {

    /**
     * Builds the activity through its whole lifecycle with setup(). Every caller reads detail
     * fields or clicks detail actions right after this returns, so all of them depend on
     * detail_actions having become visible.
     */
    private static AlertDetailInfoActivity open(String wid) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlertDetailInfoActivity.class).putExtra("wid", wid);
        final AlertDetailInfoActivity a = Robolectric.buildActivity(AlertDetailInfoActivity.class, intent).setup().get();
        await(() -> a.findViewById(R.id.detail_actions).getVisibility() == View.VISIBLE);
        return a;
    }

    private static RecyclerView clues(Activity a) {
        return (RecyclerView) a.findViewById(R.id.clue_list);
    }

    /**
     * The view with this id must be a TextView under parent; a missing id makes findViewById
     * return null and the call throw.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAlertAndItsCluesInPagesOfFive() throws Exception {
        // The publisher is only registered and the viewer logs in after, so the screen opens for a
        // user who did not publish the alert.
        String wid = publish(registerUser("13800000001", "secret1"), "王小明");
        String viewer = loggedIn("13800000002");
        // Six clues are one more than a page. The list should hold five at first and six after one
        // tap on "more". A second tap finds nothing further, and the button is then expected to be
        // disabled.
        for (int i = 1; i <= 6; i++) post("Warning/replyWarning", "token", viewer, "wid", wid, "reply", "线索" + i);
        final AlertDetailInfoActivity a = open(wid);
        View screen = a.getWindow().getDecorView();
        assertEquals("王小明", text(screen, R.id.detail_name));
        assertEquals("走失地点：北京市东城区王府井", text(screen, R.id.detail_loseress));
        // The publisher bar is expected to stay hidden for this non-publishing viewer.
        assertEquals(View.GONE, a.findViewById(R.id.publisher_bar).getVisibility());
        await(() -> clues(a).getAdapter().getItemCount() == 5);
        // Row 0 holds the last clue posted, so clues are expected newest first.
        assertEquals("线索6", text(row(clues(a), 0), R.id.clue_content));
        final View more = a.findViewById(R.id.clue_more);
        more.performClick();
        await(() -> clues(a).getAdapter().getItemCount() == 6);
        more.performClick();
        await(() -> !more.isEnabled());
        assertEquals(6, clues(a).getAdapter().getItemCount());

        // Tapping the first picture must start the photo pager. The photo URL is expected to be
        // absolute and on the loopback host, with any port.
        row((RecyclerView) a.findViewById(R.id.detail_pics), 0).performClick();
        Intent pager = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotoPagerActivity.class.getName(), pager.getComponent().getClassName());
        assertTrue(pager.getStringArrayListExtra("photos").get(0).startsWith("http://127.0.0.1:"));
    }

    /** Draws the view, lets a new picture fade in (Fresco takes 300 ms) and draws again: does a pixel have this colour? */
    private static boolean shows(View v, int colour) {
        // Needs a laid-out view, because a zero width or height makes createBitmap throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // One second of looper time is well past the fade, so the second draw is expected to show
        // the finished picture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        v.draw(new Canvas(b));
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // Pixels are compared as whole ARGB ints, so only an exact match counts; a blended or
        // half-faded pixel does not.
        for (int p : pixels) if (p == colour) return true;
        return false;
    }

    /**
     * NATIVE graphics mode is needed so that drawing to the Canvas writes real pixels that can be
     * read back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theChildsPhotoShows() throws Exception {
        // A solid, opaque teal image keeps the exact colour in many pixels even after scaling,
        // which gives `shows` an exact value to find.
        int teal = Color.rgb(0x2a, 0x9d, 0x8f);
        Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        image.eraseColor(teal);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        // This is set before publish is called, so the test depends on the alert published next
        // carrying these PNG bytes as its photo.
        photo = png.toByteArray();
        View screen = open(publish(loggedIn("13800000001"), "王小明")).getWindow().getDecorView();
        await(() -> shows(screen, teal));
    }

    @Test
    public void anUnknownAlertSaysSo() throws Exception {
        // No alert is published in this test, so the wid names none and the screen is expected to
        // toast its failure text.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlertDetailInfoActivity.class).putExtra("wid", "999");
        Robolectric.buildActivity(AlertDetailInfoActivity.class, intent).setup();
        await(() -> "获取预警详情失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void followShowsTheStateTheServerReturns() throws Exception {
        // The viewer logs in last and does the following. After the first click the selected state
        // and the label are checked, and so is the viewer's follow list on the server, which must
        // hold exactly one alert. A second click must undo both.
        String wid = publish(registerUser("13800000001", "secret1"), "王小明");
        String viewer = loggedIn("13800000002");
        final TextView follow = (TextView) open(wid).findViewById(R.id.detail_follow);
        assertEquals("关注", follow.getText().toString());
        follow.performClick();
        await(follow::isSelected);
        assertEquals("已关注", follow.getText().toString());
        assertEquals(1, post("Warning/focusWarningList", "token", viewer).getAsJsonArray("resultCode").size());
        follow.performClick();
        await(() -> !follow.isSelected());
        assertEquals("关注", follow.getText().toString());
    }

    @Test
    public void aPostedClueWithItsPhotoShowsInTheDetail() throws Exception {
        // Posts a clue end to end. The detail screen starts the comment screen. The first cell of
        // its photo grid starts a picker, whose result hands back one real file path. Sending the
        // reply must finish the comment screen.
        String wid = publish(registerUser("13800000001", "secret1"), "王小明");
        loggedIn("13800000002");
        final AlertDetailInfoActivity a = open(wid);
        a.findViewById(R.id.detail_clue).performClick();
        Intent toComment = shadowOf(a).getNextStartedActivity();
        final CommentActivity c = Robolectric.buildActivity(CommentActivity.class, toComment).setup().get();
        ((ViewGroup) row((RecyclerView) c.findViewById(R.id.commetn_recycler), 0)).getChildAt(0).performClick();
        Intent picker = shadowOf(c).getNextStartedActivity();
        // The PNG is written into the app's files directory, so the path returned as the picker
        // result names an existing file.
        File png = new File(c.getFilesDir(), "seen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(c).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("SELECTED_PHOTOS", new ArrayList<>(Collections.singletonList(png.getPath()))));
        ((EditText) c.findViewById(R.id.clue_comment)).setText("在公园门口见过");
        c.findViewById(R.id.reply).performClick();
        await(c::isFinishing);

        // The result is CANCELED with no data. The detail screen is still expected to reload its
        // clues and show the new one.
        shadowOf(a).receiveResult(toComment, Activity.RESULT_CANCELED, null);
        await(() -> clues(a).getAdapter().getItemCount() == 1);
        View clue = row(clues(a), 0);
        assertEquals("在公园门口见过", text(clue, R.id.clue_content));
        // tupian is expected to be selected for a clue that came with a photo.
        assertTrue(clue.findViewById(R.id.tupian).isSelected());
    }

    /** An empty clue is refused; one the server can't be reached for ends the wait and says so. */
    @Test
    public void anEmptyOrUnsentClueIsRefused() throws Exception {
        String wid = publish(loggedIn("13800000001"), "王小明");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class).putExtra("wid", wid);
        final CommentActivity c = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        // No text has been entered. The refusal toast is checked right after the click, with no
        // wait, and the screen must stay open.
        c.findViewById(R.id.reply).performClick();
        assertEquals(c.getString(R.string.have_no_clue), ShadowToast.getTextOfLatestToast());
        assertFalse(c.isFinishing());
        assertEquals("20000", post("Warning/replyWlist", "wid", wid).get("code").getAsString());

        ((EditText) c.findViewById(R.id.clue_comment)).setText("在公园门口见过");
        // The second send happens inside offline and waits for the network-error toast. Afterwards
        // the waiting dialog must be closed and the screen still open.
        offline(() -> c.findViewById(R.id.reply).performClick(),
                () -> c.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        Dialog wait = ShadowDialog.getLatestDialog();
        assertFalse(wait.isShowing());
        assertFalse(c.isFinishing());
    }

    @Test
    public void theSinaButtonSharesToWeibo() throws Exception {
        String wid = publish(loggedIn("13800000001"), "王小明");
        AlertDetailInfoActivity a = open(wid);
        // A ResolveInfo registered for this exact send intent makes the share app's package
        // resolvable in the shadow package manager. The share sheet's button is then expected to
        // start a plain-text send addressed to that package.
        ResolveInfo weibo = new ResolveInfo();
        weibo.activityInfo = new ActivityInfo();
        weibo.activityInfo.packageName = "com.sina.weibo";
        weibo.activityInfo.name = "com.sina.weibo.ShareActivity";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.sina.weibo"), weibo);
        a.findViewById(R.id.detail_share).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.view_share_sina).performClick();
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals("com.sina.weibo", sent.getPackage());
        // The shared text is expected to start with the name, lose time and lose place of the
        // alert `publish` sends. It must end with the static page path for this wid.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("王小明于2024-05-01 10:30在北京市东城区王府井走失"));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("/static/warning/" + wid + ".html"));
        assertFalse(sheet.isShowing());
    }

    @Test
    public void thePublisherAddsDetails() throws Exception {
        // The publisher is logged in, so the add-detail button is usable. The new text is expected
        // to be appended on a new line after the description published with the alert, with the
        // dialog closed.
        String wid = publish(loggedIn("13800000001"), "王小明");
        final AlertDetailInfoActivity a = open(wid);
        a.findViewById(R.id.detail_add).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_content)).setText("戴蓝色帽子");
        dialog.findViewById(R.id.edit_sure).performClick();
        await(() -> text(a.getWindow().getDecorView(), R.id.detail_mend).equals("补充描述：穿红色外套\n戴蓝色帽子"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void callsThePublisherAndAClueAuthor() throws Exception {
        // The publisher is logged in, and a second registered user posts one clue. ACTION_DIAL
        // only opens the dialer with the number filled in, so no call permission is involved. The
        // main call button dials the publisher, and the clue row's phone icon dials that clue's
        // author.
        String wid = publish(loggedIn("13800000001"), "王小明");
        post("Warning/replyWarning", "token", registerUser("13800000002", "secret1"), "wid", wid, "reply", "见过");
        final AlertDetailInfoActivity a = open(wid);
        a.findViewById(R.id.detail_call).performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000001", dial.getDataString());
        await(() -> clues(a).getAdapter().getItemCount() == 1);
        row(clues(a), 0).findViewById(R.id.phone_pic).performClick();
        assertEquals("tel:13800000002", shadowOf(a).getNextStartedActivity().getDataString());
    }
}
