/*
 * Shows or hides parts of the edit form as a switch changes state, with classId choosing the part.
 * Id 0 clears and hides the receiver list when checked. Id 1 shows or hides the survey section
 * and, on showing it, focuses its title and opens the keyboard. Any other id shows or hides the
 * response-until row.
 */
package com.norvivan.androidapp.activity.messages;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;

public final class NewsDetailEditFragmentToggleListener implements CompoundButton.OnCheckedChangeListener {

 private final int classId;
 private final NewsDetailEditFragment fragment;

 public NewsDetailEditFragmentToggleListener(NewsDetailEditFragment fragment, int classId){
  super();
  this.classId = classId;
  this.fragment = fragment;
 }

 public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
  switch (classId) {
   case 0:
    // Only checking acts here; the list is rebuilt by the receiver listener when its own option is
    // checked.
    if (isChecked) {
     this.fragment.receiverView.removeAllViews();
     this.fragment.receiverView.setVisibility(View.GONE);
    }
    break;
   case 1:
    NewsDetailEditFragment owner = this.fragment;
    // 8 and 0 are the values of View.GONE and View.VISIBLE, so the survey stays hidden unless
    // checked.
    byte surveyVisibility = 8;
    View view = owner.surveyLayout;
    if (isChecked) {
     surveyVisibility = 0;
    }
    view.setVisibility(surveyVisibility);
    if (isChecked) {
     // Focus is requested before showSoftInput because the keyboard attaches to the focused view;
     // flag 1 is SHOW_IMPLICIT.
     this.fragment.surveyTitle.requestFocus();
     ((InputMethodManager) this.fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(this.fragment.surveyTitle, 1);
    }
    break;
   default:
    // The row is visible while checked and gone while unchecked, using the same constants as the
    // survey case.
    view = this.fragment.responseUntilRow;
    byte rowVisibility;
    if (isChecked) {
     rowVisibility = 0;
    } else {
     rowVisibility = 8;
    }
    view.setVisibility(rowVisibility);
  }

 }
}
