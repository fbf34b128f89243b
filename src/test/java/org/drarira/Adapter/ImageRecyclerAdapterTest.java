/*
 * Checks how ImageRecyclerAdapter maps adapter positions to its list of paths while a header view
 * is added, removed and added again. A RecyclerView inside a real Activity is laid out by hand so
 * its view holders exist. Clicks record the position the adapter reports, and long clicks call
 * removeData with that position, so the same listener tests both the position mapping and removal
 * from the caller's list.
 */
package org.drarira.Adapter;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.drarira.warning.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ImageRecyclerAdapterTest {

    /**
     * Positions passed to onItemClick, in click order, compared as a whole after each step.
     */
    private final ArrayList<Integer> clicked = new ArrayList<>();

    @Test
    public void headerCountsOnceAndPositionsIndexThePathList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ArrayList<String> paths = new ArrayList<>(Arrays.asList("/sdcard/a.jpg", "http://host/b.jpg"));
        final ImageRecyclerAdapter adapter = new ImageRecyclerAdapter(activity, R.layout.pic_item, paths);
        View header = LayoutInflater.from(activity).inflate(R.layout.head, null);
        adapter.addHeaderView(header);
        adapter.setmOnItemClickListener(new ImageRecyclerAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                clicked.add(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                adapter.removeData(position);
            }
        });
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        layout(recycler);

        // Two paths plus the header give 3 items; clicking adapter position 2 reports 1, the
        // second path, so the listener receives path indices rather than adapter positions.
        assertEquals(3, adapter.getItemCount());
        assertSame(header, ((ViewGroup) recycler.findViewHolderForAdapterPosition(0).itemView).getChildAt(0));
        recycler.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(Arrays.asList(1), clicked);

        // Long-clicking adapter position 1 removes path index 0 from the very list passed to the
        // constructor, leaving one path and 2 items.
        recycler.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        assertEquals(Arrays.asList("http://host/b.jpg"), paths);
        assertEquals(2, adapter.getItemCount());

        // With no header the count equals the number of paths, and adapter position 0 reports 0.
        adapter.removeHeader();
        assertEquals(paths.size(), adapter.getItemCount());
        layout(recycler);
        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(Arrays.asList(1, 0), clicked);

        // The same header view can be added again, and after layout it is once more inside the
        // first item's view.
        adapter.addHeaderView(header);
        layout(recycler);
        assertSame(header, ((ViewGroup) recycler.findViewHolderForAdapterPosition(0).itemView).getChildAt(0));
    }

    /**
     * Lays out at a fixed 480 by 800 so that holders get bound; findViewHolderForAdapterPosition
     * only finds bound items, so each structural change is followed by another layout.
     */
    private static void layout(RecyclerView recycler) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
    }
}
