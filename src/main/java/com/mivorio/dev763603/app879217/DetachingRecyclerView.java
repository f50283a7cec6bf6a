package com.mivorio.dev763603.app879217;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that releases its adapter (recycling the existing views)
 * when it is detached from its window.
 */
@SuppressWarnings("unused")
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true for removeAndRecycleExistingViews returns the current item views to the
        // recycled pool, so a detached list keeps no view or adapter alive.
        swapAdapter(null, true);
    }
}
