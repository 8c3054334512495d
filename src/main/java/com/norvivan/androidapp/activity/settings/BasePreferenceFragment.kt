/*
 * Base for the app's preference screens that turns off single-line titles on every preference
 * before a screen is installed, so long titles can wrap.
 */
package com.norvivan.androidapp.activity.settings

import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceScreen

abstract class BasePreferenceFragment : PreferenceFragmentCompat() {
    override fun setPreferenceScreen(preferenceScreen: PreferenceScreen) {
        // This runs before super, so the change is already applied when the screen is handed over.
        applyOperationsForAllPreferences(preferenceScreen)
        super.setPreferenceScreen(preferenceScreen)
    }

    companion object {
        /**
         * set that each preference can use the whole view
         */
        private fun applyOperationsForAllPreferences(preference: Preference) {
            preference.isSingleLineTitle = false
            // Groups are walked recursively, so nested categories and all their children are
            // covered too.
            if (preference is PreferenceGroup) {
                for (i in 0 until preference.preferenceCount) {
                    applyOperationsForAllPreferences(preference.getPreference(i))
                }
            }
        }
    }
}
