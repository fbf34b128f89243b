/*
 * Runs real-name verification by NFC on ReadWithNFCActivity against the test server with a
 * simulated eID card. The @Before step gives the phone an enabled NFC adapter and holds an EidCard
 * for CardIsoDep; each test then waits for the nonce, enters a PIN in the screen's dialog and taps
 * the card, which tapCard does by resending the screen's foreground dispatch intent with the
 * card's tag. Success is judged by the screen finishing and by both the local verified flag and
 * the server's id_authed.
 */
package org.drarira.warning.Eid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import eidcard.CardIsoDep;
import eidcard.EidCard;

import org.drarira.Utils.DRARIRAConfig;
import org.drarira.warning.R;
import org.drarira.warning.ServerTest;
import org.drarira.warning.person.SettingPerinfoActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReadWithNFCActivityTest extends ServerTest {
    private NfcAdapter nfc;

    @Before
    public void phoneWithNfcOn() {
        Application app = RuntimeEnvironment.getApplication();
        // Without the NFC feature NfcAdapter.getDefaultAdapter returns null, so the feature is set
        // before the adapter is fetched.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        nfc = NfcAdapter.getDefaultAdapter(app);
        shadowOf(nfc).setEnabled(true);
        CardIsoDep.hold(new EidCard());
    }

    /** Once the nonce has come, types the PIN into the PIN dialog and confirms it. */
    private static void enterPin(ReadWithNFCActivity screen, String pin) throws Exception {
        // The screen's time field stays empty until the nonce has come, so the PIN dialog is read
        // only after that.
        await(() -> !screen.time.isEmpty());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dlg_pin)).setText(pin);
        dialog.findViewById(R.id.dlg_positive).performClick();
    }

    /** Holds the card to the phone: NFC foreground dispatch hands its tag to the screen. */
    private void tapCard(ActivityController<ReadWithNFCActivity> screen) {
        // The shadow adapter keeps the PendingIntent the screen registered for foreground
        // dispatch; its saved intent is copied and given the tag, as the system would do on a tap.
        Intent dispatch = shadowOf(shadowOf(nfc).getIntent()).getSavedIntent();
        screen.newIntent(new Intent(dispatch).putExtra(NfcAdapter.EXTRA_TAG, CardIsoDep.tag()));
    }

    private void assertVerified(String token) throws Exception {
        assertTrue(DRARIRAConfig.getInstance(RuntimeEnvironment.getApplication()).getIsAuthed());
        assertEquals("1", post("Userinfo/userMessage", "token", token).getAsJsonObject("resultCode").get("id_authed").getAsString());
    }

    @Test
    public void cardSignsTheNonceAndVerifiesTheUser() throws Exception {
        String token = loggedIn("13800000003");
        SettingPerinfoActivity profile = Robolectric.buildActivity(SettingPerinfoActivity.class).setup().get();
        ActivityController<ReadWithNFCActivity> screen = Robolectric.buildActivity(ReadWithNFCActivity.class,
                ScanActivityTest.chooseInRealNameWindow(profile, R.id.real_by_nfc)).setup();
        enterPin(screen.get(), EidCard.PIN);
        tapCard(screen);

        await(screen.get()::isFinishing);
        assertVerified(token);
    }

    @Test
    public void wrongPinOrNoNetworkShowsWhyEachTimeAndLetsTheUserRetry() throws Exception {
        String token = loggedIn("13800000004");
        ActivityController<ReadWithNFCActivity> screen = Robolectric.buildActivity(ReadWithNFCActivity.class).setup();
        // Two wrong PINs: the error text counts down from 2 to 1, and Retry brings the PIN dialog
        // back each time.
        for (int left = 2; left >= 1; left--) {
            enterPin(screen.get(), "111111");
            tapCard(screen);
            String answer = "密码错误,剩余错误次数为" + left;
            await(() -> ShadowDialog.getLatestDialog() instanceof MyPromptDlg && ShadowDialog.getLatestDialog().isShowing());
            Dialog error = ShadowDialog.getLatestDialog();
            assertEquals(answer, ((TextView) error.findViewById(R.id.dlg_text)).getText().toString());
            assertEquals(View.VISIBLE, error.findViewById(R.id.dlg_positive).getVisibility()); // OK stays beside Retry
            error.findViewById(R.id.dlg_negative).performClick(); // Retry: the PIN dialog again
        }
        enterPin(screen.get(), EidCard.PIN);
        // The card tap runs without network, and the second argument is the condition awaited
        // meanwhile: the error dialog showing.
        offline(() -> tapCard(screen), // the upload finds no network
                () -> ShadowDialog.getLatestDialog() instanceof MyPromptDlg && ShadowDialog.getLatestDialog().isShowing());
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(screen.get().getString(R.string.network_error), ((TextView) error.findViewById(R.id.dlg_text)).getText().toString());
        error.findViewById(R.id.dlg_negative).performClick(); // Retry: the card again
        tapCard(screen);

        await(screen.get()::isFinishing);
        assertVerified(token);
    }
}
