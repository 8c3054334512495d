/*
 * Serves PushFragment both as activity-result callback and as fragment-result listener.
 * onActivityResult shows fragment.hibernation as checked on RESULT_OK while the fragment is still
 * added, then logs the returned intent's action. Any other result code is logged as an error.
 * onFragmentResult sets isAccountResultReceived and applies the Bundle's "Action" boolean to
 * alarmCheckBoxInAccount.
 */
package com.norvivan.androidapp.activity.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentResultListener;

import com.norvivan.androidapp.helper.DrawableUtil;
import com.norvivan.androidapp.helper.Logger;

public final class PushFragmentResultCallback implements ActivityResultCallback, FragmentResultListener {
    public final PushFragment fragment;
    public final Context context;

    public PushFragmentResultCallback(PushFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public void onActivityResult(Object object) {
        ActivityResult activityResult;
        // The raw callback type hands over an Object, which is cast to ActivityResult. Any code
        // other than RESULT_OK, such as RESULT_CANCELED when the user backs out, goes to the error
        // branch.
        if ((activityResult = (ActivityResult) object).getResultCode() == Activity.RESULT_OK) {
            Intent data = activityResult.getData();
            // The result can arrive after the view is gone or the fragment detached; then the tile
            // is left alone and only the log line runs.
            if (fragment.hibernation != null && fragment.isAdded()) {
                DrawableUtil.checkChange(fragment.hibernation, true, context);
            }

            Logger.log("PushFragment", Log.DEBUG, "ARL intent returned: " + ((data == null)
                    ? "data null"
                    : data.getAction()));
        } else {
            Logger.log("PushFragment", Log.ERROR, "ARL result not ok: " + activityResult.getResultCode());
        }
    }

    @Override
    public void onFragmentResult(String requestKey, Bundle result) {
        // The context given at construction must be a FragmentActivity, or this cast throws on the
        // first fragment result.
        FragmentActivity activity = (FragmentActivity) context;
        fragment.isAccountResultReceived = true;
        // A Bundle without the "Action" key reads as false, so the account checkbox is then shown
        // unchecked.
        boolean action = result.getBoolean("Action");
        DrawableUtil.checkChange(fragment.alarmCheckBoxInAccount, action, activity);
    }
}
