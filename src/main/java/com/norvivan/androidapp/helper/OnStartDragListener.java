package com.norvivan.androidapp.helper;

/**
 * Listener for manual initiation of a drag.
 */
public interface OnStartDragListener {
}
