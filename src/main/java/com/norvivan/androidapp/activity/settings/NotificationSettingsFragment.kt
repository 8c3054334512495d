/*
 * Shows the chosen notification sound on the settings screen and opens the sound picker when it is
 * tapped. The label is rebuilt from a SharedPreferences file whose name is "SoundMessageFragment"
 * followed by mUcr. mFragmentResultListener rebuilds it whenever a fragment result arrives.
 */
package com.norvivan.androidapp.activity.settings

import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentResultListener
import com.norvivan.androidapp.R

class NotificationSettingsFragment : AbstractANEMSettingsFragment() {
	lateinit var sp: SharedPreferences

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
	): View? {
		val view = inflater.inflate(R.layout.fragment_ne_settings, container, false)
		// app sound
		appSound = view.findViewById(R.id.app_sound)
		// sp must be assigned before setSelectedSoundText; calling that method earlier fails on
		// the uninitialised lateinit property.
		sp = requireContext().getSharedPreferences(
			"SoundMessageFragment" + mUcr, 0
		)
		setSelectedSoundText()
		appSound.setOnClickListener(PushFragmentSoundClickListener(2, this))
		return view
	}

	fun setSelectedSoundText() {
		// Defaults to sound 1 when the key is missing.
		val selectedSound = sp.getInt("messagesound", 1)
		Log.i("NotificationSettingsFrg", "notification sound $selectedSound")
		val isCustomSound = sp.getBoolean("custommsgsound", false)
		// The custom flag takes priority over the stored number.
		if (isCustomSound) {
			appSound.setText(R.string.push_messagesound_text_custom)
		} else {
			// E.g. 3 gives the normal text with sound 3's name; 9 falls back to sound 1's name; 0
			// or below shows the deactivated text.
			if (selectedSound > 0) {
				var chosenSound = getString(R.string.settings_sound_message_1)
				when (selectedSound) {
					1 -> chosenSound = getString(R.string.settings_sound_message_1)
					2 -> chosenSound = getString(R.string.settings_sound_message_2)
					3 -> chosenSound = getString(R.string.settings_sound_message_3)
					4 -> chosenSound = getString(R.string.settings_sound_message_4)
					5 -> chosenSound = getString(R.string.settings_sound_message_5)
					6 -> chosenSound = getString(R.string.settings_sound_message_6)
					7 -> chosenSound = getString(R.string.settings_sound_message_7)
					8 -> chosenSound = getString(R.string.settings_sound_message_8)
				}
				appSound.text =
					getString(R.string.push_messagesound_text_normal, chosenSound)
			} else {
				appSound.setText(R.string.push_messagesound_text_deactivated)
			}
		}
	}

	/**
	 * Ignores the request key and bundle and only refreshes the label.
	 */
	@JvmField val mFragmentResultListener =
		FragmentResultListener { _: String?, _: Bundle? -> setSelectedSoundText() }

	companion object {
		@JvmField
        val FRAGMENT_RESULT_KEY: String =
			NotificationSettingsFragment::class.java.simpleName
	}
}
