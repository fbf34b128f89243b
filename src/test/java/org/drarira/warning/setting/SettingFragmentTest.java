/*
 * Drives the me tab fragment inside a bare host activity against the test server. It checks the
 * logged-in user's name and saved details, that each entry opens the right screen with the entry's
 * title, that the login survives a network failure, that a late answer after leaving is dropped,
 * and logging out. showTab builds a new host each time and replaces the host field, so the helpers
 * act on the latest one. showTitled opens an entry, checks the started screen and builds it to
 * compare its toolbar title with the entry's text.
 */
package org.drarira.warning.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.TextView;

import com.squareup.okhttp.OkHttpClient;

import org.drarira.Utils.DRARIRAConfig;
import org.drarira.Utils.OkHttpClientManager;
import org.drarira.warning.AlertManger.MyAlertListActivity;
import org.drarira.warning.ChildrenArchive.ChildrenArchivesListActivity;
import org.drarira.warning.R;
import org.drarira.warning.ServerTest;
import org.drarira.warning.person.MyFollowActivity;
import org.drarira.warning.person.SettingPerinfoActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest extends ServerTest {

    private AppCompatActivity host;

    private TextView name() {
        return (TextView) host.findViewById(R.id.icon_name);
    }

    /** The "me" tab in a plain activity, as the main screen shows it. */
    private void showTab() {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SettingFragment()).commitNow();
    }

    /** Clicks the entry and returns what it started. */
    private Intent open(int id) {
        host.findViewById(id).performClick();
        return shadowOf(host).getNextStartedActivity();
    }

    /**
     * Clicks the entry and shows the screen it started, which must be the given one; its title bar carries the
     * entry's name.
     */
    private Activity showTitled(int id, Class<? extends Activity> screen) {
        Intent started = open(id);
        // An intent that names only an action has no component; then the class check is skipped
        // and the screen is built from the given class.
        if (started.getComponent() != null) assertEquals(screen.getName(), started.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(screen, started).setup().get();
        assertEquals(((TextView) host.findViewById(id)).getText().toString(),
                ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString());
        return page;
    }

    @Test
    public void theTabShowsTheUserAndOpensItsEntries() throws Exception {
        loggedIn("13800000021");
        showTab();
        // The name shown is the one the server gives for this phone, ending in its last four
        // digits, and the config is filled from the same reply.
        await(() -> "用户0021".equals(name().getText().toString()));
        assertEquals("13800000021", DRARIRAConfig.getInstance(host).getPhoneNumber());
        assertTrue(DRARIRAConfig.getInstance(host).getHeadUrl().endsWith("/static/img/avatar.png"));

        showTitled(R.id.perinfobtn, SettingPerinfoActivity.class);
        // The archives entry starts its screen by action, with a ChArchives extra of 1.
        Intent archives = showTitled(R.id.childarchbtn, ChildrenArchivesListActivity.class).getIntent();
        assertEquals("org.drarira.warning.archive.list", archives.getAction());
        assertEquals("1", archives.getStringExtra("ChArchives"));
        showTitled(R.id.myalertbtn, MyAlertListActivity.class);
        // The follow entry is only checked for its target screen, which is not built here.
        assertEquals(MyFollowActivity.class.getName(), open(R.id.myfollow).getComponent().getClassName());
        showTitled(R.id.layerbtn, LawStatmentActivity.class);
        showTitled(R.id.normalquebtn, SettingNormalQueActivity.class);
        showTitled(R.id.aboutusbtn, SettingAboutUsActivity.class);
        Activity page = showTitled(R.id.contact_us, ContactActivity.class);
        // The contact page address is built from the test server's port.
        assertEquals("http://127.0.0.1:" + server.port() + "/static/contact.html",
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /** Idles the main looper until the answers to the app's requests have all reached it. */
    private static void answered() throws Exception {
        // The app's shared client is read from a static field, so its dispatcher can tell whether
        // calls are still in flight.
        OkHttpClient client = ReflectionHelpers.getStaticField(OkHttpClientManager.class, "mOkHttpClient");
        await(() -> client.getDispatcher().getRunningCallCount() == 0);
        // Answers are delivered through the main looper, so it is idled once the calls have ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noNetworkKeepsTheLoginAndAnAnswerAfterLeavingIsDropped() throws Exception {
        loggedIn("13800000023");
        // Port 1 on the local host refuses connections, so every request fails.
        System.setProperty("drarira.server", "http://127.0.0.1:1");
        showTab();
        answered();
        DRARIRAConfig config = DRARIRAConfig.getInstance(host);
        // A failed request must leave the user logged in.
        assertTrue(config.getIsLogin());

        System.setProperty("drarira.server", "http://127.0.0.1:" + server.port());
        config.saveToken("gone"); // the server answers 40000
        showTab();
        FragmentManager fm = host.getSupportFragmentManager();
        fm.beginTransaction().remove(fm.findFragmentById(android.R.id.content)).commitNow(); // the user leaves first
        // The answer now arrives after the fragment has gone, and handling it must not throw.
        answered();
    }

    @Test
    public void logOutShowsLoginAgain() throws Exception {
        String token = loggedIn("13800000022");
        showTab();
        await(() -> "用户0022".equals(name().getText().toString()));
        host.findViewById(R.id.exitbtn).performClick();
        // The tab updates at once on logout, without waiting for the server.
        assertEquals("登录/注册", name().getText().toString());
        assertFalse(DRARIRAConfig.getInstance(host).getIsLogin());
        // the server has ended the session
        await(() -> "40000".equals(post("Userinfo/userMessage", "token", token).get("code").getAsString()));
        // With no login, the personal-info entry starts the login action instead.
        assertEquals("org.drarira.warning.login", open(R.id.perinfobtn).getAction());
    }
}
