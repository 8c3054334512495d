/*
 * Touch listener for an answer row's drag handle. On a down event (masked action 0, ACTION_DOWN)
 * it starts a drag of that row through the fragment's ItemTouchHelper and focuses the row's text
 * field.
 */
package com.norvivan.androidapp.adapter;

import android.view.MotionEvent;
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
            mItemTouchHelper.startDrag(holder);
            holder.editText.requestFocus();
        }
        // Returning false leaves the event unconsumed, so the handle's other touch handling still
        // runs.
        return false;
    }

    public /* synthetic */ RecyclerAnswerAdapter$$ExternalSyntheticLambda0(RecyclerAnswerAdapter recyclerAnswerAdapter, RecyclerAnswerAdapter.ItemViewHolder itemViewHolder) {
        this.f$0 = recyclerAnswerAdapter;
        this.f$1 = itemViewHolder;
    }
}
