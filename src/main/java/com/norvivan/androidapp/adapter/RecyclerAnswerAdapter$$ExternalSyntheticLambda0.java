package com.norvivan.androidapp.adapter;

import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;

public final class RecyclerAnswerAdapter$$ExternalSyntheticLambda0 implements View.OnTouchListener {
    public final /* synthetic */ RecyclerAnswerAdapter f$0;
    public final /* synthetic */ RecyclerAnswerAdapter.ItemViewHolder f$1;

    @Override
    // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getActionMasked() == 0) {
            ItemTouchHelper mItemTouchHelper = f$0.onStartDragListener.mItemTouchHelper;
            RecyclerAnswerAdapter.ItemViewHolder holder = this.f$1;
            if ((ItemTouchHelper.Callback.convertToAbsoluteDirection(mItemTouchHelper.mCallback.getMovementFlags(mItemTouchHelper.mRecyclerView), mItemTouchHelper.mRecyclerView.getLayoutDirection()) & 16711680) == 0) {
                Log.e("ItemTouchHelper", "Start drag has been called but dragging is not enabled");
            } else if (holder.itemView.getParent() != mItemTouchHelper.mRecyclerView) {
                Log.e("ItemTouchHelper", "Start drag has been called with a view holder which is not a child of the RecyclerView which is controlled by this ItemTouchHelper.");
            } else {
                VelocityTracker velocityTracker = mItemTouchHelper.mVelocityTracker;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                }
                mItemTouchHelper.mVelocityTracker = VelocityTracker.obtain();
                mItemTouchHelper.mDy = 0.0f;
                mItemTouchHelper.mDx = 0.0f;
                mItemTouchHelper.select(holder, 2);
            }
            holder.editText.requestFocus();
        }
        return false;
    }

    public /* synthetic */ RecyclerAnswerAdapter$$ExternalSyntheticLambda0(RecyclerAnswerAdapter recyclerAnswerAdapter, RecyclerAnswerAdapter.ItemViewHolder itemViewHolder) {
        this.f$0 = recyclerAnswerAdapter;
        this.f$1 = itemViewHolder;
    }
}
