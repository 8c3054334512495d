/*
 * Handles view clicks by an integer id fixed at construction: id 0 installs a downloaded update,
 * id 1 opens the system app-details settings screen, and any other id does nothing.
 */
package com.norvivan.androidapp.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;


/**
 * click listener for the update snackbar action, the app settings and the button group overflow menu
 */
public final class AppUpdaterClickListener implements View.OnClickListener {
    private final int classId;
    /**
     * Its expected type depends on classId: an AppUpdater for 0 and a Context for 1; any other
     * type throws ClassCastException on click.
     */
    private final Object target;

    public AppUpdaterClickListener(int id, Object target) {
        this.classId = id;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (classId) {
            case 0: // install the downloaded update
                ((AppUpdater) target).appUpdateManager.completeUpdate();
                break;

            case 1:
                Context context = (Context) target;
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package","com.norvivan.personal", null);
                intent.setData(uri);
                // NEW_TASK lets startActivity succeed when the given Context is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;
        }
    }

}
