/*
 * Shows up to two uppercase initials, centred, taken from the first letters of the words of a
 * name.
 */
package com.norvivan.androidapp.elements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/** The round badge beside a received message: the initials of its author. */
public class AvatarView extends AppCompatTextView {
    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void bind(String name) {
        StringBuilder initials = new StringBuilder();
        if (name != null) {
            // For "  anna maria lopez " trimming and splitting on runs of whitespace gives three
            // words, and the two-letter limit yields "AM"; null gives empty text.
            for (String part : name.trim().split("\\s+")) {
                if (!part.isEmpty() && initials.length() < 2) initials.append(Character.toUpperCase(part.charAt(0)));
            }
        }
        setText(initials);
    }
}
