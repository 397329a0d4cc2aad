/*
 * Holds a RecyclerView that drops its adapter each time it is detached from a window, so no
 * adapter or item views stay attached to it while it is off screen.
 */
package com.mivorio.dev872461.app1007508;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Passing true removes and recycles the current item views instead of keeping them for a
        // later adapter.
        swapAdapter(null, true);
    }
}
