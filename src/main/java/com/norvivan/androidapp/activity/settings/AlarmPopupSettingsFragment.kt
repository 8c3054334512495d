/*
 * Alarm popup preference screen for one unit, kept in a preferences file of its own that is named
 * after the unit. onCreatePreferences loads the XML, labels the back entry with the cluster name,
 * scales the display time slider and sets the first visibility of the dependent entries.
 * onSharedPreferenceChanged then reacts to switch changes only while the fragment is resumed,
 * because the listener is registered in onResume and removed in onPause. updateFieldVisibility is
 * shared by both paths, so the popup time, hint, details and group entries appear only when the
 * main popup switch is on.
 */
package com.norvivan.androidapp.activity.settings

import android.content.SharedPreferences
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.Log

import androidx.core.content.edit
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference
import androidx.preference.SwitchPreferenceCompat

import com.norvivan.androidapp.Bestandsdaten
import com.norvivan.androidapp.R
import com.norvivan.androidapp.helper.DiveraNPException
import com.norvivan.androidapp.helper.Logger
import com.norvivan.androidapp.helper.PushUtil

import io.sentry.Sentry

class AlarmPopupSettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {
    private var ucr: Int = 0
    private val bestandsdaten by lazy { Bestandsdaten.getInstance(context, false) }
    private val seekBarInterval = 5

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        Logger.log(TAG, Log.DEBUG, "onCreatePreferences")

        // Without arguments ucr stays 0, the problem is logged and reported to Sentry, and the
        // screen then uses the file for unit 0.
        arguments?.let { ucr = requireArguments().getInt("ucr") }
            ?: Logger.log(TAG, Log.ERROR, "arguments == null").also { Sentry.captureException(DiveraNPException("arguments == null")) }

        // The file name must be set before setPreferencesFromResource so the inflated preferences
        // read and write that file; for ucr 3 it is AlarmPopupSettingsFragment3.
        preferenceManager.apply {
            sharedPreferencesName ="$TAG$ucr"
        }

        setPreferencesFromResource(R.xml.alarm_popup_preferences, rootKey)

        val backButton: Preference? = findPreference(getString(R.string.key_back_button))
        val centralCluster = bestandsdaten?.getCentralCluster(ucr)
        backButton?.let {
            it.setTitle(getString(R.string.additional_alarm_popup_settings))
            it.setSummary(if (centralCluster?.name == null) centralCluster?.shortname else getString(R.string.mucr_clustername, centralCluster.name, centralCluster.shortname))
        }
        // Returning true marks the click as handled after the activity's back navigation is
        // triggered.
        backButton?.setOnPreferenceClickListener { requireActivity().onBackPressedDispatcher.onBackPressed(); true }

        findPreference<SwitchPreferenceCompat>(getString(R.string.key_alarm_popup))?.let { preference ->
            updateFieldVisibility(preference.isChecked)
        }

        // The slider counts in steps of seekBarInterval minutes: a value of 3 is titled 15
        // minutes, and 0 selects the endless text.
        findPreference<SeekBarPreference>(getString(R.string.key_popup_time))?.let{ seekBar ->
            val i = seekBar.value * seekBarInterval
            seekBar.title = if (i == 0) getString(R.string.displaytime_text_endless) else getString(R.string.displaytime_text_minutes, i.toString())
            preferenceManager.sharedPreferences?.let { sharedPreferences ->
                seekBar.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                    val updatedValue = (newValue as Int) * seekBarInterval
                    seekBar.title = if (updatedValue == 0) getString(R.string.displaytime_text_endless) else getString(R.string.displaytime_text_minutes, updatedValue.toString())
                    // The stored value is the scaled minute count, for example 15 for step 3, and
                    // returning true lets the slider accept the new step.
                    sharedPreferences.edit().putInt(getString(R.string.key_popup_time), (newValue * seekBarInterval)).apply()
                    true
                }
            }
        }

        findPreference<Preference>(getString(R.string.key_alarm_popup_hint))?.let {
            val spanStr = SpannableString(getString(R.string.push_settings_popupwarning))
            // The span runs over the full text, so the whole hint summary is underlined.
            spanStr.setSpan(UnderlineSpan(), 0, spanStr.length, 0)
            it.summary = spanStr
        }

        // The details and group switches are both set from their stored boolean, which is off when
        // the key is absent.
        findPreference<SwitchPreferenceCompat>(getString(R.string.key_alarm_popup_details))?.let { preference ->
            preferenceManager.sharedPreferences?.let { preference.isChecked = it.getBoolean(preference.key, false) }
        }

        findPreference<SwitchPreferenceCompat>(getString(R.string.key_alarm_popup_group))?.let { preference ->
            preferenceManager.sharedPreferences?.let { preference.isChecked = it.getBoolean(preference.key, false) }
        }
    }

    override fun onPause() {
        super.onPause()
        preferenceManager.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        preferenceManager.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        Logger.log(TAG, Log.DEBUG, "onSharedPreferenceChanged: $key")
        // A null key matches none of the branches, since getString never returns null, so the
        // key!! inside each branch cannot throw.
        when (key) {
            getString(R.string.key_alarm_popup) -> {
                findPreference<SwitchPreferenceCompat>(key!!)?.let { preference ->
                    preferenceManager.sharedPreferences?.let { prefs ->
                        prefs.edit {
                            putBoolean(key, preference.isChecked)
                        }
                        Logger.log(TAG, Log.DEBUG, if (preference.isChecked) "popup true " else "popup false ")
                    }
                    updateFieldVisibility(preference.isChecked)
                }
                // The over-other-apps dialog is offered only when the switch has just been turned
                // on, not when it is turned off.
                if (sharedPreferences?.getBoolean(key, false) == true) {
                    context?.let { context -> PushUtil().showDisplayOverOtherAppsDialog(context) }
                }
                return
            }

            getString(R.string.key_alarm_popup_details) -> {
                findPreference<SwitchPreferenceCompat>(key!!)?.let { preference ->
                    preference.preferenceManager.sharedPreferences?.edit {
                        putBoolean(key, preference.isChecked)
                    }
                }
                return
            }

            getString(R.string.key_alarm_popup_group) -> {
                findPreference<SwitchPreferenceCompat>(key!!)?.let { preference ->
                    preference.preferenceManager.sharedPreferences?.edit {
                        putBoolean(key, preference.isChecked)
                    }
                }
                return
            }
        }
    }

    /**
     * All four entries share one visibility, and any entry missing from the loaded XML is skipped
     * by the null-safe call.
     */
    private fun updateFieldVisibility(isChecked: Boolean) {
        val popupTimePreference = findPreference<Preference>(getString(R.string.key_popup_time))
        val hintPreference = findPreference<Preference>(getString(R.string.key_alarm_popup_hint))
        val detailsPreference = findPreference<Preference>(getString(R.string.key_alarm_popup_details))
        val groupPreference = findPreference<Preference>(getString(R.string.key_alarm_popup_group))

        popupTimePreference?.isVisible = isChecked
        hintPreference?.isVisible = isChecked
        detailsPreference?.isVisible = isChecked
        groupPreference?.isVisible = isChecked
    }

    companion object {
        private const val TAG = "AlarmPopupSettingsFragment"
    }
}
