/*
 * Exercises login, registration and password reset through their activities against the test
 * server. SMS codes come from the server object through newCode, which waits for a code different
 * from the one known before the request; confirmDialog presses OK on the result dialog and idles
 * the main looper so the screen's reaction runs before the test checks it. The drarira.location
 * property gives the app a position in one test and is cleared after each test.
 */
package org.drarira.warning.LoginAndRegister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.MD5Util;
import org.drarira.warning.R;
import org.drarira.warning.ServerTest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerTest {

    @After
    public void noPosition() {
        System.clearProperty("drarira.location");
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Waits for the SMS code the screen asked for (a code differing from the last one). */
    private String newCode(String phone, String old) throws Exception {
        // Polling is needed because the code is requested asynchronously; comparing with old keeps
        // an earlier code from being taken.
        await(() -> server.smsCode(phone) != null && !server.smsCode(phone).equals(old));
        return server.smsCode(phone);
    }

    private static void confirmDialog() throws Exception {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the OK click posted, so the screen is already finishing when the
        // caller asserts it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registerThenTheLoginScreenLogsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.register_tv).performClick();
        // Register is started for a result, so its result can be fed back to login below.
        ShadowActivity.IntentForResult next = shadowOf(login).getNextStartedActivityForResult();
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, next.intent).setup().get();
        type(reg, R.id.input_phone_number, "13800000001");
        reg.findViewById(R.id.get_verif_code).performClick();
        // No code was known for this number yet, so any code that appears is the new one.
        type(reg, R.id.verif_code, newCode("13800000001", null));
        type(reg, R.id.input_password, "secret1");
        reg.findViewById(R.id.register).performClick();
        confirmDialog();
        assertTrue(reg.isFinishing());

        // Returning the register screen's result code and data to login lets login finish the
        // sign-in itself; the saved login state, phone and token are checked afterwards.
        shadowOf(login).receiveResult(next.intent, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
        await(login::isFinishing);
        DRARIRAConfig config = DRARIRAConfig.getInstance(login);
        assertTrue(config.getIsLogin());
        assertEquals("13800000001", config.getPhoneNumber());
        assertFalse(config.getToken().isEmpty());
    }

    @Test
    public void loginSavesTheTokenAndReportsThePosition() throws Exception {
        String phone = "13800000002";
        registerUser(phone, "secret1");
        System.setProperty("drarira.location", "31.2,121.5");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.phone_edittext, phone);
        type(login, R.id.password_edittext, "secret1");
        login.findViewById(R.id.login_btn).performClick();
        await(login::isFinishing);
        // The position report reaches the server later, so it is polled separately after these
        // checks.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertFalse(DRARIRAConfig.getInstance(login).getToken().isEmpty());
        // the server now knows the user's position: it lists them as a guardian there
        await(() -> post("Warning/roundGuardian", "lat", "31.2", "lon", "121.5", "m", "100")
                .getAsJsonArray("resultCode").size() == 1);
    }

    @Test
    public void anEmptyPasswordIsRefused() throws Exception {
        registerUser("13800000003", "secret1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.phone_edittext, "13800000003");
        login.findViewById(R.id.login_btn).performClick();
        // With no password, login shows the empty-password toast and stays open.
        assertEquals(login.getString(R.string.error_field_passwordempty), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(reg, R.id.input_phone_number, "13800000006");
        type(reg, R.id.verif_code, "123456");
        reg.findViewById(R.id.register).performClick();
        // Register without a password shows the besure_message toast, as the reset screen must
        // below.
        assertEquals(reg.getString(R.string.besure_message), ShadowToast.getTextOfLatestToast());
        // The toast record is reset so the next assertion cannot pass on the toast register
        // already showed.
        ShadowToast.reset();
        ForgetPasswordActivity find = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        type(find, R.id.find_password_phone, "13800000003");
        type(find, R.id.find_password_veridcode, "123456");
        find.findViewById(R.id.setpassword).performClick();
        assertEquals(find.getString(R.string.besure_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgottenPasswordSetsANewOne() throws Exception {
        String phone = "13800000004";
        registerUser(phone, "oldpass");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forget_pwd_tv).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        ForgetPasswordActivity find = Robolectric.buildActivity(ForgetPasswordActivity.class, next).setup().get();
        type(find, R.id.find_password_phone, phone);
        // Any code already stored for this number is noted, so newCode waits for the one this
        // reset requests.
        String old = server.smsCode(phone);
        find.findViewById(R.id.find_password_getverifcode).performClick();
        type(find, R.id.find_password_veridcode, newCode(phone, old));
        type(find, R.id.find_password_password, "newpass");
        find.findViewById(R.id.setpassword).performClick();
        confirmDialog();
        assertTrue(find.isFinishing());
        // A direct server login with the new password's MD5 shows the reset reached the server and
        // not only the screen.
        assertEquals("10000", post("Userinfo/login", "mobile", phone, "pwd", MD5Util.ToMD5("newpass"))
                .get("code").getAsString());
    }

    @Test
    public void aNetworkErrorTakesTheSpinnerDown() throws Exception {
        // Port 1 on the local host is unreachable, so registration fails with a network error; the
        // test only checks that the progress dialog, showing at once, is dismissed after the
        // failure.
        System.setProperty("drarira.server", "http://127.0.0.1:1");
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(reg, R.id.input_phone_number, "13800000005");
        type(reg, R.id.verif_code, "123456");
        type(reg, R.id.input_password, "secret1");
        reg.findViewById(R.id.register).performClick();
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        await(() -> !spinner.isShowing());
    }
}
