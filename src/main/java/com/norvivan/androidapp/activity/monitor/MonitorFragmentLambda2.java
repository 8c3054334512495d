/*
 * Chronometer tick listener that replaces the default display with a coarse elapsed-time label.
 * Each tick computes whole seconds since the chronometer's base and picks a format by range: plain
 * seconds below 90 and a fixed "1,5 min" up to 120. After that it uses string resources for
 * minutes, then hours and minutes, then hours or days. From two hours on, the chronometer is
 * stopped right after the label is set.
 */
package com.norvivan.androidapp.activity.monitor;

import android.os.SystemClock;
import android.widget.Chronometer;

import androidx.fragment.app.Fragment;

import com.norvivan.androidapp.R;

public final class MonitorFragmentLambda2 implements Chronometer.OnChronometerTickListener {
    public final MonitorFragment fragment;

    public MonitorFragmentLambda2(MonitorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChronometerTick(Chronometer chronometer) {
        // Integer division drops the fraction, so 89.9 s shows as "89 s".
        final long timeElapsed = (SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000;
        if (timeElapsed < 90)
            chronometer.setText(timeElapsed + " s");
        else if (timeElapsed < 120)
            chronometer.setText("1,5 min");
        else {
            Fragment fragment = this.fragment;
            // For example, 150 s gives 2 minutes.
            int minutes = (int) timeElapsed / 60;
            if (minutes < 60)
                chronometer.setText(fragment.getString(R.string.time_passed_xmin, minutes));
            else {
                int hours = minutes / 60;
                if (hours < 2) {
                    // Between one and two hours the minutes are taken modulo 60. Below 10 the zero
                    // is padded by hand, so 75 minutes gives "1:05".
                    minutes = minutes % 60;
                    if (minutes < 10)
                        chronometer.setText(fragment.getString(R.string.time_passed_xhour_xonemin, hours + ":0" + minutes));
                    else
                        chronometer.setText(fragment.getString(R.string.time_passed_xhour_xmin, hours, minutes));
                } else {
                    if (hours <= 24) {
                        chronometer.setText(fragment.getString(R.string.time_passed_xhour, hours));
                        chronometer.stop();
                    } else {
                        // Integer division, so 50 hours gives 2 days.
                        int days = hours / 24;
                        chronometer.setText(fragment.getString(R.string.time_passed_x_days, days));
                        chronometer.stop();
                    }
                }
            }
        }
    }
}
