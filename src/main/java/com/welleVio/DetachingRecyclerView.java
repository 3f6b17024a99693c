/*
 * RecyclerView that, after being removed from its window, swaps its adapter for null and removes
 * its views, so an adapter that outlives the view no longer refers to it; the three constructors
 * only pass through to RecyclerView.
 */
package com.welleVio;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // drop the adapter so it no longer holds on to this view
        swapAdapter(null, true);
    }

}
