/*
 * Routes clicks in the push settings to an action chosen by classId. Ids 0, 2, 4, 8, 9, 10 and 11
 * open help pages in a browser, 1 opens the system settings for notification policy access, 3
 * starts DokiActivity in a new task, and 5 swaps in GeneralSettingsFragment. Id 6 calls fcmUtil's
 * activateFCMClicked and 7 recreates the notification channel. Any other id may show
 * AccountDialog. The fragment given at construction supplies context, fragment managers, fcmUtil
 * and bestandsdaten for all of these.
 */
package com.norvivan.androidapp.activity.settings;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.User;

import dev.doubledot.doki.ui.DokiActivity;

public final class PushFragmentLinkClickListener implements View.OnClickListener {
    public final PushFragment fragment;
    public final int classId;

    public PushFragmentLinkClickListener(PushFragment fragment, int classId) {
        this.classId = classId;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        switch (this.classId) {
            case 0:
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.vendor.example/x/5obvAg")));
                break;
            case 1:
                fragment.startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
                break;
            case 2:
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.vendor.example/x/pAGrBg")));
                break;
            case 3:
                Intent intent = new Intent(fragment.getActivity(), DokiActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                fragment.startActivity(intent);
                break;
            case 4:
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.vendor.example/x/pAGrBg")));
                break;
            case 5:
                final Fragment fragment2 = new GeneralSettingsFragment();
                FragmentTransaction transaction2 = fragment.getParentFragmentManager().beginTransaction();
                // Replaces whatever fills contentFragment and records the step on the back stack,
                // so Back returns to this push screen.
                transaction2.replace(R.id.contentFragment, fragment2, "DETAIL_TAG");
                transaction2.addToBackStack("BACK_STACK");
                MainActivity activity;
                // The cast assumes the host is a MainActivity. If getActivity() returns null, only
                // an error is logged, the app bar stays as it is, and the transaction still
                // commits.
                if ((activity = (MainActivity) fragment.getActivity()) != null) {
                    activity.showAppbar(false);
                } else {
                    Logger.log("PushFragment", Log.ERROR, "cf: MainActivity null");
                }
                transaction2.commit();
                break;
            case 6:
                // requireActivity() throws IllegalStateException if the fragment is no longer
                // attached, so this case fails loudly rather than passing null on.
                fragment.fcmUtil.activateFCMClicked(fragment.requireActivity(), fragment.bestandsdaten);
                break;
            case 7:
                // Recreates the notification channel with the flag set to true, then confirms with
                // a long toast.
                fragment.bestandsdaten.createNotificationChannel(true);
                Toast.makeText(fragment.getContext(), R.string.push_setting_channelreset_toast, Toast.LENGTH_LONG).show();
                break;
            case 8:
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.vendor.example/x/pAGrBg")));
                break;
            case 9:
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.vendor.example/x/pAGrBg")));
                break;
            case 10:
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.vendor.example/x/pAGrBg")));
                break;
            case 11:
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.vendor.example/x/pAGrBg")));
                break;
            default:
                User user = fragment.bestandsdaten.getCentralUser();
                // Acts only when a central user exists and its pushAlarm is false; a null user or
                // an active pushAlarm makes the click do nothing.
                if (user != null && !user.pushAlarm) {
                    Toast.makeText(fragment.getContext(), R.string.push_checklist_alarm_toast, Toast.LENGTH_LONG).show();
                    // A new AccountDialog is created on each such click and shown on the parent
                    // fragment manager under the tag "AccountDialog".
                    AccountDialog mAccountDialog = new AccountDialog();
                    mAccountDialog.show(fragment.getParentFragmentManager(), "AccountDialog");
                }
        }
    }
}
