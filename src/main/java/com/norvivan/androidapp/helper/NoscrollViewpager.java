package com.norvivan.androidapp.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import io.sentry.Sentry;

/*
With this class it is possible to disable scrolling.
 */
public class NoscrollViewpager extends ViewPager {

    /**
     * Indicating whether scrolling is possible
     */
    public boolean canScroll = true;

    public NoscrollViewpager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Override which doesnt allow scrolling if this is set
     * @param direction direction of the scroll
     * @return whether scrolling in this direction is possible
     */
    public final boolean canScrollHorizontally(int direction) {
        return canScroll;
    }

    /**
     * Override which checks scrolling ability first, if true calles super
     * @param event MotionEvent
     * @return whether event has been consumed
     */
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            return !this.canScroll ? false : super.onInterceptTouchEvent(event);
        } catch (RuntimeException error) {
            Sentry.captureException(error);
            return false;
        }
    }

    /**
     * Override which checks scrolling ability first, if true calles super
     * @param event MotionEvent
     * @return whether event has been consumed
     */
    public final boolean onTouchEvent(MotionEvent event) {
        try {
            return !this.canScroll ? false : super.onTouchEvent(event);
        } catch (RuntimeException error) {
            Sentry.captureException(error);
            return false;
        }
    }
}
