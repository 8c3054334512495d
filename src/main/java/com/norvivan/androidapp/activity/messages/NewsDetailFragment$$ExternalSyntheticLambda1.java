/*
 * Handles clicks for several buttons on a news detail screen, and the id given at construction
 * picks one action per instance. Ids 1 and 3 step to the previous or next message and redraw
 * through fill(). Ids 2, 4 and every id above 7 navigate back through the activity's back-press
 * dispatcher. Id 5 opens the item's message channel as a dialog, ids 6 and 7 open a detail dialog,
 * and id 0 passes a portal link for the item to editForSuper. Every action reads or writes state
 * held on the fragment itself, such as mMsgID, mNewsitem and etNoteHasFocus.
 */
package com.norvivan.androidapp.activity.messages;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.norvivan.androidapp.helper.DiveraException;
import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

public final /* synthetic */ class NewsDetailFragment$$ExternalSyntheticLambda1 implements View.OnClickListener {
    /**
     * Selects the branch taken in onClick and is fixed for the life of the instance, so one class
     * serves all of the fragment's buttons.
     */
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ NewsDetailFragment f$0;

    public /* synthetic */ NewsDetailFragment$$ExternalSyntheticLambda1(NewsDetailFragment newsDetailFragment, int i) {
        this.$r8$classId = i;
        this.f$0 = newsDetailFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                NewsDetailFragment newsDetailFragment = this.f$0;
                // The link ends in the item's id, so an item with id 42 yields a link ending in
                // #news-42.
                newsDetailFragment.editForSuper("https://portal.example/meldungen/mitteilungen.html#!#news-" + newsDetailFragment.mNewsitem.id);
                return;
            case 1:
                NewsDetailFragment newsDetailFragment2 = this.f$0;
                // Ids 1 and 3 mirror each other. Both reset etNoteHasFocus to 0 so that no survey
                // note field counts as focused for the newly shown message, then fill() rebuilds
                // the view from the new mMsgID.
                newsDetailFragment2.mMsgID = NewsDetailFragment.prevMsgID;
                newsDetailFragment2.etNoteHasFocus = 0;
                newsDetailFragment2.fill();
                return;
            case 2:
                NewsDetailFragment newsDetailFragment3 = this.f$0;
                // requireActivity throws IllegalStateException when the fragment is not attached,
                // rather than returning null.
                newsDetailFragment3.requireActivity().getOnBackPressedDispatcher().onBackPressed();
                return;
            case 3:
                NewsDetailFragment newsDetailFragment4 = this.f$0;
                newsDetailFragment4.mMsgID = NewsDetailFragment.nextMsgID;
                newsDetailFragment4.etNoteHasFocus = 0;
                newsDetailFragment4.fill();
                return;
            case 4:
                NewsDetailFragment newsDetailFragment5 = this.f$0;
                newsDetailFragment5.getActivity().getOnBackPressedDispatcher().onBackPressed();
                return;
            case 5:
                NewsDetailFragment newsDetailFragment6 = this.f$0;
                // Any dialog already shown under MESSENGER_TAG is removed in the same transaction,
                // so only one messenger dialog is stacked. addToBackStack lets the back button pop
                // the new dialog off again.
                FragmentTransaction beginTransaction = newsDetailFragment6.getFragmentManager().beginTransaction();
                Fragment findFragmentByTag = newsDetailFragment6.getFragmentManager().findFragmentByTag("MESSENGER_TAG");
                if (findFragmentByTag != null) {
                    beginTransaction.remove(findFragmentByTag);
                }
                beginTransaction.addToBackStack(null);
                DialogFragment newInstance = MessageDetailFragment.newInstance(newsDetailFragment6.mNewsitem.messageChannelID);
                newInstance.show(beginTransaction, "MESSENGER_TAG");
                return;
            case 6:
                NewsDetailFragment newsDetailFragment7 = this.f$0;
                // Ids 6 and 7 run the same steps and differ only in the tag the dialog is shown
                // under. With no attached activity the click only logs. A host that is not an
                // AppCompatActivity, or one that is finishing, is also reported to Sentry, and in
                // each of these cases no dialog appears.
                DialogFragment newInstance2 = DetailDialog.newInstance(newsDetailFragment7.mMsgID, newsDetailFragment7.mUcr, 333);
                Activity activity = newsDetailFragment7.getActivity();
                if (activity == null) {
                    Logger.log("NewsDetailFragment", 6, "activity null");
                } else if (activity instanceof AppCompatActivity) {
                    Logger.log("NewsDetailFragment", 3, "AppCompatActivity");
                    if (!activity.isFinishing()) {
                        newInstance2.show(((AppCompatActivity) activity).getSupportFragmentManager(), "ConsumerDialog");
                    } else {
                        Logger.log("NewsDetailFragment", 6, "activity is finishing on show detaildialog");
                        Sentry.captureException(new DiveraException("Activity is finishing on show detaildialog"));
                    }
                } else {
                    Logger.log("NewsDetailFragment", 6, "not AppCompatActivity");
                    Sentry.captureException(new ClassCastException());
                }
                return;
            case 7:
                NewsDetailFragment newsDetailFragment8 = this.f$0;
                DialogFragment newInstance3 = DetailDialog.newInstance(newsDetailFragment8.mMsgID, newsDetailFragment8.mUcr, 333);
                Activity activity2 = newsDetailFragment8.getActivity();
                if (activity2 == null) {
                    Logger.log("NewsDetailFragment", 6, "activity null");
                } else if (activity2 instanceof AppCompatActivity) {
                    Logger.log("NewsDetailFragment", 3, "AppCompatActivity");
                    if (!activity2.isFinishing()) {
                        newInstance3.show(((AppCompatActivity) activity2).getSupportFragmentManager(), "DetailDialog");
                    } else {
                        Logger.log("NewsDetailFragment", 6, "activity is finishing on show detaildialog");
                        Sentry.captureException(new DiveraException("Activity is finishing on show detaildialog"));
                    }
                } else {
                    Logger.log("NewsDetailFragment", 6, "not AppCompatActivity");
                    Sentry.captureException(new ClassCastException());
                }
                return;
            // Reached by every id other than 0 to 7, and behaves the same as id 2.
            default:
                NewsDetailFragment newsDetailFragment9 = this.f$0;
                newsDetailFragment9.requireActivity().getOnBackPressedDispatcher().onBackPressed();
                return;
        }
    }
}
