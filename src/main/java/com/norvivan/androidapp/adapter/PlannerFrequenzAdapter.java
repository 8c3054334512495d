package com.norvivan.androidapp.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Repeat frequencies (every n days / weeks / months) for the status planner's spinner
 */
public class PlannerFrequenzAdapter extends ArrayAdapter<Integer> {

    public PlannerFrequenzAdapter(Context context, int resource, Integer[] frequencies) {
        super(context, resource, frequencies);
    }
}
