/*
 * Builds a status tile from an inflated layout that holds the status name and an optional duration
 * line, and colors its gradient background from the status for selected and unselected states.
 * Stroke widths, the shared background color and the context are static fields filled by the first
 * instance and reused by later ones. setDuration hides or shows the duration and moves the name to
 * match; a click selects the tile once.
 */
package com.norvivan.androidapp.elements;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.FragmentActivity;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Status;

/**
 * Displays one status of the Statusgeber
 */
@SuppressWarnings("Annotator")
public class StatusgeberButton extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

	private static final int COLOR_DARK = ColorUtils.setAlphaComponent(Color.parseColor("#243548"), 100);
	private static final int COLOR_LIGHT = ColorUtils.setAlphaComponent(Color.parseColor("#3a557b"), 100);
	public static int stroke3DP;
	public static int stroke2DP;
	public static Context mContext;
	public static int backgroundColorID;
	public boolean selected;
	public final Status status;
	public final int colorID;
	public final boolean small;
	public final TextView statusTV;
	public final TextView durationTV;


	public StatusgeberButton(FragmentActivity context, Status status, boolean aSmall, String duration) {
		super(context);

		mContext = context;
		Bestandsdaten bestandsdaten = Bestandsdaten.getMiniInstance(context);
		this.status = status;
		this.small = aSmall;

		colorID = status.colorHex;
		String statusName = status.name;
		if (backgroundColorID == 0) backgroundColorID = bestandsdaten.getColor(900);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With this as root and attach true, the layout's views become children of this tile and
		// the returned view is this tile, so the lookups below search those children.
		LinearLayout main = (LinearLayout) inflater.inflate(R.layout.item_statusgeber, this, true);
		statusTV = main.findViewById(R.id.statusTV);
		statusTV.setText(statusName);
		// Shrinks names over 10 characters on small tiles and over 15 on any tile.
		if ((aSmall && statusName.length() > 10) || statusName.length() > 15) statusTV.setTextSize(12);
		statusTV.setSingleLine(false);
		statusTV.setTextColor(context.getColor(R.color.text_on_dark));

		durationTV = main.findViewById(R.id.durationTV);
		// Must run after both text views are assigned, because setDuration uses them.
		setDuration(duration);

		setGravity(Gravity.CENTER);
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

	public void setDuration(String duration) {
		TextView sTV = statusTV;
		TextView dTV = durationTV;
		// A null or empty duration removes the duration view from layout and centers the name;
		// otherwise the name moves to the bottom, centered horizontally.
		if (duration == null || duration.isEmpty()){
			dTV.setVisibility(GONE);
            sTV.setGravity(Gravity.CENTER);
		} else {
			Log.i("NSGButton", duration);
			dTV.setText(duration);
			dTV.setVisibility(VISIBLE);
			sTV.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
		}
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
		StateListDrawable stateDrawable = (StateListDrawable) getBackground();
		// Same cast assumption as in the constructor: the current state's gradient is recolored in
		// place.
		GradientDrawable buttonBackground = (GradientDrawable) stateDrawable.getCurrent();
		boolean small = this.small;
		TextView dTV = durationTV;
		int colorID = this.colorID;
		TextView sTV = statusTV;
		if (selected) {
			sTV.setTextColor(mContext.getColor(R.color.text_on_dark));
			// The duration text is recolored along with the name, so both brighten and dim
			// together.
			dTV.setTextColor(mContext.getColor(R.color.text_on_dark));
			buttonBackground.setStroke((small ? stroke2DP : stroke3DP), colorID);
			buttonBackground.setColor(ColorUtils.setAlphaComponent(colorID, 85));
		} else {
			sTV.setTextColor(ColorUtils.setAlphaComponent(mContext.getColor(R.color.text_on_dark), 95));
			dTV.setTextColor(ColorUtils.setAlphaComponent(mContext.getColor(R.color.text_on_dark), 95));
			buttonBackground.setStroke((small ? stroke2DP : stroke3DP), ColorUtils.setAlphaComponent(colorID, 95));
			// Unselected: text and border at alpha 95 of 255, fill from the shared background
			// color at alpha 40.
			buttonBackground.setColor(ColorUtils.setAlphaComponent(backgroundColorID, 40));
		}
	}

	@Override
	public final boolean onLongClick(View v) {
		return true;
	}

	@Override
	public final void onClick(View v) {
		Logger.log("Statusgeberbutton", 6, "DEFAULT onClick called!");
		if (!selected) {
			selected = true;
			setSelected(true);
		}
	}
}
