package org.drarira.warning.earlywarnning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;

import org.drarira.Utils.DRARIRAConfig;
import org.drarira.warning.AlertManger.AlertDetailInfoActivity;
import org.drarira.warning.AlertManger.SendNewAlertActivity;
import org.drarira.warning.ChildrenArchive.ChildrenArchivesListActivity;
import org.drarira.warning.Main.MainActivity;
import org.drarira.warning.R;
import org.drarira.warning.AlertServerTest;
import org.drarira.warning.person.RealNameAcitivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SendWarningFragmentTest extends AlertServerTest {
    private ActivityController<? extends AppCompatActivity> tab;
    private AppCompatActivity host;

    @Before
    public void here() {
        System.setProperty("drarira.location", "39.9087,116.3975,北京市,北京市,东城区");
    }

    @After
    public void close() {
        System.clearProperty("drarira.location");
        tab.pause().stop().destroy(); // the map fragment is a singleton until then
    }

    /**
     * The alerts tab opens on the map: my position is reported, a guardian and an open alert nearby are marked, the
     * child opens its alert; the other sub-tab shows my alerts.
     */
    @Test
    public void mapShowsGuardiansAndAlerts() throws Exception {
        loggedIn("13800000011");
        String other = registerUser("13800000012", "secret1");
        post("Userinfo/userLonLat", "token", other, "lat", "39.915", "lon", "116.3975");
        String wid = publish(other, "李小刚");
        open();
        final SendWarningFragment map = SendWarningFragment.newInstance(host);
        await(() -> child(map) != null);
        await(() -> post("Warning/roundGuardian", "lat", "39.9087", "lon", "116.3975", "m", "1")
                .getAsJsonArray("resultCode").size() == 1);
        boolean guardian = false;
        for (Marker m : map.markerList) guardian |= m.getTag() == null && m.getPosition().getLatitude() == 39.915;
        assertTrue(guardian);
        Marker child = child(map);
        assertEquals(wid, child.getTag());

        map.getMap().setCenter(child.getPosition());
        View view = SendWarningFragment.mapView;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        Intent detail = shadowOf(host).getNextStartedActivity();
        assertEquals(AlertDetailInfoActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(wid, detail.getStringExtra("wid"));

        host.findViewById(R.id.my_warnning).performClick(); // the other sub-tab
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, map.getView().getVisibility());
        assertTrue(host.findViewById(R.id.my_warnning_list).isShown() || host.findViewById(R.id.no_data).isShown());
    }

    /**
     * On a first start the map's location runs before the grant; after the grant one fix centres the map once with one
     * 我的位置 and each alert's marker, and a map the user then pans stays where it was left.
     */
    @Test
    public void afterTheLocationGrantOneFixCentresTheMap() throws Exception {
        System.clearProperty("drarira.location"); // no position until location is allowed
        publish(registerUser("13800000012", "secret1"), "李小刚");
        tab = Robolectric.buildActivity(MainActivity.class).setup();
        host = tab.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        here();
        host.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        final SendWarningFragment map = SendWarningFragment.newInstance(host);
        await(() -> child(map) != null);
        map.getMap().setCenter(new LatLng(31.23, 121.47)); // the user pans
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(31.23, field(map.getMap(), "centerLat"), 0);
        int mine = 0, children = 0;
        for (Marker m : (List<Marker>) field(map.getMap(), "markers")) {
            if ("我的位置".equals(m.getTitle())) mine++;
            if (m.getTag() != null) children++;
        }
        assertEquals(1, mine);
        assertEquals(1, children);
    }

    /** The app closed before any fix, then before the guardians came, then opened again: only the open map takes them. */
    @Test
    public void closedBeforeAFixOrTheGuardiansThenOpenedAgain() throws Exception {
        post("Userinfo/userLonLat", "token", registerUser("13800000012", "secret1"), "lat", "39.915", "lon", "116.3975");
        System.clearProperty("drarira.location");
        open();
        tab.pause().stop().destroy();
        here();
        open(); // the fix comes at once, the guardians later
        tab.pause().stop().destroy();
        open();
        await(() -> !SendWarningFragment.newInstance(host).markerList.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object of, String name) throws Exception {
        Field f = of.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(of);
    }

    /** The send button asks for a login, then a real name, then opens a new child's form, or the archives to pick a child. */
    @Test
    public void sendLeadsToLoginRealNameAndAChild() throws Exception {
        open();
        View send = host.findViewById(R.id.send_button);
        send.performClick();
        assertEquals("org.drarira.warning.login", next().getAction());
        String token = loggedIn("13800000021");
        send.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals(RealNameAcitivity.class.getName(), next().getComponent().getClassName());
        post("Userinfo/idApprove", "token", token, "name", "张三", "idcard", "11010519491231002X");
        DRARIRAConfig.getInstance(host).setIsAuthed(true); // as the profile is saved after the check
        send.performClick();
        assertEquals(SendNewAlertActivity.class.getName(), next().getComponent().getClassName());
        publish(token, "张小红");
        send.performClick();
        Intent pick = next();
        assertEquals(ChildrenArchivesListActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("2", pick.getStringExtra("ChArchives"));
    }

    /** The alerts tab on a plain activity. */
    private void open() {
        tab = Robolectric.buildActivity(AppCompatActivity.class).setup();
        host = tab.get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, EarlyWarnningFragment.newInstance())
                .commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent next() throws Exception {
        final Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(host).getNextStartedActivity()) != null);
        return started[0];
    }

    private static Marker child(SendWarningFragment map) {
        for (Marker m : map.markerList) if (m.getTag() != null) return m;
        return null;
    }
}
