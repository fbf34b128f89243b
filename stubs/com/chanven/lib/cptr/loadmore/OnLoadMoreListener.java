package com.chanven.lib.cptr.loadmore;

/** Stand-in for chanven pull-to-refresh's load-more listener: called when the list's end is reached. */
public interface OnLoadMoreListener {
    void loadMore();
}
