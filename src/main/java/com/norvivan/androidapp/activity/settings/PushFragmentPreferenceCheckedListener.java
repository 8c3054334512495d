/*
 * Stores a checkbox's state as a boolean preference chosen by classId. Id 0 writes
 * push_disable_alerts, and any other id writes use_old_way_of_playing_sounds and logs the new
 * value. Both use apply(), which updates the in-memory preferences at once and writes to disk
 * asynchronously.
 */
package com.norvivan.androidapp.activity.settings;

import android.content.SharedPreferences;
import android.util.Log;
import android.widget.CompoundButton;

public final class PushFragmentPreferenceCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final int classId;
    public final SharedPreferences preferences;

    public PushFragmentPreferenceCheckedListener(SharedPreferences preferences, int classId) {
        this.classId = classId;
        this.preferences = preferences;
    }

    @Override public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor editor;

        switch (this.classId) {
        case 0:
            editor = preferences.edit();
            editor.putBoolean("push_disable_alerts", isChecked);
            editor.apply();

        break;
        default:
            // The editor is opened fresh for each change, and the value stored is always
            // isChecked.
            editor = preferences.edit();
            editor.putBoolean("use_old_way_of_playing_sounds", isChecked);

            // Only the log text depends on isChecked; the stored value was already set above.
            if (isChecked) {
                Log.i("PushFragment", "use foreground way of playing sounds true use_old_way_of_playing_sounds");
            } else {
                Log.i("PushFragment", "use foreground way of playing sounds false use_old_way_of_playing_sounds");
            }

            editor.apply();

        break;
        }
    }
}
