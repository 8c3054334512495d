package com.norvivan.androidapp.helper;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/*
custom TextView that takes only a fifth of the available width.
 */
public class NameTextView extends AppCompatTextView {

    /**
     * Instantiates a new custom NameTextView.
     */
    public NameTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

    }


    @Override
    public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        /*
         shrink the measured width to a fifth of the available width
         */
        this.setMeasuredDimension(parentWidth/5, parentHeight);
    }

}
