/*
 * Sorted-list callback that reports any two items as the same item with the same contents, so
 * SortedList change detection never sees a difference between entries.
 */
package com.norvivan.androidapp.adapter;

import androidx.recyclerview.widget.SortedList;

final class NameAdapter$1 extends SortedList.Callback {
    @Override
    public final boolean areContentsTheSame(Object oldItem, Object newItem) {
        // Because this returns true, an item updated in place never leads SortedList to call
        // onChanged.
        return true;
    }

    @Override
    public final boolean areItemsTheSame(Object item1, Object item2) {
        return true;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        throw null;
    }

    @Override // androidx.recyclerview.widget.SortedList.Callback
    public final void onChanged(int i, int i2) {
        throw null;
    }

    @Override // androidx.recyclerview.widget.SortedList.Callback
    public final void onInserted(int i, int i2) {
        throw null;
    }

    @Override // androidx.recyclerview.widget.SortedList.Callback
    public final void onMoved(int i, int i2) {
    }

    @Override // androidx.recyclerview.widget.SortedList.Callback
    public final void onRemoved(int i, int i2) {
        throw null;
    }
}
