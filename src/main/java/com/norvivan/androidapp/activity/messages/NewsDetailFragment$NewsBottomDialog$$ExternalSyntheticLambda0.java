/*
 * Handles the three actions of a bottom sheet on a news detail screen, and each action closes the
 * sheet afterwards. Id 0 and every id other than 0 or 1 both call the fragment's showDialog for
 * the current message, differing only in the flag passed. Id 1 archives the message and leaves the
 * screen.
 */
package com.norvivan.androidapp.activity.messages;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.helper.Logger;

public final /* synthetic */ class NewsDetailFragment$NewsBottomDialog$$ExternalSyntheticLambda0 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ NewsDetailFragment.NewsBottomDialog f$0;
    public final /* synthetic */ NewsDetailFragment f$1;

    public /* synthetic */ NewsDetailFragment$NewsBottomDialog$$ExternalSyntheticLambda0(NewsDetailFragment.NewsBottomDialog newsBottomDialog, NewsDetailFragment newsDetailFragment, int i) {
        this.$r8$classId = i;
        this.f$0 = newsBottomDialog;
        this.f$1 = newsDetailFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0: {
                NewsDetailFragment newsDetailFragment2 = this.f$1;
                newsDetailFragment2.showDialog(newsDetailFragment2.mMsgID, true);
                this.f$0.dismiss();
                return;
            }
            case 1: {
                NewsDetailFragment newsDetailFragment = this.f$1;
                FragmentActivity activity = newsDetailFragment.getActivity();
                // Archiving starts only when the host is MainActivity, and it runs on its own
                // thread, so the sheet is dismissed and back navigation fires at once without
                // waiting for it. With any other host nothing is archived, but the screen is still
                // left.
                if (activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;
                    Logger.log("NewsDetailFragment", 3, "archive news: " + newsDetailFragment.mMsgID);
                    new Thread(new MessageDetailFragment$$ExternalSyntheticLambda15(mainActivity, newsDetailFragment, 3)).start();
                }
                this.f$0.dismiss();
                newsDetailFragment.requireActivity().getOnBackPressedDispatcher().onBackPressed();
                return;
            }
            default: {
                NewsDetailFragment newsDetailFragment3 = this.f$1;
                newsDetailFragment3.showDialog(newsDetailFragment3.mMsgID, false);
                this.f$0.dismiss();
                return;
            }
        }
    }
}
