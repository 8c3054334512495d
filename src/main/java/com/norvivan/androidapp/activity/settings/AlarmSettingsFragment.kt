/*
 * Shows the alarm settings screen for one numbered configuration, `mUcr`, and keeps each control
 * bound to its own SharedPreferences file named after a screen plus that number. The sound row
 * opens SoundAlarmFragment as a dialog in the child fragment manager, and a result sent back under
 * "ALARM_RQ" refreshes the sound label. The volume and popup rows replace the parent's content
 * container with their detail fragment, hide the activity's app bar and push onto the back stack.
 * The two switches are found in onCreateView but only loaded and wired in onResume, so
 * onCreateView must run first.
 */
package com.norvivan.androidapp.activity.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentResultListener
import androidx.fragment.app.FragmentTransaction

import com.norvivan.androidapp.R
import com.norvivan.androidapp.activity.MainActivity
import com.norvivan.androidapp.helper.Logger

class AlarmSettingsFragment : AbstractANEMSettingsFragment() {


    /**
     * Runs when a child fragment posts a result; it refreshes the label from `sp`, so it must not
     * fire before onCreateView has set `sp`.
     */
    val mFragmentResultListener =
        FragmentResultListener { requestKey, _ ->
            Logger.log(
                "AlarmSettingsFragment",
                Log.DEBUG,
                "onFragmentResult " + requestKey
            )
            // Results under any other key are logged and otherwise ignored.
            if (requestKey == "ALARM_RQ") {
                setSelectedSoundText()
            }
        }

    /**
     * Points at the preference file "SoundAlarmFragment" + mUcr, which holds the chosen alarm
     * sound; set in onCreateView.
     */
    lateinit var sp: SharedPreferences
    /**
     * Loaded and wired in onResume from "AlarmVolumeSettingsFragment" + mUcr.
     */
    lateinit var switchLoudAlarm: SwitchCompat

    /**
     * Loaded and wired in onResume from "AlarmPopupSettingsFragment" + mUcr.
     */
    lateinit var switchAlarmPopupSettings: SwitchCompat


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view =
            inflater.inflate(R.layout.fragment_alarm_settings, container, false)

        Logger.log(TAG, Log.DEBUG, "ucr " + mUcr)

        appSound = view.findViewById(R.id.app_sound)
        // The file name carries mUcr, so each configuration number keeps its own sound choice; for
        // example, mUcr 2 reads "SoundAlarmFragment2".
        sp = requireContext().getSharedPreferences(
            "SoundAlarmFragment" + mUcr,
            Context.MODE_PRIVATE
        )
        // Must come after `sp` is assigned, because the lateinit `sp` would throw if read earlier.
        setSelectedSoundText()

        appSound.setOnClickListener {
            Logger.log(
                "SoundAlarmFragment",
                Log.DEBUG,
                "newInstance: " + mUcr
            )
            val sAlarm = SoundAlarmFragment()
            val args = Bundle()
            args.putInt("ucr", mUcr)
            sAlarm.arguments = args
            Logger.log(
                TAG,
                Log.DEBUG,
                "openSoundFragment ALARM_RQ"
            )
            val cf = childFragmentManager
            Log.i(TAG, "post getChild")
            // Registering again on each tap replaces the earlier listener for "ALARM_RQ". Tying it
            // to this fragment's lifecycle keeps results from being delivered while the fragment
            // is stopped.
            cf.setFragmentResultListener("ALARM_RQ", this, mFragmentResultListener)
            // Shown in the child manager, so the result listener registered there receives the
            // dialog's "ALARM_RQ" result.
            sAlarm.show(cf, "SOUND_TAG")
        }

        val rlAlarmVolumeSettings = view.findViewById<RelativeLayout>(R.id.rlAlarmVolumeSettings)
        rlAlarmVolumeSettings.setOnClickListener {
            Logger.log(
                "AlarmSoundSettingsFragment",
                Log.DEBUG,
                "newInstance " + mUcr
            )
            val alarmSoundSettingsFragment = AlarmVolumeSettingsFragment()
            val args = Bundle()
            args.putInt("ucr", mUcr)
            alarmSoundSettingsFragment.arguments = args
            val fragmentTransaction: FragmentTransaction = parentFragmentManager.beginTransaction()
            fragmentTransaction.replace(
                R.id.contentFragment,
                alarmSoundSettingsFragment,
                "DETAIL_TAG"
            )
            // Back navigation pops this transaction and returns to this settings screen.
            fragmentTransaction.addToBackStack("BACK_STACK")
            // If no activity is attached, the app bar is left as it is, but the transaction is
            // still committed.
            val mainActivity = activity as MainActivity?
            if (mainActivity != null) {
                mainActivity.showAppbar(false)
            } else {
                Logger.log(
                    TAG,
                    Log.ERROR,
                    "cf: MainActivity null"
                )
            }
            fragmentTransaction.commit()
        }

        switchLoudAlarm = view.findViewById(R.id.switchLoudAlarm)


        val rlAlarmPopupSettings = view.findViewById<RelativeLayout>(R.id.rlAlarmPopupSettings)
        rlAlarmPopupSettings.setOnClickListener {
            Logger.log(
                "AlarmPopupSettingsFragment",
                Log.DEBUG,
                "newInstance " + mUcr
            )
            val alarmPopupSettingsFragment = AlarmPopupSettingsFragment()
            val args = Bundle()
            args.putInt("ucr", mUcr)
            alarmPopupSettingsFragment.arguments = args
            val fragmentTransaction: FragmentTransaction = parentFragmentManager.beginTransaction()
            fragmentTransaction.replace(
                R.id.contentFragment,
                alarmPopupSettingsFragment,
                "DETAIL_TAG"
            )
            fragmentTransaction.addToBackStack("BACK_STACK")
            // Same null handling as the volume row: log, then commit anyway.
            val mainActivity = activity as MainActivity?
            if (mainActivity != null) {
                mainActivity.showAppbar(false)
            } else {
                Logger.log(
                    TAG,
                    Log.ERROR,
                    "cf: MainActivity null"
                )
            }
            fragmentTransaction.commit()
        }

        switchAlarmPopupSettings = view.findViewById(R.id.switchPopup)


        return view
    }

    /**
     * Wiring happens here rather than in onCreateView, so the switches are reloaded from storage
     * each time the screen comes back, for example after returning from a detail fragment.
     */
    override fun onResume() {
        super.onResume()
        Logger.log(
            TAG,
            Log.DEBUG,
            "onResume called"
        )

        // A different file from `sp`; the loud-alarm flag is stored alongside the volume settings
        // for this mUcr.
        val sp = requireContext().getSharedPreferences(
            "AlarmVolumeSettingsFragment" + mUcr,
            Context.MODE_PRIVATE
        )

        // Alarm Behaviour
        switchLoudAlarm.setOnCheckedChangeListener { _, isChecked ->
            val editor = sp.edit()
            editor.putBoolean(
                getString(R.string.key_alarm_behaviour),
                isChecked
            )
            editor.apply()
        }
        // The listener is already attached, so if the stored value differs from the current
        // checked state, this assignment fires it and writes that same value back.
        switchLoudAlarm.isChecked =
            sp.getBoolean(
                getString(R.string.key_alarm_behaviour),
                false
            )

        // The popup flag defaults to true when nothing has been stored yet, unlike the loud-alarm
        // flag, which defaults to false.
        val spPopup = requireContext().getSharedPreferences(
            "AlarmPopupSettingsFragment" + mUcr,
            Context.MODE_PRIVATE
        )

        // Alarm Popup
        switchAlarmPopupSettings.isChecked =
            spPopup.getBoolean(
                getString(R.string.key_alarm_popup),
                true
            )

        // Attached after the stored value is loaded, so loading does not trigger a write.
        switchAlarmPopupSettings.setOnCheckedChangeListener { _, isChecked ->
            val editor = spPopup.edit()
            editor.putBoolean(
                getString(R.string.key_alarm_popup),
                isChecked
            )
            // apply() writes asynchronously and does not report failure.
            editor.apply()
        }

    }




    /**
     * Picks one of three label forms: custom sound, named built-in sound, or deactivated.
     */
    fun setSelectedSoundText() {
        // With nothing stored, the value is 1, so the first built-in alarm sound is shown.
        val i = sp.getInt("alarmsound", 1)
        // A custom sound wins over any stored number, even 0.
        if (sp.getBoolean("customalarmsound", false)) appSound.setText(R.string.push_alarmsound_text_custom)
        else if (i > 0) {
            Log.i(TAG, "alarmSound $i")
            var ring = ""
            // Codes come in groups: 1–9, 21–22, 31–33 and 40–49. Any other positive value, such as
            // 50, falls back to the alarm 1 name.
            when (i) {
                21 -> ring = getString(R.string.settings_sound_swissphone_1)
                22 -> ring = getString(R.string.settings_sound_swissphone_2)
                1 -> ring = getString(R.string.settings_sound_alarm_1)
                2 -> ring = getString(R.string.settings_sound_alarm_2)
                3 -> ring = getString(R.string.settings_sound_alarm_3)
                4 -> ring = getString(R.string.settings_sound_alarm_4)
                5 -> ring = getString(R.string.settings_sound_alarm_5)
                6 -> ring = getString(R.string.settings_sound_alarm_6)
                7 -> ring = getString(R.string.settings_sound_alarm_7)
                8 -> ring = getString(R.string.settings_sound_alarm_8)
                9 -> ring = getString(R.string.settings_sound_alarm_9)
                31 -> ring = getString(R.string.settings_sound_motorola_1)
                32 -> ring = getString(R.string.settings_sound_motorola_2)
                33 -> ring = getString(R.string.settings_sound_motorola_3)
                40 -> ring = getString(R.string.settings_sound_beeper_10)
                41 -> ring = getString(R.string.settings_sound_beeper_1)
                42 -> ring = getString(R.string.settings_sound_beeper_2)
                43 -> ring = getString(R.string.settings_sound_beeper_3)
                44 -> ring = getString(R.string.settings_sound_beeper_4)
                45 -> ring = getString(R.string.settings_sound_beeper_5)
                46 -> ring = getString(R.string.settings_sound_beeper_6)
                47 -> ring = getString(R.string.settings_sound_beeper_7)
                48 -> ring = getString(R.string.settings_sound_beeper_8)
                49 -> ring = getString(R.string.settings_sound_beeper_9)
                else -> ring = getString(R.string.settings_sound_alarm_1)
            }
            // Inserts the sound name into the normal-sound format string.
            appSound.text = getString(R.string.push_alarmsound_text_normal, ring)
        } else appSound.setText(R.string.push_alarmsound_text_deactivated)
    }

    /**
     * TAG tags this class's log lines; the other two constants are not read in this class.
     */
    companion object {
        private const val TAG = "AlarmSettingsFragment"
        const val REQUEST_KEY = "ALARM_SETTINGS_RQ"
        const val RESULT_KEY_UCR = "ucr"
    }

}
