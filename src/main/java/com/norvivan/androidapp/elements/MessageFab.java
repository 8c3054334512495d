package com.norvivan.androidapp.elements;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/** The add button of the message lists (alarms, events, news, messenger, planner). */
public class MessageFab extends FloatingActionButton {

    public MessageFab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
