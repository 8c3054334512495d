/*
 * Bare view for XML layouts, with no drawing, measuring or state of its own.
 */
package com.norvivan.androidapp.elements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class VehicleSymbol extends View {
    public VehicleSymbol(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
}
