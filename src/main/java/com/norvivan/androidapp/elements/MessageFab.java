package com.norvivan.androidapp.elements;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

/** The add button of the message lists (alarms, events, news, messenger, planner): its word beside the image the list sets. */
public class MessageFab extends ExtendedFloatingActionButton {

    public MessageFab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Gives the extended button the image setter callers use on a plain floating action button;
     * the image becomes the icon beside the word.
     */
    public void setImageResource(int resId) {
        setIconResource(resId);
    }
}
