/*
 * Handles a dialog button by classId. Id 0 dismisses the dialog and asks the fragment's fcmUtil to
 * deactivate, passing the activity and bestandsdaten. Any other id dismisses the dialog and
 * launches the system screen for managing unused-app restrictions through the fragment's
 * activityResultLauncher.
 */
package com.norvivan.androidapp.activity.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.IntentCompat;
import androidx.fragment.app.FragmentActivity;

import com.norvivan.androidapp.helper.Logger;

public final class PushFragmentDialogButtonListener implements DialogInterface.OnClickListener {
    public final PushFragment fragment;
    public final FragmentActivity activity;
    public final int classId;

    public PushFragmentDialogButtonListener(PushFragment fragment, FragmentActivity activity, int classId) {
        this.classId = classId;
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override public final void onClick(DialogInterface d, int i) {
        switch (this.classId) {
            case 0:
                d.dismiss();
                fragment.fcmUtil.deactivateFCMClicked(activity, fragment.bestandsdaten);
                break;
            default:
                d.dismiss();
                // The restrictions intent is built for the running activity's own package name.
                Intent intent = IntentCompat.createManageUnusedAppRestrictionsIntent(fragment.requireContext(), activity.getPackageName());
                // Without a registered launcher, nothing is opened and only an error is logged,
                // although the dialog is already dismissed.
                if (fragment.activityResultLauncher != null) {
                    fragment.activityResultLauncher.launch(intent);
                } else {
                    Logger.log("PushFragment", Log.ERROR, "activityResultLauncher == null!");
                }
        }
    }
}
