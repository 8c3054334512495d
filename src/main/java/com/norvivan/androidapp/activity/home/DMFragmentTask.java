/*
 * Runs the two steps of a pull-to-refresh for DMFragment. Kind 0 runs on a worker thread, calls
 * ServiceHandler.pull and posts a new task to the fragment's SwipeRefreshLayout, so the next step
 * runs on the UI thread. Any other kind redraws the list with updateView and stops the spinner.
 */
package com.norvivan.androidapp.activity.home;

import android.content.Intent;

import com.norvivan.androidapp.service.ServiceHandler;

public final class DMFragmentTask implements Runnable {

    private final int kind;
    private final DMFragment fragment;

    public DMFragmentTask(final DMFragment fragment, final int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    public void run() {
        switch (kind) {
            case 0:
                Intent i = new ServiceHandler(fragment.getContext()).pull();
                // The pull result only picks kind 1 or 2, and both kinds take the same steps.
                if (i == null) {
                    fragment.swipeRefreshLayout.post(new DMFragmentTask(fragment, 1));
                } else {
                    fragment.swipeRefreshLayout.post(new DMFragmentTask(fragment, 2));
                }
                break;
            case 1:
                fragment.updateView();
                fragment.swipeRefreshLayout.setRefreshing(false);
                break;
            default:
                fragment.updateView();
                fragment.swipeRefreshLayout.setRefreshing(false);
                break;
        }
    }
}
