package com.norvivan.androidapp.activity.messages;

import com.norvivan.androidapp.service.ServiceHandler;

public final class EventFragment$$ExternalSyntheticLambda6 implements Runnable {
    public final int kind;
    public final EventFragment fragment;

    public EventFragment$$ExternalSyntheticLambda6(EventFragment eventFragment, int i) {
        this.kind = i;
        this.fragment = eventFragment;
    }

    @Override
    public final void run() {
        int i = this.kind;
        EventFragment eventFragment = this.fragment;
        switch (i) {
            case 0:
                ServiceHandler serviceHandler = new ServiceHandler(eventFragment.getContext());
                if (serviceHandler.pull() == null) {
                    eventFragment.swipeRefreshLayout.post(new EventFragment$$ExternalSyntheticLambda6(eventFragment, 1));
                    return;
                } else {
                    eventFragment.swipeRefreshLayout.post(new EventFragment$$ExternalSyntheticLambda6(eventFragment, 2));
                    return;
                }
            case 1:
                eventFragment.updateView();
                eventFragment.swipeRefreshLayout.setRefreshing(false);
                return;
            default:
                eventFragment.updateView();
                eventFragment.swipeRefreshLayout.setRefreshing(false);
                return;
        }
    }
}
