/*
 * Header and content jump straight to each offset by translation, with no animation, unlike the
 * library, which scrolls them back smoothly; the header is one line of text rather than the
 * library's classic header with its turning arrow and progress wheel.
 */
package com.chanven.lib.cptr;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.chanven.lib.cptr.loadmore.OnLoadMoreListener;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for chanven pull-to-refresh's layout, around one content view (a list) given in XML.
 * A downward drag while the handler allows it (the content at its top) pulls the content down under
 * a header text; let go past the header's height, it starts {@link PtrHandler#onRefreshBegin}, as does
 * {@link #autoRefresh}. When load-more is on and a scroll brings the list to its end, it calls
 * {@link OnLoadMoreListener#loadMore} under a footer text. {@link #refreshComplete} and
 * {@link #loadMoreComplete} end them.
 */
public class PtrFrameLayout extends FrameLayout {
    private final int touchSlop;
    private final int barHeight;
    private final TextView header;
    private final TextView footer;
    private View content;
    private PtrHandler ptrHandler;
    private OnLoadMoreListener loadMoreListener;
    private boolean refreshing, pulling, loadMoreEnable, loadingMore, hasMore = true;
    private float downY;
    private int lastFirstVisible = -1, scrollState;
    private String lastUpdateKey;

    public PtrFrameLayout(Context context) {
        this(context, null);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        barHeight = (int) (40 * getResources().getDisplayMetrics().density);
        header = bar(context);
        footer = bar(context);
    }

    private static TextView bar(Context context) {
        TextView bar = new TextView(context);
        bar.setGravity(Gravity.CENTER);
        bar.setTextSize(13);
        bar.setTextColor(Color.DKGRAY);
        bar.setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
        bar.setVisibility(GONE);
        return bar;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        content = getChildAt(0);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, barHeight, Gravity.TOP));
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, barHeight, Gravity.BOTTOM));
    }

    /** The key under which the time of the last refresh is kept and shown. */
    public void setLastUpdateTimeRelateObject(Object object) {
        lastUpdateKey = object.getClass().getName();
    }

    public void setPtrHandler(PtrHandler handler) {
        ptrHandler = handler;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        if (content instanceof AbsListView) {
            ((AbsListView) content).setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int state) {
                    scrollState = state;
                    if (state == SCROLL_STATE_IDLE) {
                        checkEnd(view);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int first, int visible, int total) {
                    boolean moved = first != lastFirstVisible;
                    lastFirstVisible = first;
                    if (moved || scrollState != SCROLL_STATE_IDLE) {
                        checkEnd(view);
                    }
                }
            });
        }
    }

    public void setLoadMoreEnable(boolean enable) {
        loadMoreEnable = enable;
        if (!enable && !loadingMore) {
            footer.setVisibility(GONE);
        }
    }

    public void autoRefresh() {
        if (!refreshing) {
            startRefresh();
        }
    }

    public void refreshComplete() {
        if (refreshing && lastUpdateKey != null) {
            prefs().edit().putLong(lastUpdateKey, System.currentTimeMillis()).apply();
        }
        refreshing = false;
        settle(0);
    }

    public void loadMoreComplete(boolean hasMore) {
        loadingMore = false;
        this.hasMore = hasMore;
        footer.setText("没有更多了");
        footer.setVisibility(hasMore ? GONE : VISIBLE);
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("cptr_last_update", Context.MODE_PRIVATE);
    }

    private void startRefresh() {
        refreshing = true;
        hasMore = true;
        footer.setVisibility(GONE);
        long last = lastUpdateKey == null ? 0 : prefs().getLong(lastUpdateKey, 0);
        header.setText(last == 0 ? "正在刷新..."
                : "正在刷新... 上次更新 " + new SimpleDateFormat("MM-dd HH:mm").format(new Date(last)));
        settle(barHeight);
        if (ptrHandler != null) {
            ptrHandler.onRefreshBegin(this);
        }
    }

    /** Shows the header over the top {@code offset} pixels, the content moved down by as much. */
    private void settle(float offset) {
        header.setVisibility(offset > 0 ? VISIBLE : GONE);
        header.bringToFront();
        if (content != null) {
            content.setTranslationY(offset);
        }
    }

    /** Loads more when the list shows its last item and can scroll no further. */
    private void checkEnd(AbsListView list) {
        int total = list.getCount();
        boolean atEnd = total > 0 && list.getLastVisiblePosition() == total - 1 && !list.canScrollVertically(1);
        if (!atEnd) {
            if (!loadingMore) {
                footer.setVisibility(GONE);
            }
            return;
        }
        if (!loadMoreEnable || loadingMore || refreshing || loadMoreListener == null) {
            return;
        }
        footer.bringToFront();
        footer.setVisibility(VISIBLE);
        if (!hasMore) {
            footer.setText("没有更多了");
            return;
        }
        loadingMore = true;
        footer.setText("加载中...");
        loadMoreListener.loadMore();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        float dy = e.getY() - downY;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = e.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!pulling && !refreshing && ptrHandler != null && dy > touchSlop
                        && ptrHandler.checkCanDoRefresh(this, content, header)) {
                    pulling = true;
                    MotionEvent cancel = MotionEvent.obtain(e);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (pulling) {
                    float offset = Math.max(0, dy) / 2;
                    header.setText(offset >= barHeight ? "释放立即刷新" : "下拉刷新");
                    settle(offset);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    if (e.getActionMasked() == MotionEvent.ACTION_UP && dy / 2 >= barHeight) {
                        startRefresh();
                    } else {
                        settle(0);
                    }
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(e);
    }
}
