/*
 * Runnable posted to an answer row's text field that moves focus there and opens the soft keyboard
 * for it.
 */
package com.norvivan.androidapp.adapter;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class RecyclerAnswerAdapter$$ExternalSyntheticLambda1 implements Runnable {
    public final /* synthetic */ RecyclerAnswerAdapter.ItemViewHolder f$0;

    @Override
    // java.lang.Runnable
    public final void run() {
        RecyclerAnswerAdapter.ItemViewHolder itemViewHolder = this.f$0;
        View view = itemViewHolder.editText;
        // The keyboard is requested only when focus was granted; input_method is the system
        // service name for InputMethodManager.
        if (view.requestFocus()) {
            view.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService("input_method");
            inputMethodManager.showSoftInput(itemViewHolder.editText, 0);
        }
    }

    public /* synthetic */ RecyclerAnswerAdapter$$ExternalSyntheticLambda1(RecyclerAnswerAdapter.ItemViewHolder itemViewHolder) {
        this.f$0 = itemViewHolder;
    }
}
