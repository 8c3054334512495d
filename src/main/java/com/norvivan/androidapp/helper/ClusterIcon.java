/*
 * Draws a text label with a filled triangle at the top and a thick bar along the bottom. The
 * shapes use the accent color while selected and the disabled-text color otherwise. Its intrinsic
 * size comes from the label measured at 15sp. Selection follows the pressed and focused drawable
 * states. Both colors are static and reloaded from resources by every constructor, so all
 * instances share the values last loaded.
 */
package com.norvivan.androidapp.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;

import com.norvivan.androidapp.R;

public class ClusterIcon extends Drawable {

    /**
     * The initial values apply only until the first constructor overwrites them.
     */
    public static int DEFAULT_COLOR = 0xFFFFFFFF;
    public static int ACTIVE_COLOR = 0xFFFF0000;


    public final Paint mPaint;
    /**
     * Drawn centred horizontally; its measured width fixes mIntrinsicWidth.
     */
    public final CharSequence mText;
    public final int mIntrinsicWidth;
    public final int mIntrinsicHeight;
    /**
     * Chooses the shape color in draw; set by onStateChange.
     */
    public boolean selected = false;

    public ClusterIcon(Resources res, String text, Context context) {
        super();
        mText = text;
        DEFAULT_COLOR = context.getColor(R.color.text_on_dark_disabled);
        ACTIVE_COLOR = context.getColor(R.color.colorAccent);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The text paint stays DEFAULT_COLOR; only the shapes switch color with selection.
        mPaint.setColor(DEFAULT_COLOR);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                        15, res.getDisplayMetrics()));
        float textWidth = mPaint.measureText(text, 0, text.length());
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 42.6 becomes 43.
        mIntrinsicWidth = (int) (textWidth + 0.5);
        // getFontMetricsInt(null) returns the font's recommended line spacing in pixels; 10 pixels
        // are added for the shapes.
        mIntrinsicHeight = mPaint.getFontMetricsInt(null) + 10;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Baseline y is centerY + (int)(top + 15) + 6; for bounds top 0 and bottom 40 that gives
        // 20 + 15 + 6 = 41.
        canvas.drawText(mText, 0, mText.length(), bounds.centerX(), bounds.centerY() + (int) (bounds.top + 15.0) + 6, mPaint);
        // zeichnen
        Paint zPaint = new Paint();
        zPaint.setStrokeWidth(4);
        zPaint.setColor(selected ? ACTIVE_COLOR : DEFAULT_COLOR);
        zPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        zPaint.setAntiAlias(true);

        // These points use 0 and fixed y values rather than bounds.left and bounds.top, so they
        // line up with the bounds only when these start at the origin.
        Point apex = new Point(bounds.centerX(), 1);
        Point point1 = new Point(0, 15);
        Point point2 = new Point(bounds.right, 15);
        Point point3 = new Point(0, bounds.bottom);
        Point point4 = new Point(bounds.right, bounds.bottom);

        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(point1.x, point1.y);
        path.lineTo(point2.x, point2.y);
        path.lineTo(apex.x, apex.y);
        // Closing joins the apex back to point1, giving a triangle from y=15 up to y=1 across the
        // full width.
        path.close();
        canvas.drawPath(path, zPaint);

        path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        // With only two points the closed path is a line; FILL_AND_STROKE with stroke width 4
        // renders it as a 4-pixel bar on the bottom edge.
        path.moveTo(point3.x, point3.y);
        path.lineTo(point4.x, point4.y);
        path.close();
        canvas.drawPath(path, zPaint);

    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return mPaint.getAlpha();
    }

    public int getIntrinsicWidth() {
        return mIntrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mIntrinsicHeight;
    }

    /**
     * Returning true makes the drawable receive state changes through onStateChange.
     */
    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    public boolean onStateChange(int[] stateSet) {
        Logger.log("clusterIcon", Log.DEBUG, "state change " + stateSet.length);
        int[] states = getState();
        // selected is reassigned for every entry, so the last entry decides: {pressed, enabled}
        // ends false, while an empty state array leaves it unchanged.
        for (int state : states) {
            boolean flag = false;
            if (state == android.R.attr.state_pressed || state == android.R.attr.state_focused)
                flag = true;
            selected = flag;
        }
        // Redraws so the new color shows; returning true reports that the appearance changed.
        invalidateSelf();
        return true;
    }
}
