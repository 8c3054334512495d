/*
 * One click listener class serves many views of the edit fragment, and the classId given at
 * construction picks the behaviour. Picker cases first store in fragment.datesetting which date
 * (event, publish or archive) is being edited. They then open either the fragment's date picker or
 * a PickerUtility time picker, seeded with a calendar, and hand the fragment and picker to its
 * positive-button listener. Other ids hide the keyboard, add an attachment, append a blank survey
 * answer, or dismiss the dialog.
 */
package com.norvivan.androidapp.activity.messages;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.adapter.RecyclerAnswerAdapter;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.helper.PickerUtility;
import com.norvivan.androidapp.models.Answer;
import com.google.android.material.timepicker.MaterialTimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class NewsDetailEditFragmentClickListener implements View.OnClickListener {

 /**
  * Selects the branch in onClick: values 0 to 8 have their own case, and any other value dismisses
  * the fragment's dialog.
  */
 private final int classId;
 private final NewsDetailEditFragment fragment;

 public NewsDetailEditFragmentClickListener(NewsDetailEditFragment fragment, int classId){
  super();
  this.classId = classId;
  this.fragment = fragment;
 }

 @Override
 public void onClick(View view) {
  // Each picker case writes one of these three targets into fragment.datesetting before its picker
  // opens.
  NewsDetailEditFragment.Datesetting datesetting = NewsDetailEditFragment.Datesetting.DATE;
  final NewsDetailEditFragment.Datesetting
   datesetting1 = NewsDetailEditFragment.Datesetting.PUBLISH;
  final NewsDetailEditFragment.Datesetting
   datesetting2 = NewsDetailEditFragment.Datesetting.ARCHIVE;
  final NewsDetailEditFragment fragment = this.fragment;
  switch (classId) {
   // Hides the soft keyboard for whichever view has focus in the dialog window; a missing window,
   // focus or input manager is logged at level 3 instead of being dereferenced.
   case 0:
    InputMethodManager imm =
     (InputMethodManager) fragment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    Window w = fragment.getDialog().getWindow();
    if (w != null) {
     View v = w.getCurrentFocus();
     if (v != null) {
      if (imm != null) {
       imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
      } else {
       Logger.log("NewsDetailEdit", 3, "imm is null");
      }
     } else {
      Logger.log("NewsDetailEdit", 3, "focus is null");
     }
    } else {
     Logger.log("NewsDetailEdit", 3, "window is null");
    }
    break;
   // Time cases 1 and 2 pass the stored calendar as is, without the null fallback that the date
   // cases 5 and 6 apply.
   case 1:
    this.fragment.datesetting = datesetting2;
    GregorianCalendar gregorianCalendar = this.fragment.archiveCalendar;
    MaterialTimePicker materialTimePicker = PickerUtility.showTimePicker(this.fragment.getParentFragmentManager(),
     gregorianCalendar);
    materialTimePicker.addOnPositiveButtonClickListener(new NewsFragment$$ExternalSyntheticLambda1(
     this.fragment, materialTimePicker, 7));
    return;
   case 2:
    this.fragment.datesetting = datesetting1;
    GregorianCalendar gregorianCalendar1 = this.fragment.publishCalendar;
    final MaterialTimePicker materialTimePicker1 = PickerUtility.showTimePicker(
     this.fragment.getParentFragmentManager(), gregorianCalendar1);
    materialTimePicker1.addOnPositiveButtonClickListener(
     new NewsFragment$$ExternalSyntheticLambda1(this.fragment, materialTimePicker1, 7));
    return;
   // The event date picker falls back to a fresh GregorianCalendar, which holds the current time,
   // when the static calendar is null.
   case 3:
    fragment.datesetting = datesetting;
    GregorianCalendar calendar = NewsDetailEditFragment.calendar;
    if (calendar == null) {
     calendar = new GregorianCalendar();
    }
    fragment.materialDatePicker(calendar);
    return;
   case 4:
    // Proposes the next whole hour: at 14:37, adding one hour gives 15:37 and zeroing the minutes
    // gives 15:00; seconds keep their current value.
    final Calendar instance = new GregorianCalendar();
    Date now = new Date();
    instance.setTime(now);
    instance.add(Calendar.HOUR, 1);
    instance.set(Calendar.MINUTE, 0);
    fragment.datesetting = datesetting;
    final MaterialTimePicker materialTimePicker5 = PickerUtility.showTimePicker(
     fragment.getParentFragmentManager(), instance);
    materialTimePicker5.addOnPositiveButtonClickListener(
     new NewsFragment$$ExternalSyntheticLambda1(fragment, materialTimePicker5, 7));
    return;
   case 5:
    fragment.datesetting = datesetting1;
    GregorianCalendar calendar1 = fragment.publishCalendar;
    if (calendar1 == null) {
     calendar1 = new GregorianCalendar();
    }
    fragment.materialDatePicker(calendar1);
    return;
   case 6:
    fragment.datesetting = datesetting2;
    GregorianCalendar calendar3 = fragment.archiveCalendar;
    if (calendar3 == null) {
     calendar3 = new GregorianCalendar();
    }
    fragment.materialDatePicker(calendar3);
    return;
   case 7:
    fragment.addAttachment();
    return;
   case 8:
    // size is read before the add, so the counter shows size + 1: with 2 of 5 answers it becomes 3
    // of 5, and at 5 no answer is added.
    final int size = fragment.answerAdapter.data.size();
    if (size < this.fragment.maxItemSize) {
     final RecyclerAnswerAdapter answerAdapter = fragment.answerAdapter;
     if (answerAdapter != null) {
      // The new answer has id -1, a timestamp in seconds, an empty title and no answered entries;
      // shouldBeFocused ends true because the later assignment overwrites false.
      final Answer answer = new Answer();
      answer.shouldBeFocused = false;
      answer.id = -1;
      answer.ts = System.currentTimeMillis() / 1000;
      answer.title = "";
      answer.checked = false;
      answer.answeredlist = new int[0];
      answer.shouldBeFocused = true;
      answerAdapter.data.add(answer);
      int lastIndex = answerAdapter.data.size() - 1;
      // Notifying only the appended index lets the list insert that one row instead of rebinding
      // every row.
      answerAdapter.notifyItemInserted(lastIndex);
      this.fragment.answerCount.setText(
       this.fragment.getString(R.string.newsdetail_answerscount, (Object) (size + 1),
        (Object) this.fragment.maxItemSize));
      return;
     }
    } else {
     Logger.log("NewsDetailEdit", 3, "max itemcount reached");
     return;
    }
    return;
   // Any id outside 0 to 8 closes the dialog.
   default:
    this.fragment.dismiss();
  }
 }
}
