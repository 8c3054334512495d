/*
 * Spinner listener that shows or hides the survey-related rows of the event edit form, using the
 * view fields it reads directly from the fragment.
 */
package com.norvivan.androidapp.activity.messages;

import android.view.View;
import android.widget.AdapterView;

class EventDetailEditFragmentClosure implements AdapterView.OnItemSelectedListener {
    public final EventDetailEditFragment fragment;

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }

    public EventDetailEditFragmentClosure(EventDetailEditFragment eventDetailEditFragment) {
        this.fragment = eventDetailEditFragment;
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
        // Position 0 hides every survey row with GONE (8), so they take no layout space; any other
        // position counts as a survey type.
        if (i == 0) {
            this.fragment.customAnswers.setVisibility(8);
            this.fragment.limitSurvey.setVisibility(8);
            this.fragment.responseUntilRow.setVisibility(8);
            this.fragment.resultsNameRow.setVisibility(8);
            this.fragment.resultsNumberRow.setVisibility(8);
            this.fragment.resultsTV.setVisibility(8);
            return;
        }
        this.fragment.customAnswers.setVisibility(0);
        this.fragment.limitSurvey.setVisibility(0);
        // The response-until row is shown only when the limit checkbox is already checked, which
        // keeps it in step with that checkbox's own listener.
        if (this.fragment.limitSurvey.isChecked()) {
            this.fragment.responseUntilRow.setVisibility(0);
        }
        this.fragment.resultsNameRow.setVisibility(0);
        this.fragment.resultsNumberRow.setVisibility(0);
        this.fragment.resultsTV.setVisibility(0);
    }
}
