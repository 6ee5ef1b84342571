/*
 * RecyclerView that drops its adapter each time it leaves the window, so a detached view keeps no
 * adapter reference.
 */
package com.bravenix.pop.rezare;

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
        // Super runs first; swapAdapter with true recycles the current item views, and a
        // reattached view stays empty until an adapter is set again.
        super.onDetachedFromWindow();
        // release the adapter once the view is detached
        swapAdapter(null, true);
    }

}
