/*
 * Builds the general settings screen from an XML resource and stores its switches in the
 * SharedPreferences file named by TAG. onCreatePreferences hides entries that don't fit the
 * running Android version or device maker. The change listener is registered only between onResume
 * and onPause. While registered, it writes each known switch back, shows or hides the headset
 * option, and warns when the OnePlus switch changes. Other screens read this same file by TAG.
 */
package com.norvivan.androidapp.activity.settings

import android.content.Context
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.Log
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import com.norvivan.androidapp.Bestandsdaten
import com.norvivan.androidapp.R
import com.norvivan.androidapp.helper.Logger

class GeneralSettingsFragment : BasePreferenceFragment(), OnSharedPreferenceChangeListener {
    override fun onAttach(context: Context) {
        super.onAttach(context)
        Logger.log(TAG, Log.DEBUG, "onAttach")
        // Called only for its side effect; the returned instance is discarded.
        Bestandsdaten.getInstance(context, false)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        Logger.log(TAG, Log.DEBUG, "onCreatePreferences")
        // Must be set before setPreferencesFromResource so the switches load from and save to the
        // file named by TAG, which NavigationTestButtonPreference also opens through
        // GeneralSettingsFragment.TAG.
        preferenceManager.sharedPreferencesName = TAG
        setPreferencesFromResource(R.xml.general_settings_preferences, rootKey)

        // Back-Button Listener
        val keyBackButton = findPreference<Preference>(
            getString(R.string.key_back_button)
        )
        // Returning true marks the click as handled; the press goes through the activity's back
        // dispatcher, so registered back callbacks run just as for the system back key.
        keyBackButton?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            requireActivity().onBackPressedDispatcher.onBackPressed()
            true
        }

        // Sound override
        val keyAndroidSoundSettings =
            findPreference<AndroidSoundButtonPreference>(
                getString(R.string.key_android_sound_settings)
            )
        // Shown only on API 26 (Oreo) and later; on API 25 and below it stays hidden.
        keyAndroidSoundSettings?.isVisible =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

        val keyOreoSoundService = findPreference<SwitchPreferenceCompat>(
            getString(R.string.key_oreo_sound_service)
        )
        if (keyOreoSoundService != null) {
            keyOreoSoundService.isVisible =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            // Show the headset option only while the override is on
            val keySoundServiceNoHeadset = findPreference<SwitchPreferenceCompat>(
                getString(R.string.key_sound_service_no_headset)
            )
            // Initial visibility follows the stored state of the override switch; later toggles
            // are handled in onSharedPreferenceChanged.
            keySoundServiceNoHeadset?.isVisible = keyOreoSoundService.isChecked
        }

        // Display xiaomi warning
        val manufacturer = Build.MANUFACTURER
        Logger.log(TAG, Log.DEBUG, "manufacturer: $manufacturer")
        val keyXiaomiPushHint = findPreference<Preference>(
            getString(R.string.key_xiaomi_push_hint)
        )
        if (keyXiaomiPushHint != null) {
            // Case-insensitive, so "Xiaomi" and "XIAOMI" both show the hint.
            val isXiaomi = manufacturer.equals("xiaomi", ignoreCase = true)
            if (isXiaomi) {
                Logger.log(TAG, Log.DEBUG, "xiaomi found")
            }
            keyXiaomiPushHint.isVisible = isXiaomi
        }
        // Underline the warning
        val text = SpannableString(
            getString(R.string.push_general_settings_xiaomi_warning)
        )
        // The span covers the whole text, from 0 to its length. This runs even when the hint entry
        // is missing, in which case the ?. assignment below does nothing.
        text.setSpan(UnderlineSpan(), 0, text.length, 0)
        keyXiaomiPushHint?.summary = text

        // OnePlus Push
        val keyOxygen = findPreference<SwitchPreferenceCompat>(getString(R.string.key_oxygen))
        if (keyOxygen != null) {
            // Needs both API 26+ and an exact, case-sensitive maker match; a value of "oneplus"
            // keeps the switch hidden.
            keyOxygen.isVisible =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manufacturer == "OnePlus"
        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with registration in onResume, so change callbacks arrive only while the screen is
        // in the foreground.
        preferenceManager.sharedPreferences?.let {
            it.unregisterOnSharedPreferenceChangeListener(this)
        }
    }

    override fun onResume() {
        super.onResume()
        preferenceManager.sharedPreferences?.let {
            it.registerOnSharedPreferenceChangeListener(this)
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        Logger.log(TAG, Log.DEBUG, "onSharedPreferenceChanged: $key")
        // getString below needs an attached fragment, so a callback that arrives after detach is
        // ignored.
        if (context == null) {
            return
        }
        // Keys are compared against resource strings in order. key!! in each branch cannot fail,
        // because key has just matched a non-null string.
        if (key == getString(R.string.key_oreo_sound_service)) {
            val pref = findPreference<SwitchPreferenceCompat>(key!!)
            if (pref != null) {
                val settings = preferenceManager.sharedPreferences
                if (settings != null) {
                    val editor = settings.edit()
                    // Writes the switch's checked state under the same key in this file; apply()
                    // saves asynchronously.
                    editor.putBoolean(key, pref.isChecked)
                    editor.apply()
                    Logger.log(
                        TAG, Log.DEBUG,
                        if (pref.isChecked) "override android sound settings true " else "override android sound settings false "
                    )
                }
                val keySoundServiceNoHeadset = findPreference<Preference>(
                    getString(R.string.key_sound_service_no_headset)
                )
                // Turning the override off hides the headset option and turning it on shows it,
                // matching the initial rule in onCreatePreferences.
                keySoundServiceNoHeadset?.isVisible = pref.isChecked
            }
        } else if (key == getString(R.string.key_sound_service_no_headset)) {
            val pref = findPreference<SwitchPreferenceCompat>(key!!)
            if (pref != null) {
                val settings = preferenceManager.sharedPreferences
                if (settings != null) {
                    val editor = settings.edit()
                    editor.putBoolean(key, pref.isChecked)
                    editor.apply()
                    Logger.log(
                        TAG,
                        Log.DEBUG,
                        if (pref.isChecked) "soundServiceNoHeadset true " else "soundServiceNoHeadset false "
                    )
                }
            }
        } else if (key == getString(R.string.key_combine_push)) {
            val pref = findPreference<SwitchPreferenceCompat>(key!!)
            if (pref != null) {
                val settings = preferenceManager.sharedPreferences
                if (settings != null) {
                    val editor = settings.edit()
                    editor.putBoolean(key, pref.isChecked)
                    editor.apply()
                }
            }
        } else if (key == getString(R.string.key_kill_push)) {
            val pref = findPreference<SwitchPreferenceCompat>(key!!)
            if (pref != null) {
                val settings = preferenceManager.sharedPreferences
                if (settings != null) {
                    val editor = settings.edit()
                    // putBoolean returns the editor, so apply() is chained directly.
                    editor.putBoolean(key, pref.isChecked)?.apply()
                }
            }
        } else if (key == getString(R.string.key_oxygen)) {
            val pref = findPreference<SwitchPreferenceCompat>(key!!)
            if (pref != null) {
                val settings = preferenceManager.sharedPreferences
                if (settings != null) {
                    val editor = settings.edit()
                    editor.putBoolean(key, pref.isChecked)?.apply()
                }
            }
            // The toast shows on every change of this switch, on or off, even when the preference
            // isn't found.
            Toast.makeText(context, R.string.oxygen_warning, Toast.LENGTH_LONG)
                .show()
        } else {
            // Changes to any other key in this file only produce an info log.
            Logger.log(TAG, Log.INFO, "No matching pref key")
        }
    }

    companion object {
        /**
         * Also serves as the SharedPreferences file name set in onCreatePreferences.
         */
        const val TAG = "GeneralSettingsFragment"
    }

}
