package com.chanven.lib.cptr;

import android.view.View;

/** Stand-in for chanven pull-to-refresh's usual handler: a pull may start while the content is at its top. */
public abstract class PtrDefaultHandler implements PtrHandler {
    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        return content == null || !content.canScrollVertically(-1);
    }
}
