/*
 * Handles touches on the status message field. When a finger lifts at or beyond the left edge of
 * the field's right-hand drawable, the text is emptied and the status is sent at once, and the
 * touch is consumed. Every other touch returns false, so normal editing goes on.
 */
package com.norvivan.androidapp.activity.status;

import android.view.MotionEvent;
import android.view.View;

public final class FMSStatusDetailFragmentLambda7 implements View.OnTouchListener {

    public final FMSStatusDetailFragment fragment;

    public FMSStatusDetailFragmentLambda7(FMSStatusDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Index 2 of getCompoundDrawables is the right-hand drawable; without one there is no
            // icon to hit.
            if (fragment.fms_status_meldung.getCompoundDrawables()[2] != null) {
                if (event.getRawX() >= (fragment.fms_status_meldung.getRight() - fragment.fms_status_meldung.getCompoundDrawables()[2].getBounds().width())) {
                    // Touch on the clear icon: empty the message and send the status
                    fragment.fms_status_meldung.setText("");
                    fragment.sendStatus();
                    return true;
                }
            }
        }
        return false;
    }
}
