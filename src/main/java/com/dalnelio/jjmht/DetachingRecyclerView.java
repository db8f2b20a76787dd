package com.dalnelio.jjmht;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A {@link RecyclerView} subclass that detaches its adapter from itself when
 * it is removed from the window, so that the adapter does not keep a
 * reference to this {@link RecyclerView}.
 */
public class DetachingRecyclerView extends RecyclerView
{

    public DetachingRecyclerView(Context context)
    {
        super(context);
    }


    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }


    /**
     * Runs on every removal from the window, and nothing here sets the adapter back, so a caller
     * that re-adds this view must set its adapter again.
     */
    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Detach adapter so that it is cleaned up and can't leak this RecyclerView.
        swapAdapter(null, true);
    }

}
