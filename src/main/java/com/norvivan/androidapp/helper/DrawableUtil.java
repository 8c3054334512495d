package com.norvivan.androidapp.helper;

import android.content.Context;
import android.widget.TextView;

import com.norvivan.androidapp.R;

/** The tick or cross in front of a checklist row (push and geofence checklists). */
public final class DrawableUtil {
    private DrawableUtil() {
    }

    public static void checkChange(TextView view, boolean ok, Context context) {
        checkChange(view, ok, context, false);
    }

    /** tileStyle: the row of the quick settings tile shows the circled icons */
    public static void checkChange(TextView view, boolean ok, Context context, boolean tileStyle) {
        int icon = tileStyle ? (ok ? R.drawable.ic_check_circle_white_18dp : R.drawable.ic_close_circle_outline_white_24dp)
                : (ok ? R.drawable.ic_check_white_24dp : R.drawable.ic_close_white_24dp);
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(context.getDrawable(icon), null, null, null);
    }
}
