/*
 * Shows a button-styled preference that, when clicked, opens the system notification settings page
 * for this app, identified by its package name.
 */
package com.norvivan.androidapp.activity.settings

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.util.Log
import androidx.preference.Preference
import com.norvivan.androidapp.R
import com.norvivan.androidapp.helper.Logger

class AndroidSoundButtonPreference(context: Context, attrs: AttributeSet) :
    Preference(context, attrs) {
    override fun onClick() {
        Logger.log(TAG, Log.DEBUG, "androidSoundSettings clicked!")
        // open android sound settings
        val intent = Intent("android.settings.APP_NOTIFICATION_SETTINGS")
        // The package extra tells the settings page which app's notification settings to open.
        intent.putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
        context.startActivity(intent)
    }

    init {
        layoutResource = R.layout.button_preference
    }

    companion object {
        private const val TAG = "AndroidSoundButtonPreference"
    }
}
