/*
 * Runs the swipe refresh away from the UI thread: kind 0 pulls data through ServiceHandler, then
 * posts updateView and the end of the spinner to the main thread.
 */
package com.norvivan.androidapp.activity.messages;

import android.content.Intent;

import com.norvivan.androidapp.service.ServiceHandler;

class RefreshTask implements Runnable {
    final int kind;
    final MessagechannelFragment fragment;

    RefreshTask(MessagechannelFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    public void run() {
        switch(this.kind) {
            case 0: {
                Intent intent = (new ServiceHandler(fragment.getContext())).pull();

                // Both outcomes of pull end in the same UI update; post hands it to the main
                // thread, since views must not be touched from this worker thread.
                if(intent == null) {
                    fragment.swipeRefreshLayout.post(() -> {
                        fragment.updateView();
                        fragment.swipeRefreshLayout.setRefreshing(false);
                    });
                }
                else {
                    fragment.swipeRefreshLayout.post(() -> {
                        fragment.updateView();
                        fragment.swipeRefreshLayout.setRefreshing(false);
                    });
                }
            }
            break;
            // Any other kind skips the pull and updates on whichever thread runs the task.
            default: {
                fragment.updateView();
                fragment.swipeRefreshLayout.setRefreshing(false);
            }
        }

    }
}
