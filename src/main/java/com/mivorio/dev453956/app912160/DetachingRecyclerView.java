package com.mivorio.dev453956.app912160;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// A RecyclerView that lets go of its adapter once it is detached from its window.
public class DetachingRecyclerView extends RecyclerView {

    /**
     * Constructor to use when creating the view from code.
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    /**
     * Constructor used when inflating the view from XML.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor used when inflating the view from XML with a default style.
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style attribute.
     */
    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Dropping the adapter on detach means the view no longer holds it while off screen. A view
     * that is attached again stays empty until an adapter is set again.
     */
    @Override
    protected void onDetachedFromWindow() {
        // The superclass finishes its own detach first. Passing true below then removes and
        // recycles the existing item views.
        super.onDetachedFromWindow();
        // Release the reference to the adapter.
        swapAdapter(null, true);
    }
}
