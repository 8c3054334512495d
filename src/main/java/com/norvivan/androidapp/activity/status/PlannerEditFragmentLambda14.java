/*
 * A Runnable with two separate jobs, chosen by classId. Case 0 sends a request for the current
 * planner event through MainActivity.actionCall, with an empty payload and code 4. Any other
 * classId handles a sponsor logo: it posts an ad-tracking record and, only if that call returns
 * HTTP 200, opens the logo's target link in a viewing activity. If no activity can open the link,
 * it shows the link in a toast instead. It waits for the server's status code, so it is meant to
 * run off the main thread; PlannerEditFragmentLambda3 starts case 0 on a new Thread.
 */
package com.norvivan.androidapp.activity.status;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Sponsor;
import com.norvivan.androidapp.service.ServiceHandler;

import io.sentry.Sentry;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlannerEditFragmentLambda14 implements Runnable {
    public final int classId;
    public final Fragment fragment;
    /**
     * Holds a MainActivity for case 0 and a Sponsor otherwise. The casts in run() depend on that
     * pairing with the fragment type.
     */
    public final Object argument;

    public PlannerEditFragmentLambda14(Fragment fragment, Object argument, int classId) {
        this.classId = classId;
        this.fragment = fragment;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.classId;
        Object argument = this.argument;
        Fragment fragment = this.fragment;
        switch (i) {
            case 0:
                PlannerEditFragment plannerEditFragment = (PlannerEditFragment) fragment;
                ((MainActivity) argument).actionCall("https://app.service.example/api/v2/user-cluster-relation-status-plans/" + plannerEditFragment.mPlannerEventId + "?ucr=" + plannerEditFragment.mUcr, 4, "", 0, MainActivity.FragmentEnum.PLANEREDIT);
                return;
            default:
                StatusgeberActivityFragment statusgeberActivityFragment = (StatusgeberActivityFragment) fragment;
                Sponsor sponsor = (Sponsor) argument;
                Sponsor.Logo logo = sponsor.logo;
                ServiceHandler serviceHandler = new ServiceHandler(statusgeberActivityFragment.getContext());
                JSONObject jsonObject = new JSONObject();
                try {
                    // The payload is an object with the key "Ad" holding the logo id. A JSON
                    // failure is only logged, and the request is still sent with whatever the
                    // object holds.
                    jsonObject.put("Ad", logo.id);
                } catch (JSONException e) {
                    Logger.log("S_G_ActivityFragment", 6, "JSON " + e, e);
                }
                // The status code is the second element of the returned pair. Any status other
                // than 200 ends the run silently, so the link opens only after the tap has been
                // recorded.
                if (((Integer) serviceHandler.makeServicePostCall("https://app.service.example/api/ad-tracking", jsonObject).second).intValue() == 200) {
                    String target = logo.target;
                    // A blank or whitespace-only target is logged and not opened.
                    if (!target.trim().isEmpty()) {
                        // A detached fragment cannot start an activity, so this case is reported
                        // to Sentry and the run stops.
                        if (statusgeberActivityFragment.isDetached()) {
                            Logger.log("S_G_ActivityFragment", 6, "sg af detached ");
                            Sentry.captureException(new IllegalStateException("STGAF detached!"));
                            return;
                        }
                        Intent data = new Intent("android.intent.action.VIEW").setData(Uri.parse(target));
                        try {
                            statusgeberActivityFragment.startActivity(data);
                            return;
                        } catch (ActivityNotFoundException e2) {
                            Logger.log("S_G_ActivityFragment", 6, "sponsor: " + e2);
                            // Because this code runs on a worker thread, runOnUiThread is used to
                            // show the long toast. The toast is skipped if the activity is gone or
                            // the fragment is no longer added.
                            FragmentActivity activity = statusgeberActivityFragment.getActivity();
                            if (activity == null || !statusgeberActivityFragment.isAdded()) {
                                return;
                            }
                            statusgeberActivityFragment.getActivity().runOnUiThread(() -> Toast.makeText(activity, sponsor.logo.target, Toast.LENGTH_LONG).show());
                            return;
                        }
                    }
                    Logger.log("S_G_ActivityFragment", 3, "Sponsor empty!" + target);
                    return;
                }
                return;
        }
    }
}
