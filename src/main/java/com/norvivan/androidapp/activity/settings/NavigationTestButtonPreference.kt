/*
 * A settings button that opens a map for a fixed test destination. Tapping it reads two flags from
 * the general settings file, builds the map URI, and starts a view intent for it. With split
 * screen requested, the map launches beside the current window.
 */
package com.norvivan.androidapp.activity.settings

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.widget.Toast
import androidx.preference.Preference
import com.norvivan.androidapp.R
import com.norvivan.androidapp.activity.messages.AlarmDetailFragment
import com.norvivan.androidapp.helper.Logger

class NavigationTestButtonPreference(context: Context, attrs: AttributeSet) : Preference(context, attrs) {
	init {
		layoutResource = R.layout.button_preference
	}

	override fun onClick() {
		Logger.log("NavigationTest", Log.DEBUG, " clicked!")
		val context = context
		// Mode 0 is MODE_PRIVATE; both flags default to false when never set.
		val settings = context.getSharedPreferences(GeneralSettingsFragment.TAG, 0)
		val mapTrip = settings.getBoolean(context.getString(R.string.key_maptrip), false)
		val splitscreen = settings.getBoolean(context.getString(R.string.key_splitscreen), false)
		val mapUri = AlarmDetailFragment.convertUri(
			51.22881936966, 7.062691960039,
			"Example Ltd, Sample Road 1 00000 Sampletown", mapTrip
		)
		// When convertUri returns null, the click does nothing.
		if (mapUri != null) {
			val mapIntent = Intent(Intent.ACTION_VIEW)
			mapIntent.setData(mapUri)
			// Adjacent launch exists only from API 24 (N) and is combined with NEW_TASK.
			if (splitscreen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Log.i("NavigationTest", "paralell")
				mapIntent.addFlags(
					Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT or Intent.FLAG_ACTIVITY_NEW_TASK
				)
			}
			try {
				context.startActivity(mapIntent)
			} catch (e: Exception) {
				Logger.log("NavigationTest", Log.ERROR, "showMap() $e")
				Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show()
			}
		}
	}
}
