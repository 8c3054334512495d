/*
 * Turns horizontal swipes on a news detail screen into presses of the fragment's left and right
 * buttons, so a swipe runs the same step as tapping the button.
 */
package com.norvivan.androidapp.activity.messages;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.norvivan.androidapp.helper.Logger;

class NewsDetailFragment$3 extends GestureDetector.SimpleOnGestureListener {
    public final NewsDetailFragment newsFragment;

    public NewsDetailFragment$3(NewsDetailFragment newsDetailFragment) {
        this.newsFragment = newsDetailFragment;
    }

    @Override
    public final boolean onDown(MotionEvent motionEvent) {
        return true;
    }

    @Override
    public final boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float f, float f2) {
        String tag = "NewsDetailFragment";
        Logger.log(tag, 4, "onFling has been called!");
        try {
            // Swipes that drift more than 250 pixels vertically are ignored. Otherwise a swipe
            // needs more than 120 pixels of horizontal travel and a horizontal speed above 200.
            // For example, start x 500, end x 320 and velocity -900 is a right-to-left swipe and
            // clicks rightIB.
            if (Math.abs(motionEvent.getY() - motionEvent2.getY()) > 250.0f) {
                return false;
            }
            if (motionEvent.getX() - motionEvent2.getX() > 120.0f && Math.abs(f) > 200.0f) {
                Logger.log(tag, 4, "Right to Left");
                newsFragment.rightIB.performClick();
                return super.onFling(motionEvent, motionEvent2, f, f2);
            } else if (motionEvent2.getX() - motionEvent.getX() > 120.0f && Math.abs(f) > 200.0f) {
                Logger.log(tag, 4, "Left to Right");
                newsFragment.leftIB.performClick();
            }
        } catch (Exception ignored) {
        }
        // Any exception thrown while handling the fling is dropped, and the result comes from the
        // superclass.
        return super.onFling(motionEvent, motionEvent2, f, f2);
    }
}
