package com.chanven.lib.cptr;

import android.content.Context;
import android.util.AttributeSet;

/** Stand-in for chanven pull-to-refresh's layout with the classic text header; see {@link PtrFrameLayout}. */
public class PtrClassicFrameLayout extends PtrFrameLayout {
    public PtrClassicFrameLayout(Context context) {
        super(context);
    }

    public PtrClassicFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
