/*
 * Touch handler that either hides the soft keyboard for an AlarmReportFragment or forwards events
 * to a GestureDetector. Which one is chosen by $r8$classId. f$0 holds a different type in each
 * case, so the value given at construction must match the id or the cast fails.
 */
package com.norvivan.androidapp.activity.messages;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

import com.norvivan.androidapp.helper.Logger;

public final /* synthetic */ class AlarmReportFragment$$ExternalSyntheticLambda2 implements View.OnTouchListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;

    public /* synthetic */ AlarmReportFragment$$ExternalSyntheticLambda2(int i, Object obj) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (this.$r8$classId) {
            case 0:
                // The keyboard is hidden through the token of the dialog window's focused view.
                // Each missing link in that chain (window, focus, input manager) is logged at
                // debug level (3) and the keyboard is left as it is.
                AlarmReportFragment alarmReportFragment = (AlarmReportFragment) this.f$0;
                InputMethodManager inputMethodManager = (InputMethodManager) alarmReportFragment.getContext().getSystemService("input_method");
                Window window = alarmReportFragment.getDialog().getWindow();
                if (window != null) {
                    View currentFocus = window.getCurrentFocus();
                    if (currentFocus != null) {
                        if (inputMethodManager != null) {
                            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                        } else {
                            Logger.log("AlarmReport", 3, "imm is null");
                        }
                    } else {
                        Logger.log("AlarmReport", 3, "focus is null");
                    }
                } else {
                    Logger.log("AlarmReport", 3, "window is null");
                }
                // Action 1 is ACTION_UP, so a full touch still reports a click. Returning false
                // leaves the event unconsumed, so other handlers still receive it.
                if (motionEvent.getAction() == 1) {
                    view.performClick();
                }
                return false;
            default:
                // The detector's return value decides whether the touch counts as consumed.
                return ((GestureDetector) this.f$0).onTouchEvent(motionEvent);
        }
    }
}
