/*
 * A RecyclerView that lets go of its adapter whenever it is detached from its window, after the
 * base class has done its own detach work.
 */
package com.mivorio.dev455392.app963495;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// drops the adapter when detached from the window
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

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Passing true tells RecyclerView to remove and recycle the item views already laid out
        // instead of keeping them.
        swapAdapter(null, true);
    }
}
