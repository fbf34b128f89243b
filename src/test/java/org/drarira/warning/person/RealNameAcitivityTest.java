/*
 * Checks the real-name screen. A name and ID number sent to the test server must mark the user as
 * verified both in the saved config and in the server profile. The scan button must open
 * ScanActivity only after the camera permission is allowed.
 */
package org.drarira.warning.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.drarira.Utils.DRARIRAConfig;
import org.drarira.warning.Eid.ScanActivity;
import org.drarira.warning.R;
import org.drarira.warning.ServerTest;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RealNameAcitivityTest extends ServerTest {

    @Test
    public void nameAndIdNumberVerifyTheUser() throws Exception {
        String token = loggedIn("13800000001");
        RealNameAcitivity screen = Robolectric.buildActivity(RealNameAcitivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.put_your_name)).setText("张三");
        ((EditText) screen.findViewById(R.id.put_your_id)).setText("11010519491231002X");
        screen.findViewById(R.id.send_real).performClick();

        // The screen finishes itself once the server has accepted the name and number.
        await(screen::isFinishing);
        assertTrue(DRARIRAConfig.getInstance(screen).getIsAuthed());
        assertEquals("1", post("Userinfo/userMessage", "token", token).getAsJsonObject("resultCode").get("id_authed").getAsString());
    }

    @Test
    public void scanningOpensOnlyOnceTheCameraIsAllowed() {
        RealNameAcitivity screen = Robolectric.buildActivity(RealNameAcitivity.class).setup().get();
        // The click runs once with the camera refused and once with it allowed; only the allowed
        // run may start ScanActivity.
        List<Intent> started = refuseThenAllow(screen, () -> screen.findViewById(R.id.scan_real).performClick());
        assertEquals(1, started.size()); // none on the refusal
        assertEquals(ScanActivity.class.getName(), started.get(0).getComponent().getClassName());
    }
}
