package org.drarira.warning.misschildren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.drarira.Bean.Alert;
import org.drarira.Bean.Area;
import org.drarira.Utils.DRARIRAConfig;
import org.drarira.warning.AlertManger.AlertDetailInfoActivity;
import org.drarira.warning.AlertServerTest;
import org.drarira.warning.DrariraApplication;
import org.drarira.warning.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Map;

import server.DrariraServer;

@RunWith(RobolectricTestRunner.class)
public class MissChildrenFragmentTest extends AlertServerTest {
    /** The user stands at People's Square, Shanghai. */
    private static final double LAT = 31.2304, LON = 121.4737;
    private String token;
    private ActivityController<AppCompatActivity> app;
    private AppCompatActivity host;

    /**
     * Eleven open alerts: S1..S9 in Shanghai, S1 1.1 km away and each next one 1.1 km further, S9 lost
     * most recently; one in Hangzhou (about 165 km, 12 hours ago) and one in Guangzhou (about 1200 km,
     * 30 hours ago). None in Beijing.
     */
    @Before
    public void alerts() throws Exception {
        token = loggedIn("13800000001");
        DRARIRAConfig config = DRARIRAConfig.getInstance(DrariraApplication.context);
        config.setLatitude((float) LAT);
        config.setLongitude((float) LON);
        System.setProperty("drarira.location", LAT + "," + LON + ",上海市,上海市,黄浦区");
        for (int i = 1; i <= 9; i++) {
            publish("S" + i, "310101", "上海市黄浦区人民广场", LAT + 0.01 * i, LON, 10 - i);
        }
        publish("杭州孩子", "330106", "浙江省杭州市西湖", 30.2741, 120.1551, 12);
        publish("广州孩子", "440106", "广东省广州市天河", 23.1291, 113.2644, 30);
    }

    @After
    public void noLocation() {
        System.clearProperty("drarira.location");
    }

    /** An alert lost hoursAgo at (lat, lon), a girl when hoursAgo is even. */
    private void publish(String name, String place, String where, double lat, double lon, int hoursAgo)
            throws Exception {
        String lost = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis()
                - hoursAgo * 3600000L));
        publish(token, name, "sex", hoursAgo % 2 == 0 ? "2" : "1", "place", place,
                "losetime", lost, "loseress", where, "loselat", "" + lat, "loselon", "" + lon);
    }

    /** The missing-children tab as the user opens it, on the list of the given sub-tab. */
    private ListView open(int tab, int listId) throws Exception {
        app = Robolectric.buildActivity(AppCompatActivity.class).setup();
        host = app.get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, MissChildrenFragment.newInstance()).commitNow();
        if (tab != R.id.miss_city) {
            host.findViewById(tab).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return host.findViewById(listId);
    }

    private static String names(ListView list) {
        StringBuilder s = new StringBuilder();
        // the adapter's own rows: the list's count lags behind while a reload empties the adapter
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Alert) s.append(((Alert) item).getName()).append(' ');
        }
        return s.toString().trim();
    }

    /**
     * Scrolls to the end, which loads the next page: the list then ends with the alert named last (the
     * n-th), which a tap opens; at the end again the server has no more.
     */
    private void lastPage(ListView list, int n, String last) throws Exception {
        list.setSelection(list.getCount() - 1);
        await(() -> list.getCount() == n);
        assertEquals(last, ((Alert) list.getItemAtPosition(n - 1)).getName());
        list.setSelection(n - 1);
        await(() -> "没有更多走失儿童信息了".equals(ShadowToast.getTextOfLatestToast()));
        tapOpensDetail(list, n - 1);
    }

    /** Pulled from the top to refresh and scrolled before the answer: the rows shown stay until the new ones (then rows) come. */
    private void refreshWhileScrolling(int frame, ListView list, int rows) throws Exception {
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        drag(host.findViewById(frame), 50, 350);
        drag(list, 400, 0);
        await(() -> list.getTranslationY() == 0 && list.getAdapter().getCount() == rows);
    }

    /** The next page asked without a network says there is no more; asked again, it comes (see lastPage). */
    private void failedPage(ListView list) throws Exception {
        offline(() -> list.setSelection(list.getCount() - 1),
                () -> "没有更多走失儿童信息了".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on row i opens the alert detail with its wid. */
    private void tapOpensDetail(ListView list, int i) {
        list.performItemClick(null, i, i);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(AlertDetailInfoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(((Alert) list.getItemAtPosition(i)).getWid(), started.getStringExtra("wid"));
    }

    /** Picks a province in the drop-down of areas from the server. */
    private void choose(String province) throws Exception {
        host.findViewById(R.id.city).performClick();
        ListView areas = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.province_list);
        assertEquals("全国", ((TextView) areas.getAdapter().getView(0, null, areas)).getText().toString());
        for (int i = 0; i < areas.getCount(); i++) {
            if (province.equals(((Area) areas.getItemAtPosition(i)).getName())) {
                areas.performItemClick(null, i, i);
            }
        }
    }

    @Test
    public void byPlace() throws Exception {
        ListView list = open(R.id.miss_city, R.id.miss_address_list);
        await(() -> list.getCount() == 10);
        refreshWhileScrolling(R.id.miss_address_frame, list, 10);
        failedPage(list);
        lastPage(list, 11, "广州孩子");

        choose("浙江省");
        await(() -> names(list).equals("杭州孩子"));
        assertEquals("浙江", ((TextView) host.findViewById(R.id.miss_city)).getText().toString());
        tapOpensDetail(list, 0);
    }

    @Test
    public void aProvinceWithNoneSaysSoAndEndsTheRefresh() throws Exception {
        ListView list = open(R.id.miss_city, R.id.miss_address_list);
        await(() -> list.getCount() == 10);
        choose("北京市");
        await(() -> host.findViewById(R.id.address_nodata).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, host.findViewById(R.id.miss_address_frame).getVisibility());
        assertEquals(0f, list.getTranslationY(), 0f);
    }

    @Test
    public void byTimeNewestFirst() throws Exception {
        ListView list = open(R.id.time, R.id.miss_name_list);
        await(() -> list.getCount() == 10);
        assertEquals("S9 S8 S7 S6 S5 S4 S3 S2 S1 杭州孩子", names(list));
        refreshWhileScrolling(R.id.miss_time_frame, list, 10);
        failedPage(list);
        lastPage(list, 11, "广州孩子");

        noOpenAlerts(); // the refresh gets 20000
        refreshWhileScrolling(R.id.miss_time_frame, list, 0);
    }

    @Test
    public void byDistanceInRingsOf100Km() throws Exception {
        ListView list = open(R.id.distance, R.id.miss_distance_list);
        await(() -> list.getCount() == 9);
        assertEquals("S1 S2 S3 S4 S5 S6 S7 S8 S9", names(list));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("1.1km", ((TextView) row.findViewById(R.id.distance)).getText().toString());
        assertEquals("上海市黄浦区人民广场走失", ((TextView) row.findViewById(R.id.ceshi_distance)).getText().toString());
        assertEquals("9小时前", ((TextView) row.findViewById(R.id.ceshi_time)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.ceshi_age)).getText().toString().endsWith("岁"));
        assertTrue(row.findViewById(R.id.sex_icon).isSelected());
        failedPage(list);
        lastPage(list, 10, "杭州孩子");
    }

    /** The server has no open alert left. */
    private void noOpenAlerts() throws Exception {
        Field warns = DrariraServer.class.getDeclaredField("warns");
        warns.setAccessible(true);
        ((Map<?, ?>) warns.get(server)).clear();
    }

    /**
     * The app closed while each sub-tab loads, with alerts and then with none left, then opened again: the late
     * answers are dropped, the new tab says there are none.
     */
    @Test
    public void closedWhileLoadingThenOpenedAgain() throws Exception {
        for (int i = 0; i < 6; i++) {
            if (i == 3) noOpenAlerts();
            open(new int[]{R.id.miss_city, R.id.time, R.id.distance}[i % 3], R.id.miss_address_list);
            app.pause().stop().destroy();
        }
        open(R.id.miss_city, R.id.miss_address_list);
        await(() -> host.findViewById(R.id.address_nodata).getVisibility() == View.VISIBLE);
    }

    @Test
    public void byDistanceEndsTheRefreshWithoutAPositionAndLoadsOnTheNextFix() throws Exception {
        System.clearProperty("drarira.location");
        ListView list = open(R.id.distance, R.id.miss_distance_list);
        assertEquals(0f, list.getTranslationY(), 0f);

        System.setProperty("drarira.location", LAT + "," + LON);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> list.getCount() == 9);
    }
}
