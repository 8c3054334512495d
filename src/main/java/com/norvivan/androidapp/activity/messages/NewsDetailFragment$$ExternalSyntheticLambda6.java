/*
 * Records which survey's note field holds input focus on a news detail screen.
 */
package com.norvivan.androidapp.activity.messages;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.norvivan.androidapp.models.Newsitem;

public final /* synthetic */ class NewsDetailFragment$$ExternalSyntheticLambda6 implements View.OnFocusChangeListener {
    public final /* synthetic */ NewsDetailFragment f$0;
    public final /* synthetic */ Newsitem.SurveyObject f$1;

    public /* synthetic */ NewsDetailFragment$$ExternalSyntheticLambda6(NewsDetailFragment newsDetailFragment, Newsitem.SurveyObject surveyObject) {
        this.f$0 = newsDetailFragment;
        this.f$1 = surveyObject;
    }

    @Override
    public final void onFocusChange(View view, boolean z) {
        NewsDetailFragment newsDetailFragment = this.f$0;
        FragmentActivity mActivity = NewsDetailFragment.mActivity;
        // Gaining focus stores this survey's id in etNoteHasFocus and losing it stores 0, so only
        // the most recently focused survey is remembered. The fragment's previous and next
        // handlers also reset it to 0.
        newsDetailFragment.etNoteHasFocus = z ? this.f$1.id : 0;
    }
}
