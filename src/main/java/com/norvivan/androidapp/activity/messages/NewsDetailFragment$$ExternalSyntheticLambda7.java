/*
 * Submits one survey answer when its view is tapped, passing the ids of the survey and the answer
 * captured when the listener was built.
 */
package com.norvivan.androidapp.activity.messages;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.norvivan.androidapp.models.Answer;
import com.norvivan.androidapp.models.Newsitem;

public final /* synthetic */ class NewsDetailFragment$$ExternalSyntheticLambda7 implements View.OnClickListener {
    public final /* synthetic */ NewsDetailFragment f$0;
    public final /* synthetic */ Newsitem.SurveyObject f$1;
    public final /* synthetic */ Answer f$2;

    public /* synthetic */ NewsDetailFragment$$ExternalSyntheticLambda7(NewsDetailFragment newsDetailFragment, Newsitem.SurveyObject surveyObject, Answer answer) {
        this.f$0 = newsDetailFragment;
        this.f$1 = surveyObject;
        this.f$2 = answer;
    }

    @Override
    public final void onClick(View view) {
        NewsDetailFragment newsDetailFragment = this.f$0;
        FragmentActivity mActivity = NewsDetailFragment.mActivity;
        // Each answer view gets its own listener with its own pair of ids, so tapping answer 7 of
        // survey 3 calls sendCustomAnswer(3, 7).
        newsDetailFragment.sendCustomAnswer(this.f$1.id, this.f$2.id);
    }
}
