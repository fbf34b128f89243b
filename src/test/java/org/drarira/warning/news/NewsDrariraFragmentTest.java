/*
 * Drives the news tab fragment inside a bare AppCompatActivity against the test server from
 * ServerTest. It checks paging and refresh, a late answer that arrives after the host is
 * destroyed, and the detail screen a tapped item opens. openTab builds the host and adds the
 * fragment, firstCard waits for the adapter's first row, and open taps a view on that card and
 * builds the started NewDetialActivity from the recorded intent. The tests share the tab, host and
 * list fields, so openTab must run before any helper reads them. One test empties the server's
 * news through reflection so that a refresh finds nothing.
 */
package org.drarira.warning.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.drarira.Bean.News;
import org.drarira.warning.R;
import org.drarira.warning.ServerTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import server.DrariraServer;

@RunWith(RobolectricTestRunner.class)
public class NewsDrariraFragmentTest extends ServerTest {
    /**
     * Kept so that a test can drive this host through pause, stop and destroy while its first
     * request is still pending.
     */
    private ActivityController<AppCompatActivity> tab;
    private AppCompatActivity host;
    private ListView list;

    /** The news tab as the user opens it: the first page is asked. */
    private void openTab() {
        tab = Robolectric.buildActivity(AppCompatActivity.class).setup();
        host = tab.get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, NewsDrariraFragment.newInstance()).commitNow();
        // The list is looked up right after commitNow, before any page has arrived, so its adapter
        // may still be null; firstCard checks for that.
        list = host.findViewById(R.id.m_listView);
        // Runs the main-looper tasks due within the next 100 ms, so work the fragment posted while
        // starting gets done before the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The news tab opened: the first page shows as one card. */
    private View firstCard() throws Exception {
        openTab();
        // Both checks are needed: the adapter may not be set yet, and reading the count through a
        // null adapter would fail.
        await(() -> list.getAdapter() != null && list.getCount() > 0);
        // The card is built fresh from the adapter rather than taken from the laid-out children,
        // so it can be read even before the list lays out a row.
        return list.getAdapter().getView(0, null, list);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void pagesOfFiveUntilTheServerHasNoMore() throws Exception {
        View card = firstCard();
        assertEquals("暑期儿童防走失提示", text(card, R.id.news_title));
        assertEquals("邀请家人共同监护", text(card, R.id.news_title3));
        assertEquals(View.VISIBLE, card.findViewById(R.id.item_4).getVisibility());

        // the next page asked without a network says there is none; asked again, it comes
        offline(() -> drag(list, 400, 0), () -> "没有更多新闻了".equals(ShadowToast.getTextOfLatestToast()));
        // The later wait looks for the same text, so the toast left over from the offline attempt
        // must not be able to satisfy it.
        ShadowToast.reset();
        // Swiping up from y 400 to y 0 asks for the next page again, this time with the network
        // back.
        drag(list, 400, 0);
        // Each page shows as one card, so a count of 2 means the second page has arrived.
        await(() -> list.getCount() == 2);
        card = list.getAdapter().getView(1, null, list);
        assertEquals("志愿者线索提交须知", text(card, R.id.news_title));
        // The second page is shorter: its card shows item_2 but hides item_3, so slots past the
        // page's last item are gone.
        assertEquals(View.VISIBLE, card.findViewById(R.id.item_2).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.item_3).getVisibility());

        // A third swipe asks for another page; the server has none, so the toast shows and the
        // count stays at two cards.
        drag(list, 400, 0);
        await(() -> "没有更多新闻了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, list.getCount());

        // The list must be back at the top for the drag on the frame to count as a pull to
        // refresh.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Pulling the frame down from y 50 to y 350 starts the refresh, and the list is shifted
        // down while it runs.
        drag(host.findViewById(R.id.new_frame), 50, 350);
        assertTrue(list.getTranslationY() > 0);
        // The refresh replaces both pages with the first page alone and slides the list back into
        // place.
        await(() -> list.getCount() == 1 && list.getTranslationY() == 0);

        // with no news at all the refresh itself gets 20000: the list says so and the refresh ends
        Field news = DrariraServer.class.getDeclaredField("news");
        news.setAccessible(true);
        ((List<?>) news.get(server)).clear();
        // Resetting first means only a toast raised by this refresh can meet the wait below.
        ShadowToast.reset();
        drag(host.findViewById(R.id.new_frame), 50, 350);
        await(() -> "没有更多新闻了".equals(ShadowToast.getTextOfLatestToast()) && list.getTranslationY() == 0);
    }

    /** The app closed while the news load, then opened again: the late answer is dropped, the new tab shows its card. */
    @Test
    public void closedWhileLoadingThenOpenedAgain() throws Exception {
        openTab();
        // Destroying the host right after the first request was sent leaves its answer to arrive
        // with no fragment to show it in.
        tab.pause().stop().destroy();
        // firstCard builds a new host and waits for that host's own first card.
        firstCard();
    }

    /** Taps a news item on the first card and opens the screen the tap starts. */
    private NewDetialActivity open(int viewId) throws Exception {
        firstCard();
        // getChildAt reads the row the list actually shows, because the click must reach the real
        // view and not a copy made by getView.
        list.getChildAt(0).findViewById(viewId).performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(NewDetialActivity.class.getName(), started.getComponent().getClassName());
        // The detail screen is built from the exact intent the tap started, so it sees the extras
        // the fragment put there.
        return Robolectric.buildActivity(NewDetialActivity.class, started).setup().get();
    }

    @Test
    public void nativeNewsShowsTextAndPicture() throws Exception {
        NewDetialActivity detail = open(R.id.news_pic);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.newdetial_content).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.newweb).getVisibility());
        assertEquals("暑期儿童防走失提示", ((TextView) detail.findViewById(R.id.new_title)).getText().toString());
        assertEquals("2026-12-15 09:30", ((TextView) detail.findViewById(R.id.new_time)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.new_content)).getText().toString().startsWith("暑期出行人多"));
    }

    @Test
    public void linkedNewsOpensItsPageInTheWebView() throws Exception {
        NewDetialActivity detail = open(R.id.item_1);
        // The tapped item travels as a News parcel under the extra newdata.
        News news = detail.getIntent().getParcelableExtra("newdata");
        assertEquals("走失儿童信息发布流程说明", news.getTitle());
        WebView web = detail.findViewById(R.id.newweb);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.newdetial_content).getVisibility());
        // The expected page address is built from the test server's port, so it must match what
        // the server handed out for this item.
        assertEquals("http://127.0.0.1:" + server.port() + "/static/news/2.html", shadowOf(web).getLastLoadedUrl());
    }
}
