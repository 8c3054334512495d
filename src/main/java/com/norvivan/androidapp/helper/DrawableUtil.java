package com.norvivan.androidapp.helper;

import android.content.Context;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norvivan.androidapp.R;

/** The tick or cross at the start of a checklist row (push settings, geofences). */
public final class DrawableUtil {
    private DrawableUtil() {
    }

    public static void checkChange(TextView view, boolean ok, Context context) {
        checkChange(view, ok, context, false);
    }

    /** tile: the row is a switchable tile, shown in the accent colour when on. */
    public static void checkChange(TextView view, boolean ok, Context context, boolean tile) {
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(ok ? R.drawable.ic_check_circle_white_18dp : R.drawable.ic_close_circle_outline_white_24dp, 0, 0, 0);
        int color = ContextCompat.getColor(context, ok ? R.color.div12 : tile ? R.color.colorPrimary : R.color.div1);
        view.setCompoundDrawableTintList(android.content.res.ColorStateList.valueOf(color));
    }
}
