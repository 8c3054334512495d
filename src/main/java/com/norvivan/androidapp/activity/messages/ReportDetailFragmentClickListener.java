/*
 * Handles clicks in ReportDetailFragment, choosing the action from classId. It adds an attachment,
 * finishes the report (classId 1 and 2 both do this), dismisses the fragment, or for any other
 * value opens a PositionFragment dialog.
 */
package com.norvivan.androidapp.activity.messages;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.norvivan.androidapp.activity.PositionFragment;
import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

public final class ReportDetailFragmentClickListener implements View.OnClickListener {
    // selects which action this listener performs
    public final int classId;
    public final ReportDetailFragment fragment;

    public ReportDetailFragmentClickListener(ReportDetailFragment fragment, int i) {
        this.classId = i;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        int i = this.classId;
        ReportDetailFragment reportDetailFragment = this.fragment;
        switch (i) {
            case 0:
                reportDetailFragment.addAttachment();
                return;
            case 1:
                reportDetailFragment.finishReport();
                return;
            case 2:
                reportDetailFragment.finishReport();
                return;
            case 3:
                reportDetailFragment.dismiss();
                return;
            default:
                // The dialog is seeded with the current text of autoCompView and the fragment's
                // mUcr; it is built before the host checks, so it exists even when it is then not
                // shown.
                DialogFragment newInstance = PositionFragment.newInstance(reportDetailFragment.autoCompView.getText().toString(), reportDetailFragment.mUcr, null);
                Activity activity = reportDetailFragment.getActivity();
                if (activity == null) {
                    Logger.log("ReportDetailFragment", 6, "activity null on show positiondialog");
                } else if (activity instanceof AppCompatActivity) {
                    AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
                    Logger.log("ReportDetailFragment", 3, "AppCompatActivity");
                    if (!activity.isFinishing()) {
                        newInstance.show(appCompatActivity.getSupportFragmentManager(), "PositionFragment");
                    } else {
                        Logger.log("ReportDetailFragment", 6, "activity is finishing on show positiondialog");
                        Sentry.captureException(new Exception("Activity is finishing on show positiondialog"));
                    }
                } else {
                    Logger.log("ReportDetailFragment", 6, "not AppCompatActivity");
                    Sentry.captureException(new ClassCastException());
                }
                return;
        }
    }
}
