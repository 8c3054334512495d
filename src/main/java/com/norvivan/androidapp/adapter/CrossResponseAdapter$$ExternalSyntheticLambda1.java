/*
 * Turns a running Chronometer's elapsed time into a readable label on each tick, using the
 * adapter's Context to load the localized string resources. The label goes from seconds to
 * minutes, then hours with minutes, then whole hours or days. Once the elapsed time reaches three
 * hours the chronometer is stopped, so the label stops updating from then on. The instance keeps
 * its adapter and variant id from construction, and every tick runs the same formatting for case 0
 * and the default.
 */
package com.norvivan.androidapp.adapter;

import android.content.Context;
import android.os.SystemClock;
import android.widget.Chronometer;

import com.norvivan.androidapp.R;

public final /* synthetic */ class CrossResponseAdapter$$ExternalSyntheticLambda1 implements Chronometer.OnChronometerTickListener {
    // selects which of the tick handlers this instance runs
    public final /* synthetic */ int lambdaId;
    /**
     * Supplies the Context whose resources hold the time_passed_* format strings.
     */
    public final /* synthetic */ CrossResponseAdapter adapter;

    public /* synthetic */ CrossResponseAdapter$$ExternalSyntheticLambda1(CrossResponseAdapter crossResponseAdapter, int i) {
        this.lambdaId = i;
        this.adapter = crossResponseAdapter;
    }

    @Override
    public final void onChronometerTick(Chronometer chronometer) {
        int i = this.lambdaId;
        CrossResponseAdapter crossResponseAdapter = this.adapter;
        switch (i) {
            case 0: {
                Context context = crossResponseAdapter.context;
                // getBase() is on the elapsedRealtime clock, so this difference is the running
                // time in milliseconds, floored to whole seconds.
                long elapsedSeconds = (SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000;
                // Under 90 seconds the raw count is shown; for example, 75 s reads "75 s".
                if (elapsedSeconds < 90) {
                    chronometer.setText(elapsedSeconds + " s");
                    return;
                } else if (elapsedSeconds < 120) {
                    chronometer.setText("1,5 min");
                    return;
                } else {
                    // The cast applies to elapsedSeconds before the division, and integer division
                    // floors: 150 s gives 2 minutes.
                    int minutes = (int) elapsedSeconds / 60;
                    if (minutes < 60) {
                        chronometer.setText(context.getResources().getString(R.string.time_passed_xmin, new Object[]{Integer.valueOf(minutes)}));
                        return;
                    } else if (minutes / 60 <= 2) {
                        if (minutes % 60 < 10) {
                            // A single-digit minute is zero-padded into one "h:0m" argument: 125
                            // minutes gives "2:05".
                            chronometer.setText(context.getResources().getString(R.string.time_passed_xhour_xonemin, new Object[]{((minutes / 60) + ":0") + (minutes % 60)}));
                            return;
                        } else {
                            // Hours and minutes are passed separately: 150 minutes gives 2 and 30.
                            chronometer.setText(context.getResources().getString(R.string.time_passed_xhour_xmin, new Object[]{Integer.valueOf(minutes / 60), Integer.valueOf(minutes % 60)}));
                            return;
                        }
                    } else if (minutes / 60 <= 24) {
                        chronometer.setText(context.getResources().getString(R.string.time_passed_xhour, new Object[]{Integer.valueOf(minutes / 60)}));
                        // From three hours on, the text is set once and the chronometer stops, so
                        // later ticks no longer rewrite it.
                        chronometer.stop();
                        return;
                    } else {
                        // Beyond 24 full hours the count is in whole days: 3000 minutes is 50
                        // hours, which gives 2 days.
                        chronometer.setText(context.getResources().getString(R.string.time_passed_x_days, new Object[]{Integer.valueOf((minutes / 60) / 24)}));
                        chronometer.stop();
                        return;
                    }
                }
            }
            default: {
                Context context = crossResponseAdapter.context;
                long elapsedSeconds = (SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000;
                if (elapsedSeconds < 90) {
                    chronometer.setText(elapsedSeconds + " s");
                    return;
                } else if (elapsedSeconds < 120) {
                    chronometer.setText("1,5 min");
                    return;
                } else {
                    int minutes = (int) elapsedSeconds / 60;
                    if (minutes < 60) {
                        chronometer.setText(context.getResources().getString(R.string.time_passed_xmin, new Object[]{Integer.valueOf(minutes)}));
                        return;
                    } else if (minutes / 60 <= 2) {
                        if (minutes % 60 < 10) {
                            chronometer.setText(context.getResources().getString(R.string.time_passed_xhour_xonemin, new Object[]{((minutes / 60) + ":0") + (minutes % 60)}));
                            return;
                        } else {
                            chronometer.setText(context.getResources().getString(R.string.time_passed_xhour_xmin, new Object[]{Integer.valueOf(minutes / 60), Integer.valueOf(minutes % 60)}));
                            return;
                        }
                    } else if (minutes / 60 <= 24) {
                        chronometer.setText(context.getResources().getString(R.string.time_passed_xhour, new Object[]{Integer.valueOf(minutes / 60)}));
                        chronometer.stop();
                        return;
                    } else {
                        chronometer.setText(context.getResources().getString(R.string.time_passed_x_days, new Object[]{Integer.valueOf((minutes / 60) / 24)}));
                        chronometer.stop();
                        return;
                    }
                }
            }
        }
    }
}
