/*
 * Exercises the personal-info screen against the test server: the avatar by camera or gallery
 * through crop and upload, the camera permission and pictures folder, nickname, sex, push setting,
 * the real-name popup and the phone change. open registers a media-scanner provider, logs in the
 * given phone and builds SettingPerinfoActivity. me reads the server's current profile, so each
 * change is checked both on the server and in the app's saved config. Results of the camera,
 * gallery and crop apps are fed back with receiveResult, and real files are written by image where
 * the screen will read them.
 */
package org.drarira.warning.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.drarira.Utils.DRARIRAConfig;
import org.drarira.view.RealNameWindow;
import org.drarira.warning.R;
import org.drarira.warning.ServerTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PersonalInfoTest extends ServerTest {

    private String token;
    private ActivityController<SettingPerinfoActivity> controller;
    private SettingPerinfoActivity info;

    /** The platform's media scanner: as a camera starts, it takes the file the camera is to write (targetSdk under 30). */
    public static class Scanner extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * call answers any method the same way, wrapping the path passed in arg as a file URI
         * under EXTRA_STREAM; every other operation returns null or 0.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg))); // the stand-in's URI for it: the file's own
            return out;
        }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    private void open(String phone) throws Exception {
        // The provider is registered under the media authority before the screen starts, so the
        // screen's calls to that authority reach Scanner.
        Robolectric.buildContentProvider(Scanner.class).create(MediaStore.AUTHORITY);
        token = loggedIn(phone);
        controller = Robolectric.buildActivity(SettingPerinfoActivity.class).setup();
        info = controller.get();
    }

    private JsonObject me() throws Exception {
        // The profile fields sit inside the resultCode object of the server's reply.
        return post("Userinfo/userMessage", "token", token).getAsJsonObject("resultCode");
    }

    private DRARIRAConfig config() {
        return DRARIRAConfig.getInstance(info);
    }

    private View popup() {
        // Reads the popup from the latest click, since each new popup replaces the one recorded
        // before it.
        return shadowOf(info.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** A real small JPEG, as a camera or crop app leaves it. */
    private static File image(File file) throws Exception {
        // ImageIO cannot write into a missing folder, so the folder is created first.
        file.getParentFile().mkdirs();
        // An 8 by 8 RGB image is enough to give a file that decodes as a JPEG.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    @Test
    public void avatarFromCameraOrGalleryIsCroppedAndUploaded() throws Exception {
        open("13800000031");
        // With CAMERA already granted, the take-photo button starts the camera at once instead of
        // asking.
        shadowOf(info.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        info.findViewById(R.id.change_pic_tv).performClick();
        popup().findViewById(R.id.btn_take_photo).performClick();
        Intent camera = shadowOf(info).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera returns no data, so the screen must fall back on the output URI it put into
        // the camera intent.
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
        // The next started activity is the crop, and it must be fed the same URI the camera was
        // told to write.
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), shadowOf(info).getNextStartedActivity().getData());

        // Picking from the gallery is only offered while external storage reads as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        info.findViewById(R.id.change_pic_tv).performClick();
        popup().findViewById(R.id.btn_pick_photo).performClick();
        Intent pick = shadowOf(info).getNextStartedActivity();
        Uri picked = Uri.fromFile(image(new File(info.getFilesDir(), "picked.jpg")));
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(info).getNextStartedActivity();
        assertEquals(picked, crop.getData());
        // The crop's output file is written here, as the crop app would, before its result comes
        // back.
        image(new File(((Uri) crop.getParcelableExtra("output")).getPath()));
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, null);
        // Success means the server's logo path points into its uploaded files and the head URL
        // saved in the config equals it.
        await(() -> me().get("user_logo").getAsString().contains("/files/")
                && config().getHeadUrl().equals(me().get("user_logo").getAsString()));
    }

    @Test
    public void theCameraOpensOnlyOnceAllowedAndPicturesHaveTheirFolder() throws Exception {
        open("13800000034");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        info.findViewById(R.id.change_pic_tv).performClick();
        popup().findViewById(R.id.btn_pick_photo).performClick();
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // The crop's output URI shows which folder the screen keeps pictures in.
        Uri cropped = shadowOf(info).getNextStartedActivity().getParcelableExtra("output");
        File folder = new File(cropped.getPath()).getParentFile();
        assertTrue(folder.delete()); // the crop app writes into the folder; the camera app must find it too
        // refuseThenAllow runs the clicks once with the permission refused and once allowed, and
        // returns the intents started along the way.
        List<Intent> started = refuseThenAllow(info, () -> {
            info.findViewById(R.id.change_pic_tv).performClick();
            popup().findViewById(R.id.btn_take_photo).performClick();
        });
        assertEquals(1, started.size()); // none on the refusal
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.get(0).getAction());
        // Starting the camera has created the deleted folder again.
        assertTrue(folder.isDirectory());
    }

    @Test
    public void nicknameSexPushAndRealName() throws Exception {
        open("13800000032");
        info.findViewById(R.id.change_user_nickname).performClick();
        ChangeUserNameActivity name = Robolectric.buildActivity(ChangeUserNameActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        ((EditText) name.findViewById(R.id.user_nick_name)).setText("小明");
        name.findViewById(R.id.save).performClick();
        await(name::isFinishing);
        assertEquals("小明", me().get("nickname").getAsString());

        info.findViewById(R.id.change_user_sex).performClick();
        AlertDialog sex = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = sex.getListView();
        // Row 1 of the sex choices is picked; the server then stores 2 and the config keeps the
        // word that is shown.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        sex.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The dialog's choice is handled on the main looper, so it is idled before waiting on the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> "女".equals(config().getUserSex()));
        assertEquals("2", me().get("sex").getAsString());

        // The first toggle turns push on and the second turns it off; the server is checked only
        // after the second.
        info.findViewById(R.id.accept_status).performClick();
        await(() -> "1".equals(config().getPushStatus()));
        info.findViewById(R.id.accept_status).performClick();
        await(() -> "0".equals(me().get("ispush").getAsString()) && "0".equals(config().getPushStatus()));

        System.setProperty("drarira.server", "http://127.0.0.1:1"); // no network: the screen shows again what is saved
        info.findViewById(R.id.accept_status).performClick();
        // With no network, the toggle falls back to the saved unchecked state.
        await(() -> !((CheckBox) info.findViewById(R.id.accept_status)).isChecked());
        info.findViewById(R.id.change_user_sex).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick(); // 男
        // The failed save leaves the sex saved earlier on screen.
        await(() -> "女".equals(((TextView) info.findViewById(R.id.user_sex)).getText().toString()));

        info.findViewById(R.id.change_user_isauthed).performClick();
        // A user who has not verified yet gets the real-name popup instead of a new screen.
        assertTrue(shadowOf(info.getApplication()).getLatestPopupWindow() instanceof RealNameWindow);
    }

    @Test
    public void changePhoneFromThePersonalInfo() throws Exception {
        open("13800000033");
        info.findViewById(R.id.change_user_acount).performClick();
        ChangeUserPhoneActivity change = Robolectric.buildActivity(ChangeUserPhoneActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        ((EditText) change.findViewById(R.id.bind_phone)).setText("13900000033");
        change.findViewById(R.id.bind_getverifcode).performClick();
        // The server records the SMS code it would have sent, and the test reads it back to fill
        // the code field.
        await(() -> server.smsCode("13900000033") != null);
        ((EditText) change.findViewById(R.id.bind_veridcode)).setText(server.smsCode("13900000033"));
        change.findViewById(R.id.bind_number).performClick();
        await(change::isFinishing);
        assertEquals("13900000033", me().get("mobile").getAsString());
        // Pausing and resuming makes the screen show the number saved through the change screen.
        controller.pause().resume();
        assertEquals("13900000033", ((TextView) info.findViewById(R.id.user_account)).getText().toString());
    }
}
