/*
 * Builds the alarm sound settings screen for one ucr taken from the fragment arguments, and keeps
 * every value in a SharedPreferences file of its own for that ucr. onAttach reads the notification
 * stream's maximum volume. onCreatePreferences then uses that maximum as the range and default of
 * the two volume bars, while a third bar sets alarm repetitions, shown as a time by
 * repeatResultText. The alarm behaviour and text-to-speech switches decide which dependent
 * preferences are visible, first when the screen is built and later through
 * onSharedPreferenceChanged, which is only registered between onResume and onPause. The back entry
 * hands the ucr to the parent fragment manager as a fragment result.
 */
package com.norvivan.androidapp.activity.settings

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import android.os.Bundle
import android.util.Log
import androidx.core.os.bundleOf
import androidx.preference.Preference
import androidx.preference.SeekBarPreference
import androidx.preference.SwitchPreferenceCompat
import com.norvivan.androidapp.Bestandsdaten
import com.norvivan.androidapp.R
import com.norvivan.androidapp.activity.MainActivity
import com.norvivan.androidapp.helper.DiveraNPException
import com.norvivan.androidapp.helper.Logger
import io.sentry.Sentry

class AlarmVolumeSettingsFragment : BasePreferenceFragment(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Cluster data source, fetched in onAttach and used only to build the back entry's summary; it
     * stays null until the fragment is attached.
     */
    private var bestandsdaten: Bestandsdaten? = null
    /**
     * Upper bound of the notification stream volume, set in onAttach; onAttach runs before
     * onCreatePreferences, so both volume bars can use it as their maximum and default.
     */
    private var maxVolume = 0
    /**
     * Id read from the arguments; it stays 0 when no arguments were passed, which then selects the
     * preference file ending in 0.
     */
    private var ucr = 0


    override fun onAttach(context: Context) {
        super.onAttach(context)
        Logger.log(TAG, Log.DEBUG, "onAttach")
        bestandsdaten = Bestandsdaten.getInstance(context, false)
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The volume bars are measured against the notification stream's maximum, so the same bar
        // position can mean a different share of volume on another device.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        Logger.log(TAG, Log.DEBUG, "onCreatePreferences")

        // get ucr value from bundle
        if (arguments != null) {
            // Bundle.getInt returns 0 when the key is missing, so a bundle without "ucr" behaves
            // like ucr 0.
            ucr = requireArguments().getInt("ucr")
            Logger.log(
                TAG,
                Log.ERROR,
                "arguments ucr $ucr"
            )
        } else {
            Logger.log(
                TAG,
                Log.ERROR,
                "arguments == null"
            )
            // A missing bundle is reported to Sentry but does not stop the screen; ucr then stays
            // 0.
            Sentry.captureException(DiveraNPException("arguments == null"))
        }

        // separate preference file per ucr
        val prefsName = "AlarmVolumeSettingsFragment$ucr"
        // This must be set before setPreferencesFromResource so the inflated preferences read and
        // persist their values in this per-ucr file; for example, ucr 3 uses the file
        // AlarmVolumeSettingsFragment3.
        preferenceManager.sharedPreferencesName = prefsName

        setPreferencesFromResource(R.xml.alarm_volume_preferences, rootKey)
        var title: Preference? = findPreference(getString(R.string.key_back_button))
        // cluster is null whenever bestandsdaten is null, and the summary below handles that case
        // through safe calls.
        val cluster = bestandsdaten?.getCentralCluster(ucr)

        if (title != null) {
            title.title = getString(R.string.additional_alarm_sound_settings)
            // Without a cluster name only the short name is shown, which is null when there is no
            // cluster. With a name, both are formatted through mucr_clustername.
            title.summary = if (cluster?.name == null) {
                cluster?.shortname
            } else {
                getString(R.string.mucr_clustername, cluster.name, cluster.shortname)
            }
        }
        title?.setOnPreferenceClickListener {
            // The result carries the ucr to whatever listener the parent has registered for
            // REQUEST_KEY, and it is set before the back stack is popped.
            parentFragmentManager.setFragmentResult(
                AlarmSettingsFragment.REQUEST_KEY,
                bundleOf(AlarmSettingsFragment.RESULT_KEY_UCR to ucr)
            )
            parentFragmentManager.popBackStackImmediate()
            // Returning true marks the click as handled.
            true
        }

        // get the behaviour switch, which decides whether the volume bars are shown
        val switchBehaviour: SwitchPreferenceCompat? =
            findPreference(getString(R.string.key_alarm_behaviour))

        // here the preferences are explicit get and manipulated in order to show a good state according to the switch preferences of the user
        if (switchBehaviour != null) {

            // Both volume bars are visible only while the behaviour switch is on;
            // onSharedPreferenceChanged applies the same rule when the switch is toggled later.
            if (findPreference<Preference?>(getString(R.string.key_sound_level_bar)) != null) {
                findPreference<Preference>(getString(R.string.key_sound_level_bar))!!.isVisible =
                    switchBehaviour.isChecked
            }

            if (findPreference<Preference?>(getString(R.string.key_headset_sound_level_bar)) != null) {
                findPreference<Preference>(getString(R.string.key_headset_sound_level_bar))!!.isVisible =
                    switchBehaviour.isChecked
            }
        }

        // here the seekbar is set according to the set seekbarvalue or to the maximum possible value
        val seekBar: SeekBarPreference? =
            findPreference(getString(R.string.key_sound_level_bar))
        val sharedPref = preferenceManager.sharedPreferences
        if (sharedPref != null && seekBar != null) {
            // A stored value is restored; otherwise the bar starts at the full notification
            // volume, for example 7 of 7 when the stream maximum is 7.
            if (sharedPref.contains(getString(R.string.key_sound_level_bar))) {
                val currentSeekbarPosition =
                    sharedPref.getInt(
                        getString(R.string.key_sound_level_bar),
                        maxVolume
                    )
                seekBar.value = currentSeekbarPosition
                seekBar.title =
                    getString(R.string.push_soundlevel, seekBar.value, maxVolume)
            } else {
                seekBar.value = maxVolume
                seekBar.title = getString(R.string.push_soundlevel, maxVolume, maxVolume)
            }
            // The bar's upper limit follows the stream maximum read in onAttach.
            seekBar.max = maxVolume
            seekBar.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _: Preference?, newValue: Any ->
                    Logger.log(
                        TAG,
                        Log.DEBUG,
                        "sound when seekbar changes $newValue"
                    )
                    seekBar.title =
                        getString(R.string.push_soundlevel, newValue, maxVolume)
                    // The new value is written to the per-ucr file explicitly; returning true also
                    // lets the preference accept the change.
                    val editor = sharedPref.edit()
                    editor.putInt(
                        getString(R.string.key_sound_level_bar),
                        newValue as Int
                    )
                    editor.apply()
                    true
                }
        }


        // here the seekbar is set according to the set seekbarvalue or to half of the maximum possible value
        val seekBar2: SeekBarPreference? =
            findPreference(getString(R.string.key_headset_sound_level_bar))
        val sharedPref2 = preferenceManager.sharedPreferences
        if (sharedPref2 != null && seekBar2 != null) {
            // With no stored value, the headset bar starts at half the maximum, rounded down by
            // integer division; for example, it starts at 3 when maxVolume is 7.
            if (sharedPref2.contains(getString(R.string.key_headset_sound_level_bar))) {
                val currentSeekbarPosition =
                    sharedPref2.getInt(
                        getString(R.string.key_headset_sound_level_bar),
                        maxVolume / 2
                    )
                seekBar2.value = currentSeekbarPosition
                seekBar2.title =
                    getString(R.string.push_soundlevel_headset, seekBar2.value, maxVolume)
            } else {
                seekBar2.value = maxVolume / 2
                seekBar2.title =
                    getString(R.string.push_soundlevel_headset, maxVolume / 2, maxVolume)
            }
            seekBar2.max = maxVolume
            seekBar2.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _: Preference?, newValue: Any ->
                    Logger.log(
                        TAG,
                        Log.DEBUG,
                        "headset sound when seekbar changes $newValue"
                    )
                    seekBar2.title =
                        getString(R.string.push_soundlevel_headset, newValue, maxVolume)
                    val editor = sharedPref2.edit()
                    // The headset level is stored under its own key in the same per-ucr file as
                    // the speaker level.
                    editor.putInt(
                        getString(R.string.key_headset_sound_level_bar),
                        (newValue as Int)
                    )
                    editor.apply()
                    true
                }
        }

        // here the seekbar is set regarding the repetitions of the alarm
        val seekBar3: SeekBarPreference? =
            findPreference(getString(R.string.key_alarm_repetitions))
        val sharedPref3 = preferenceManager.sharedPreferences
        if (sharedPref3 != null && seekBar3 != null) {
            // The default position is 4, which repeatResultText turns into 5 steps of 20 seconds,
            // shown as 1 minute and 40 seconds.
            if (sharedPref3.contains(getString(R.string.key_alarm_repetitions))) {
                val currentSeekbarPosition =
                    sharedPref3.getInt(getString(R.string.key_alarm_repetitions), 4)
                seekBar3.value = currentSeekbarPosition
                seekBar3.title = getString(
                    R.string.push_repeattext,
                    seekBar3.value,
                    repeatResultText(seekBar3.value)
                )
            } else {
                seekBar3.value = 4
                seekBar3.title = getString(
                    R.string.push_repeattext,
                    4,
                    repeatResultText(seekBar3.value)
                )
            }
            // Unlike the volume bars, no max is set here, so the range is whatever the preference
            // was inflated with.
            seekBar3.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _: Preference?, newValue: Any ->
                    Logger.log(
                        TAG,
                        Log.DEBUG,
                        "alarm repetition when seekbar changes $newValue"
                    )
                    // The cast to Int also smart-casts newValue, which lets the putInt below pass
                    // it without another cast.
                    seekBar3.title = getString(
                        R.string.push_repeattext,
                        newValue,
                        repeatResultText(newValue as Int)
                    )
                    val editor = sharedPref3.edit()
                    editor.putInt(
                        getString(R.string.key_alarm_repetitions),
                        (newValue)
                    )
                    editor.apply()
                    true
                }
        }

        // here the language switch is hidden according to the value of the TTS switch
        val switchEnableTTS: SwitchPreferenceCompat? =
            findPreference(getString(R.string.key_enable_alarm_TTS))
        if (switchEnableTTS != null) {
            // The German language switch is shown only while TTS is enabled.
            if (findPreference<SwitchPreferenceCompat?>(getString(R.string.key_alarm_TTS_language_german)) != null) {
                findPreference<SwitchPreferenceCompat>(getString(R.string.key_alarm_TTS_language_german))!!.isVisible =
                    switchEnableTTS.isChecked
            }
        }
    }

    override fun onPause() {
        super.onPause()
        val sharedPreferences =
            preferenceManager.sharedPreferences
        // Paired with the registration in onResume, so switch changes are handled only while the
        // screen is in the foreground.
        sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()

        // Set up a listener change
        val sharedPreferences =
            preferenceManager.sharedPreferences
        // The listener is registered on the per-ucr file chosen in onCreatePreferences, so only
        // changes in that file arrive here.
        sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * stores the changed switch values and updates the visibility of the dependent preferences
     */
    override fun onSharedPreferenceChanged(
        sharedPreferences: SharedPreferences?,
        key: String?
    ) {
        Logger.log(
            TAG,
            Log.DEBUG,
            "onSharedPreferenceChanged: $key"
        )
        // Each branch compares key with a resource string. A null key, or any other key such as
        // the seek bar keys, matches no branch and is ignored.
        when (key) {
            getString(R.string.key_alarm_behaviour) -> {
                val listenerPreferences =
                    findPreference<SwitchPreferenceCompat?>(key) ?: return
                preferenceManager.sharedPreferences?.apply {
                    val editor =
                        edit()
                    // The switch's current checked state is written back under the same key.
                    editor.putBoolean(key, listenerPreferences.isChecked)
                    editor.apply()
                    Logger.log(
                        TAG,
                        Log.DEBUG,
                        if (listenerPreferences.isChecked) "alarmBehaviour true " else "alarmBehaviour false "
                    )
                }
                if (findPreference<Preference?>(getString(R.string.key_sound_level_bar)) != null) {
                    findPreference<Preference>(getString(R.string.key_sound_level_bar))!!.isVisible =
                        listenerPreferences.isChecked
                }
                if (findPreference<Preference?>(getString(R.string.key_headset_sound_level_bar)) != null) {
                    findPreference<Preference>(getString(R.string.key_headset_sound_level_bar))!!.isVisible =
                        listenerPreferences.isChecked
                }
                // Turning the behaviour on calls MainActivity.requestDNDPermission; turning it off
                // requests nothing.
                if (listenerPreferences.isChecked) {
                    MainActivity.requestDNDPermission(context)
                }
            }
            getString(R.string.key_enable_alarm_TTS) -> {
                val listenerPreferences =
                    findPreference<SwitchPreferenceCompat?>(key) ?: return
                preferenceManager.sharedPreferences?.apply {
                    val editor =
                        edit()
                    editor.putBoolean(key, listenerPreferences.isChecked)
                    editor.apply()
                    Logger.log(
                        TAG,
                        Log.DEBUG,
                        if (listenerPreferences.isChecked) "tts true " else "tts false "
                    )
                }
                if (findPreference<Preference?>(getString(R.string.key_alarm_TTS_language_german)) != null) {
                    findPreference<Preference>(getString(R.string.key_alarm_TTS_language_german))!!.isVisible =
                        listenerPreferences.isChecked
                }
            }
            // The language switch only has its state stored; no other preference depends on it.
            getString(R.string.key_alarm_TTS_language_german) -> {
                val listenerPreferences =
                    findPreference<SwitchPreferenceCompat?>(key) ?: return
                preferenceManager.sharedPreferences?.apply {
                    val editor =
                        edit()
                    editor.putBoolean(key, listenerPreferences.isChecked)
                    editor.apply()
                }
            }
        }
    }

    /**
     * Turns a repetition bar position p into text, counting p + 1 steps of 20 seconds. Up to 3
     * steps are shown in seconds (position 2 gives 60 seconds). Multiples of 3 are shown in whole
     * minutes (position 5 gives 6 steps, 2 minutes). Other counts are shown as minutes plus the
     * leftover steps times 20 seconds (position 6 gives 7 steps, 2 minutes 20 seconds).
     */
    private fun repeatResultText(procRet: Int): String {
        var result = ""
        val selectedTime = procRet + 1
        if (selectedTime <= 3) {
            result = getString(R.string.push_repeat_seconds, selectedTime * 20)
        } else if (selectedTime % 3 == 0) {
            result = getString(R.string.push_repeat_minutes, selectedTime / 3)
        } else if (selectedTime % 3 > 0) {
            result = getString(
                R.string.push_repeat_min_and_seconds,
                selectedTime / 3,
                selectedTime % 3 * 20
            )
        }
        return result
    }

    companion object {
        const val TAG = "AlarmSoundSettingsFragment"
    }
}
