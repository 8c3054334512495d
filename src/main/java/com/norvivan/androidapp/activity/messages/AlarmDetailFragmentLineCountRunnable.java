/*
 * Adjusts the header and the bottom drawable of one of two text blocks on the alarm detail screen
 * according to how many lines the text currently has. classId 0 checks the message text against a
 * limit of 8 lines, and any other value checks the report text against 4. Over the limit, the
 * header switches to its scroll variant and a horizontal-dots drawable is placed under the text;
 * otherwise the drawable is cleared and the plain header restored.
 */
package com.norvivan.androidapp.activity.messages;

import android.util.Log;

import com.norvivan.androidapp.R;

public final class AlarmDetailFragmentLineCountRunnable implements Runnable {
    private final int classId;
    private final AlarmDetailFragment fragment;

    public AlarmDetailFragmentLineCountRunnable(AlarmDetailFragment fragment, int classId) {
        this.classId = classId;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (classId) {
            case 0:
                // getLineCount depends on the TextView's current layout, so the count is only
                // meaningful once the text has been laid out.
                Log.i("AlarmDetailFragment", "getline " + this.fragment.message.getLineCount());
                // Exactly 8 lines is not over the limit and takes the else branch; 9 lines gets
                // the scroll header and dots.
                if (this.fragment.message.getLineCount() > 8) {
                    this.fragment.messageTV.setText(R.string.alarmdetails_msg_scroll);
                    this.fragment.message.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_dots_horizontal_white_36dp);
                } else {
                    this.fragment.message.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    this.fragment.messageTV.setText(R.string.alarmdetails_msg);
                }
                break;
            default:
                Log.i("AlarmDetailFragment", "getline " + this.fragment.reportingTV.getLineCount());
                // The report uses a lower limit: 4 lines stays plain, 5 switches to the scroll
                // variant.
                if (this.fragment.reportingTV.getLineCount() > 4) {
                    this.fragment.reportingHeader.setText(R.string.alarmdetails_report_scroll);
                    this.fragment.reportingTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_dots_horizontal_white_36dp);
                } else {
                    this.fragment.reportingTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    this.fragment.reportingHeader.setText(R.string.alarmdetails_report);
                }
                break;
        }
    }
}
