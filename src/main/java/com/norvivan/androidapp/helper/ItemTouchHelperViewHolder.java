package com.norvivan.androidapp.helper;

/**
 * Interface to notify an item ViewHolder of relevant callbacks from
 * {@link SimpleItemTouchHelperCallback}.
 * <p/>
 */
public interface ItemTouchHelperViewHolder {
    /**
     * Called when an item is being moved or swiped. Implementations should
     * update the item view to indicate its active state.
     */
    public void onItemSelected();


    /**
     * Called when the {@link SimpleItemTouchHelperCallback} has completed the move or swipe, and the active item
     * state should be cleared.
     */
    public void onItemClear();
}
