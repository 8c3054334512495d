/*
 * Shows one status as a multi-line button whose label and colors come from that status, and
 * switches between a full-color selected look and a dimmed unselected look. Stroke widths, the
 * shared background color and the context sit in static fields; the first button built fills them
 * and later buttons reuse them. A click selects the button once; setSelected and
 * setSelectedResponse recolor the gradient drawn for the current background state.
 */
package com.norvivan.androidapp.elements;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.FragmentActivity;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Status;

/**
 * Displays one response as a selectable, colored button
 */

@SuppressWarnings("Annotator")
public class ResponseButton extends AppCompatButton implements View.OnClickListener,
        View.OnLongClickListener {
    private static final int COLOR_DARK = ColorUtils.setAlphaComponent(Color.parseColor("#243548"), 100);
    private static final int COLOR_LIGHT = ColorUtils.setAlphaComponent(Color.parseColor("#3a557b"), 100);
    /**
     * Pixel widths copied from the data holder only while stroke2DP is still zero, so every later
     * instance reuses the first values.
     */
    public static int stroke3DP;
    public static int stroke2DP;
    public static Context mContext;
    /**
     * Zero means not loaded yet; the first constructor call fills it from color 900.
     */
    public static int backgroundColorID;
    public boolean selected;
    public final Status status;
    public final int colorID;
    public final boolean small;

    public ResponseButton(FragmentActivity context, Status status) {
        // Always builds the small variant, then forces text size 12 whatever the label length.
        this(context, status, true);
        this.setTextSize(12);
    }

    public ResponseButton(Context context, Status status, boolean aSmall) {
        super(context, null);
        mContext = context;
        Bestandsdaten bestandsdaten = Bestandsdaten.getMiniInstance(context);
        this.status = status;
        this.small = aSmall;

        colorID = status.colorHex;
        String label = status.name;
        if (backgroundColorID == 0) backgroundColorID = bestandsdaten.getColor(900);

        // Labels over 10 characters shrink on small buttons, and labels over 15 shrink on any
        // button; a 12-character label shrinks only when small.
        if ((aSmall && label.length() > 10) || label.length() > 15) this.setTextSize(12);

        setText(label);
        setGravity(Gravity.CENTER);
        setTextColor(context.getColor(R.color.text_on_dark));
        setSingleLine(false);
        this.setBackgroundResource(R.drawable.button_status);
        if (stroke2DP == 0) {
            stroke3DP = bestandsdaten.threeDP;
            stroke2DP = bestandsdaten.twoDP;
        }
        setOnClickListener(this);
    }

    public Status getStatus() {
        return status;
    }

    public int getStatusID() {
        return status.id;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        // Assumes the background from the constructor is a state list whose current drawable is a
        // gradient; any other background throws ClassCastException.
        StateListDrawable stateDrawable = (StateListDrawable) getBackground();
        GradientDrawable buttonBackground = (GradientDrawable) stateDrawable.getCurrent();
        boolean small = this.small;
        int colorID = this.colorID;
        if (selected) {
            setTextColor(mContext.getColor(R.color.text_on_dark));
            buttonBackground.setStroke((small ? stroke2DP : stroke3DP), colorID);
            // Alpha 85 of 255 fills with about a third of the status color, while the border stays
            // fully opaque.
            buttonBackground.setColor(ColorUtils.setAlphaComponent(colorID, 85));
        } else {
            setTextColor(ColorUtils.setAlphaComponent(mContext.getColor(R.color.text_on_dark), 95));
            buttonBackground.setStroke((small ? stroke2DP : stroke3DP), ColorUtils.setAlphaComponent(colorID, 95));
            buttonBackground.setColor(ColorUtils.setAlphaComponent(backgroundColorID, 40));
        }
    }

    /**
     * Selects with a full-color border as setSelected(true) does, but keeps the dimmed shared
     * background fill.
     */
    public final void setSelectedResponse() {
        selected = true;
        StateListDrawable stateDrawable = (StateListDrawable) getBackground();
        GradientDrawable buttonBackground = (GradientDrawable) stateDrawable.getCurrent();
        setTextColor(mContext.getColor(R.color.text_on_dark));
        buttonBackground.setStroke(small ? stroke2DP : stroke3DP, colorID);
        buttonBackground.setColor(ColorUtils.setAlphaComponent(backgroundColorID, 40));
    }

    @Override
    public final boolean onLongClick(View v) {
        return true;
    }

    @Override
    public final void onClick(View v) {
        Logger.log("Statusgeberbutton", 6, "DEFAULT onClick called!");
        // Only the change to selected is handled; clicking a selected button leaves it selected.
        if (!selected) {
            selected = true;
            setSelected(true);
        }
    }
}
