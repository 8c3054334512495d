/*
 * Runs a swipe refresh in two steps. Mode 0, on a background thread, pulls new data and posts a
 * second RefreshRunnable to the fragment's SwipeRefreshLayout. View.post runs that second step on
 * the main thread, where it rebuilds the list and stops the spinner.
 */
package com.norvivan.androidapp.activity.messages;

import com.norvivan.androidapp.service.ServiceHandler;

public final class RefreshRunnable implements Runnable {
    private final AlarmFragment fragment;
    private final int mode;

    public RefreshRunnable(AlarmFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // A null pull result picks mode 1, anything else mode 2; both modes then run the
                // same steps.
                if (new ServiceHandler(fragment.getContext()).pull() == null) {
                    fragment.swipeRefreshLayout.post(new RefreshRunnable(fragment, 1));
                } else
                    fragment.swipeRefreshLayout.post(new RefreshRunnable(fragment, 2));
                break;
            case 1:
                fragment.updateView();
                fragment.swipeRefreshLayout.setRefreshing(false);
                break;
            default:
                fragment.updateView();
                fragment.swipeRefreshLayout.setRefreshing(false);
        }
    }
}
