/*
 * Thread whose run refreshes a message detail fragment by calling its updateView.
 */
package com.norvivan.androidapp.activity;

import androidx.fragment.app.Fragment;

import com.norvivan.androidapp.activity.messages.MessageDetailFragment;

class MainActivityClosure13 extends Thread {
    private final Fragment fragment;

    public MainActivityClosure13(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The stored fragment must be a MessageDetailFragment; any other Fragment subclass makes the
     * cast in run throw ClassCastException.
     */
    @Override
    public void run() {
        ((MessageDetailFragment) fragment).updateView();
    }
}
