/*
 * Measures as a normal text view first, then widens it to a square whose side is the larger
 * measured dimension, so a measured 40 by 24 becomes 40 by 40.
 */
package com.norvivan.androidapp.elements;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * {@link #onMeasure} veranlasst eine Quadratische Größe
 */
public class NumberBox extends AppCompatTextView {
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight();
        int width = getMeasuredWidth();
        int squareSize = Math.max(width, height);
        setMeasuredDimension(squareSize, squareSize);
        setText(getText());
    }

    protected NumberBox() {
        super(null, null);
    }
}
