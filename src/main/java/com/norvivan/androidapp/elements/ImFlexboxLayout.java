/*
 * Places two children, found by ids read from XML attributes, either side by side or stacked.
 * onMeasure measures both against the available width and picks the arrangement by its size alone;
 * onLayout then pins main to the top-left and slave to the bottom-right of the padded area, which
 * yields either arrangement without storing which one was chosen. If either id is missing or its
 * view is not found, plain FrameLayout measuring and layout apply.
 */
package com.norvivan.androidapp.elements;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.norvivan.androidapp.R;

/** A message bubble: the time (viewPartSlave) beside the end of the text (viewPartMain) if it fits, else below it. */
public class ImFlexboxLayout extends FrameLayout {
    private final int mainId;
    private final int slaveId;

    public ImFlexboxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImFlexboxLayout);
        mainId = a.getResourceId(R.styleable.ImFlexboxLayout_viewPartMain, View.NO_ID);
        slaveId = a.getResourceId(R.styleable.ImFlexboxLayout_viewPartSlave, View.NO_ID);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View main = findViewById(mainId), slave = findViewById(slaveId);
        if (main == null || slave == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // An unspecified width means no limit, so the two children then always stay on one line.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        measureChildren(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
        int width = main.getMeasuredWidth() + slave.getMeasuredWidth();
        int height = Math.max(main.getMeasuredHeight(), slave.getMeasuredHeight());
        // Example: inner width 300, text 220 and time 100 wide sum to 320, more than 300, so width
        // becomes 220 and the heights add up, putting the time under the text; 180 plus 100 is 280
        // and stays on one line.
        if (width > maxWidth) {
            width = Math.max(main.getMeasuredWidth(), slave.getMeasuredWidth());
            height = main.getMeasuredHeight() + slave.getMeasuredHeight();
        }
        setMeasuredDimension(width + getPaddingLeft() + getPaddingRight(), height + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View main = findViewById(mainId), slave = findViewById(slaveId);
        if (main == null || slave == null) {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }
        int l = getPaddingLeft(), t = getPaddingTop(), r = right - left - getPaddingRight();
        int bottomEdge = bottom - top - getPaddingBottom();
        main.layout(l, t, l + main.getMeasuredWidth(), t + main.getMeasuredHeight());
        // Aligned bottom-right, the slave ends up after the text when the size is side by side and
        // under it when stacked.
        slave.layout(r - slave.getMeasuredWidth(), bottomEdge - slave.getMeasuredHeight(), r, bottomEdge);
    }
}
