/*
 * Rewrites a Chronometer's text on each tick as a rounded elapsed time since its base, measured on
 * SystemClock.elapsedRealtime. The text moves through seconds, minutes, hours with minutes, whole
 * hours and days, using string resources from the fragment. From three hours on the chronometer is
 * stopped, so ticks end and the last text stays.
 */
package com.norvivan.androidapp.activity.messages;

import android.os.SystemClock;
import android.widget.Chronometer;

import com.norvivan.androidapp.R;

public final class AlarmDetailFragmentTickListener implements Chronometer.OnChronometerTickListener {
    private final AlarmDetailFragment fragment;

    public AlarmDetailFragmentTickListener(AlarmDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChronometerTick(Chronometer cArg) {
        long now = SystemClock.elapsedRealtime();
        // Milliseconds are truncated to whole seconds, so 89,900 ms gives 89 and still shows "89
        // s".
        long passed = (now - cArg.getBase()) / 1000;
        if (passed < 90) {
            cArg.setText(passed + " s");
        } else if (passed < 120) {
            cArg.setText("1,5 min");
        } else if (((int) passed) / 60 < 60) {
            int time = ((int) passed) / 60;
            cArg.setText(this.fragment.getString(R.string.time_passed_xmin, time));
        } else if (((int) passed) / 60 / 60 <= 2) {
            int hour = ((int) passed) / 60 / 60;
            int min = (((int) passed) / 60) % 60;
            if (min < 10)
                cArg.setText(this.fragment.getString(R.string.time_passed_xhour_xonemin, hour + ":0" + min));
            else
                cArg.setText(this.fragment.getString(R.string.time_passed_xhour_xmin, hour, min));
        } else if (((int) passed) / 60 / 60 <= 24) {
            int hour = ((int) passed) / 60 / 60;
            cArg.setText(this.fragment.getString(R.string.time_passed_xhour, hour));
            cArg.stop();
        } else {
            // Reached from 90000 s on, which gives day 1.
            int day = ((int) passed) / 60 / 60 / 24;
            cArg.setText(this.fragment.getString(R.string.time_passed_x_days, day));
            cArg.stop();
        }
    }
}
