package com.norvivan.androidapp.activity.messages;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public final /* synthetic */ class NewsFragment$$ExternalSyntheticLambda3 implements View.OnClickListener {

    public final /* synthetic */ int $r8$classId;

    public final /* synthetic */ NewsFragment f$0;

    public /* synthetic */ NewsFragment$$ExternalSyntheticLambda3(NewsFragment newsFragment, int classId) {
        this.$r8$classId = classId;
        this.f$0 = newsFragment;
    }

    @Override
    public final void onClick(View view) {
        int i = this.$r8$classId;
        // Any non-zero id takes the createForSuper path.
        if (i != 0) {
            NewsFragment newsFragment = this.f$0;
            newsFragment.createForSuper("https://app.messaging.example/meldungen/mitteilung/neu.html");
            return;
        }
        NewsFragment newsFragment = this.f$0;
        FragmentTransaction beginTransaction = newsFragment.getFragmentManager().beginTransaction();
        // Removes an existing EDIT_TAG fragment in the same transaction, so two edit dialogs never
        // stack; the back stack entry lets Back close the new one.
        Fragment findFragmentByTag = newsFragment.getFragmentManager().findFragmentByTag("EDIT_TAG");
        if (findFragmentByTag != null) {
            beginTransaction.remove(findFragmentByTag);
        }
        beginTransaction.addToBackStack(null);
        // Passes 0, false and the active UCR to the dialog, and show() commits the transaction.
        NewsDetailEditFragment.newInstance(0, false, newsFragment.bestandsdaten.activeUCR).show(beginTransaction, "EDIT_TAG");
    }
}
