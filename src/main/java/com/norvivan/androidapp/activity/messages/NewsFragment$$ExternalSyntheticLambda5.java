package com.norvivan.androidapp.activity.messages;

import com.norvivan.androidapp.service.ServiceHandler;

public final /* synthetic */ class NewsFragment$$ExternalSyntheticLambda5 implements Runnable {

    public final /* synthetic */ int $r8$classId;

    public final /* synthetic */ NewsFragment f$0;

    public /* synthetic */ NewsFragment$$ExternalSyntheticLambda5(NewsFragment newsFragment, int classId) {
        this.$r8$classId = classId;
        this.f$0 = newsFragment;
    }

    @Override
    public final void run() {
        int i = this.$r8$classId;
        // Ids 1 and 2 both reach this branch, so a null and a non-null pull end the same way.
        if (i != 0) {
            NewsFragment newsFragment = this.f$0;
            newsFragment.updateView();
            newsFragment.swipeRefreshLayout.setRefreshing(false);
        } else if (new ServiceHandler(this.f$0.getContext()).pull() == null) {
            this.f$0.swipeRefreshLayout.post(new NewsFragment$$ExternalSyntheticLambda5(this.f$0, 1));
        } else {
            this.f$0.swipeRefreshLayout.post(new NewsFragment$$ExternalSyntheticLambda5(this.f$0, 2));
        }
    }
}
