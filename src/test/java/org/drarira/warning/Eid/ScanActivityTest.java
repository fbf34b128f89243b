/*
 * Runs real-name verification by QR code on ScanActivity against the test server without a real
 * camera. open() starts the screen and fires its preview surface callbacks so the camera previews,
 * and show() hands the camera's preview callback a synthesized NV21 frame holding a QR code.
 * chooseInRealNameWindow reaches a verification screen from personal info as a user would and is
 * also used by the NFC test. The second test points the drarira.server property at other servers
 * between scans, so it restores the property before the final scan.
 */
package org.drarira.warning.Eid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.Collections;

import org.drarira.Utils.DRARIRAConfig;
import org.drarira.warning.Eid.zxing.ZXingView;
import org.drarira.warning.R;
import org.drarira.warning.ServerTest;
import org.drarira.warning.person.SettingPerinfoActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest extends ServerTest {

    /** From personal info the user picks scanning; ScanActivity opens on the intent the popup sent. */
    static Intent chooseInRealNameWindow(SettingPerinfoActivity profile, int choice) {
        profile.findViewById(R.id.change_user_isauthed).performClick();
        // The popup is read from the application's latest popup window; clicking the chosen entry
        // starts the next screen, whose intent is returned.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(choice).performClick();
        return shadowOf(profile).getNextStartedActivity();
    }

    @Test
    public void scannedEidQrCodeVerifiesTheUser() throws Exception {
        String token = loggedIn("13800000002");
        SettingPerinfoActivity profile = Robolectric.buildActivity(SettingPerinfoActivity.class).setup().get();
        ScanActivity scan = open(chooseInRealNameWindow(profile, R.id.real_by_scan));
        show(scan, "EID:11010519491231002X:张三");

        await(profile::isFinishing); // CloseActivityEvent closes the screen behind the scan
        assertEquals(SettingPerinfoActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
        assertTrue(DRARIRAConfig.getInstance(scan).getIsAuthed());
        assertEquals("1", post("Userinfo/userMessage", "token", token).getAsJsonObject("resultCode").get("id_authed").getAsString());
    }

    @Test
    public void aCodeTheServerRefusesOrNoNetworkShowsWhyAndTheUserScansAgain() throws Exception {
        String token = loggedIn("13800000005");
        ScanActivity scan = open(new Intent());
        String here = System.getProperty("drarira.server"), valid = "EID:11010519491231002X:张三";
        // Each row is the code text, the expected end of the error text and the server to use: the
        // first two are codes the server refuses, the last a valid code sent to an unreachable
        // address, which yields the network error.
        String[][] refused = {{"http://example.com/", "错误码:Q01", here}, {"EID:110105194912310021:张三", "错误码:Q02", here},
                {valid, scan.getString(R.string.network_error), "http://127.0.0.1:1"}};
        for (String[] code : refused) {
            System.setProperty("drarira.server", code[2]);
            show(scan, code[0]);
            await(() -> ShadowDialog.getLatestDialog() instanceof MyPromptDlg && ShadowDialog.getLatestDialog().isShowing());
            Dialog error = ShadowDialog.getLatestDialog();
            assertTrue(((TextView) error.findViewById(R.id.dlg_text)).getText().toString().endsWith(code[1]));
            assertEquals(View.VISIBLE, error.findViewById(R.id.dlg_positive).getVisibility()); // OK stays beside Retry
            error.findViewById(R.id.dlg_negative).performClick(); // Retry: the camera scans again
        }
        System.setProperty("drarira.server", here);
        show(scan, valid);

        await(() -> shadowOf(scan).getNextStartedActivity() != null);
        assertEquals("1", post("Userinfo/userMessage", "token", token).getAsJsonObject("resultCode").get("id_authed").getAsString());
    }

    /** Opens the scan screen; its preview surface appears. */
    private static ScanActivity open(Intent intent) {
        // The beep's media player needs media info for its source; a 200 ms duration with no
        // prepare delay lets it load.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0)); // the beep
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        ZXingView view = (ZXingView) scan.findViewById(R.id.zxingview);
        // Each surfaceCreated callback is called by hand with the view's holder, as when the
        // preview surface appears; show() then expects the camera to be previewing.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(view.getHolder());
        return scan;
    }

    /** The camera delivers a preview frame showing a QR code with this text. */
    private static void show(ScanActivity scan, String text) throws Exception {
        // The camera is read by reflection from the view's camera field.
        Camera camera = ReflectionHelpers.getField(scan.findViewById(R.id.zxingview), "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        shadowOf(camera).invokePreviewCallback(frame(camera, text));
    }

    /** A preview frame (NV21) of the camera's size: the QR code in the luminance plane, grey chroma. */
    private static byte[] frame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is encoded as a square with the preview height as its side, so it sits top-left
        // in the luminance plane and the columns right of it stay white.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        // NV21 holds a full luminance plane then half as many chroma bytes: a 640x480 preview
        // takes 640*480*3/2 = 460800 bytes, the first 307200 luminance. Filling with 128 makes the
        // chroma neutral grey.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                nv21[y * size.width + x] = x < qr.getWidth() && qr.get(x, y) ? 0 : (byte) 255;
        return nv21;
    }
}
