/*
 * Lets the keyboard's action key submit a survey answer from a text field, passing the captured
 * survey and answer ids to sendCustomAnswer.
 */
package com.norvivan.androidapp.activity.messages;

import android.view.KeyEvent;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Answer;
import com.norvivan.androidapp.models.Newsitem;

public final /* synthetic */ class NewsDetailFragment$$ExternalSyntheticLambda8 implements TextView.OnEditorActionListener {
    public final /* synthetic */ NewsDetailFragment f$0;
    public final /* synthetic */ Newsitem.SurveyObject f$1;
    public final /* synthetic */ Answer f$2;

    public /* synthetic */ NewsDetailFragment$$ExternalSyntheticLambda8(NewsDetailFragment newsDetailFragment, Newsitem.SurveyObject surveyObject, Answer answer) {
        this.f$0 = newsDetailFragment;
        this.f$1 = surveyObject;
        this.f$2 = answer;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        NewsDetailFragment newsDetailFragment = this.f$0;
        FragmentActivity mActivity = NewsDetailFragment.mActivity;
        Logger.log("NewsDetailFragment", 3, "Editor Action " + i);
        // Only action ids 786 and 0 submit. 0 is EditorInfo.IME_NULL, which a hardware Enter key
        // reports. Returning false for any other id leaves the action to the editor's default
        // handling, while returning true marks it consumed.
        if (i != 786 && i != 0) {
            return false;
        }
        newsDetailFragment.sendCustomAnswer(this.f$1.id, this.f$2.id);
        return true;
    }
}
