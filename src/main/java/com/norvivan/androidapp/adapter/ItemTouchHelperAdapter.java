/*
 * Declares move and dismiss callbacks, by adapter position, for item touch gestures.
 */
package com.norvivan.androidapp.adapter;

public interface ItemTouchHelperAdapter {

    void onItemMove(int fromPosition, int toPosition);
    void onItemDismiss(int position);
}
