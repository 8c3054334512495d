/*
 * Shows one FMS status as a button labelled with its number and coloured from the status's hex
 * colour. The constructor fixes the colours and stroke width once, and setSelected recolours the
 * current background layer from them: a full-colour border and tinted fill when selected, a faint
 * border on a faint fill when not.
 */
package com.norvivan.androidapp.elements;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.graphics.ColorUtils;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.models.Cluster;

/**
 * Displays one FMS status (its number) of a vehicle as a selectable, colored button
 */
public class FMSStatusButton extends AppCompatButton {
    public final Cluster.FMSItem fmsItem;
    public final int colorID;
    public final int backgroundColorID;
    public final int stroke;

    public FMSStatusButton(Activity context, Cluster.FMSItem fmsItem) {
        super(context, null);
        Bestandsdaten bestandsdaten = Bestandsdaten.getMiniInstance(context);
        this.fmsItem = fmsItem;
        // Color.parseColor throws IllegalArgumentException for a malformed colorHex, so such an
        // item cannot be built into a button.
        colorID = Color.parseColor(fmsItem.colorHex);
        backgroundColorID = bestandsdaten.getColor(900);
        stroke = bestandsdaten.threeDP;

        setText(String.valueOf(fmsItem.number));
        setTextSize(28);
        setGravity(Gravity.CENTER);
        setTextColor(context.getColor(R.color.text_on_dark));
        setBackgroundResource(R.drawable.button_status);
    }

    public int getStatusID() {
        return fmsItem.id;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // mutate() keeps these changes from reaching other views that share the drawable resource;
        // getCurrent() takes the layer for the state set by super.setSelected just before.
        GradientDrawable buttonBackground = (GradientDrawable) ((StateListDrawable) getBackground().mutate()).getCurrent();
        // Alpha values are out of 255: the unselected border uses the status colour at 95, the
        // selected fill at 85, and the unselected fill backgroundColorID at 40.
        buttonBackground.setStroke(stroke, selected ? colorID : ColorUtils.setAlphaComponent(colorID, 95));
        buttonBackground.setColor(selected ? ColorUtils.setAlphaComponent(colorID, 85) : ColorUtils.setAlphaComponent(backgroundColorID, 40));
    }
}
