/*
 * Dispatches one View click to one of five actions chosen by classId. On each click, target and
 * extra are cast back to the types that action needs. Id 0 opens the app-details screen in system
 * settings when notification posting is not granted, 1 opens the URL held in extra, 2 shows a
 * management web view dialog, and 3 flips a stored boolean and redraws the clicked tile. Any other
 * id stops playback in a sound dialog, posts an empty fragment result and closes the dialog. If
 * classId is paired with the wrong objects, the ClassCastException only shows up when the view is
 * clicked.
 */
package com.norvivan.androidapp.activity.settings;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.activity.messages.WebviewFragment;
import com.norvivan.androidapp.helper.DrawableUtil;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.UCR;

public final class PushFragmentActionClickListener implements View.OnClickListener {
    /**
     * target and extra are untyped, and what they hold depends entirely on classId; each case in
     * onClick casts them to the types it expects.
     */
    public final Object target;
    public final Object extra;
    public final int classId;

    public PushFragmentActionClickListener(Object target, int classId, Object extra) {
        this.classId = classId;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void onClick(View v) {
        switch (this.classId) {
        case 0:
            PushFragment fragment = (PushFragment) this.target;
            FragmentActivity activity = (FragmentActivity) this.extra;
            // Only a missing permission leads anywhere; if POST_NOTIFICATIONS is already granted,
            // the click does nothing.
            if (ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent();
                // Sends the user to the details page of a fixed package name in system settings,
                // where notifications can be switched on, because that page is reached through an
                // Intent rather than a permission prompt.
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", "com.norvivan.personal", null));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }

        break;
        case 1:
            Fragment logoutFragment = (Fragment) this.target; // LogoutFragment
            String supportURL = (String) this.extra;
            // The URL comes from extra unchecked; if no installed app handles the parsed Uri,
            // startActivity throws ActivityNotFoundException.
            logoutFragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(supportURL)));

        break;
        case 2:
            Fragment logoutFragment2 = (Fragment) this.target; // LogoutFragment
            UCR tmpUCR = (UCR) this.extra;
            // The cluster is looked up for the active UCR held statically in MainActivity, not for
            // tmpUCR, so tmpUCR only decides whether the cluster page may be used.
            Cluster cluster = MainActivity.bestandsdaten.getCentralCluster(MainActivity.bestandsdaten.activeUCR);

            // The cluster page is chosen only when tmpUCR is non-null, isSuper() is true and a
            // cluster was found; any other combination falls back to the local page. Both branches
            // send the active UCR as params, so an active UCR of 42 yields "ucr=42".
            if (tmpUCR != null && tmpUCR.isSuper() && cluster != null) {
                String url = "https://app.vendor.example/centralmanagement/index-cluster.html?cluster_id=" + cluster.id;
                String params = "ucr=" + MainActivity.bestandsdaten.activeUCR;
                // Both branches show the dialog with the same title resource and tag, so only the
                // URL differs between them.
                WebviewFragment.newInstance(url, params, logoutFragment2.getString(R.string.webview_localmanagement)).show(logoutFragment2.getFragmentManager().beginTransaction(), "DIALOG_TAG");
            } else {
                String url = "https://app.vendor.example/localmanagement/index.html";
                String params = "ucr=" + MainActivity.bestandsdaten.activeUCR;
                WebviewFragment.newInstance(url, params, logoutFragment2.getString(R.string.webview_localmanagement)).show(logoutFragment2.getFragmentManager().beginTransaction(), "DIALOG_TAG");
            }

        break;
        case 3:
            SharedPreferences sharedPref = (SharedPreferences) this.target;
            FragmentActivity activity2 = (FragmentActivity) this.extra;
            // A missing key reads as true, so on a fresh install the first click stores false and
            // logs that the loud alarm is turned off.
            boolean prevValue = sharedPref.getBoolean("alarmbehaviourtile", true);
            boolean newValue = !prevValue;
            Log.i("PushFragment", newValue ? "turning loud alarm on" : "turning loud alarm off");
            // commit() writes synchronously, so the new value is already persisted before the tile
            // is redrawn below.
            sharedPref.edit().putBoolean("alarmbehaviourtile", newValue).commit();
            // The preference flips whatever kind of view was clicked; only the tile's redraw
            // depends on it being a TextView, and any other view just logs an error.
            if (v instanceof TextView) {
                TextView tileView = (TextView) v;
                DrawableUtil.checkChange(tileView, newValue, activity2, true);
            } else {
                Logger.log("PushFragment", Log.ERROR, "tileLoud view not textview");
            }

        break;
        default:
            SoundAbstractFragment soundFragment = (SoundAbstractFragment) target;
            String key = (String) this.extra;

            // Stop current playback
            if (soundFragment.mp != null) {
                soundFragment.mp.stop();
            }

            // Pass an empty result back under the request key
            Bundle result = new Bundle();
            // extra supplies the request key, and a listener registered under that key on this
            // dialog's parent fragment manager receives the empty Bundle.
            soundFragment.getParentFragmentManager().setFragmentResult(key, result);

            // Close the dialog
            soundFragment.dismiss();
        }
    }
}
