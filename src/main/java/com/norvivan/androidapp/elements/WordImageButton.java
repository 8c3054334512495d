package com.norvivan.androidapp.elements;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * An image button that writes its word (its content description, in android:textColor) under its image: the stand-in
 * images (res/drawable) are plain shapes that say nothing by themselves. It adds the room for the word to its bottom padding.
 */
public class WordImageButton extends AppCompatImageButton {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WordImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The word's colour comes from android:textColor in the layout; without it, the word is
        // drawn in mid grey.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textColor});
        paint.setColor(a.getColor(0, 0xFF808080));
        a.recycle();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
        // Adds 12dp to whatever bottom padding the layout gave, so the image is laid out above the
        // 10sp word instead of under it.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom()
                + Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics())));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence word = getContentDescription();
        // The baseline sits one pixel plus the descent above the bottom edge, so descenders stay
        // inside the view. A null content description draws no word.
        if (word != null) canvas.drawText(word.toString(), getWidth() / 2f, getHeight() - paint.descent() - 1, paint);
    }
}
