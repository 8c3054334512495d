/*
 * Image view forced to a square whose side is its measured height, so the width follows whatever
 * height the layout chose.
 */
package com.norvivan.androidapp.elements;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * {@link #onMeasure} veranlasst eine Quadratische Größe
 */
public class StatusBox extends AppCompatImageView {

    public StatusBox(Context context, @Nullable AttributeSet attrs, int
            defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StatusBox(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight();
        // Example: measured 120 wide by 48 high becomes 48 by 48; the width from the parent is
        // discarded.
        setMeasuredDimension(height, height);
    }
}
