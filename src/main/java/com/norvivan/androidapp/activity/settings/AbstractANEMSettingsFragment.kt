/*
 * Base settings screen for one unit, chosen by the integer "ucr" argument. onCreate reads that
 * argument and the shared Bestandsdaten instance. onViewCreated uses them to fill the sub header,
 * wire the back button and show either a notification-settings link or the app sound view. Both
 * lifecycle methods are final, so subclasses supply only their layout, and they must assign
 * appSound before onViewCreated runs or the lateinit access throws.
 */
package com.norvivan.androidapp.activity.settings

import android.content.Context
import android.content.Intent
import android.view.View
import android.os.Bundle
import android.util.Log
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment

import com.norvivan.androidapp.Bestandsdaten
import com.norvivan.androidapp.R
import com.norvivan.androidapp.helper.Logger

abstract class AbstractANEMSettingsFragment : Fragment() {

    private lateinit var bestandsdaten: Bestandsdaten

    /**
     * Stays 0 when the fragment has no arguments bundle.
     */
    @JvmField var mUcr: Int = 0
    lateinit var appSound: TextView

    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bestandsdaten = Bestandsdaten.getInstance(context, false)
        arguments?.let { bundle ->
            mUcr = bundle.getInt("ucr")
        }
    }

    final override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<AppCompatImageButton>(R.id.backIB)?.setOnClickListener { requireActivity().onBackPressedDispatcher.onBackPressed() }
        // When the name is null the header shows only the short name, which is itself null and
        // leaves the text empty when no cluster is found.
        val centralCluster = bestandsdaten.getCentralCluster(mUcr)
        (view.findViewById<TextView>(R.id.sub_header)).text = if (centralCluster?.name == null) centralCluster?.shortname else getString(R.string.mucr_clustername, centralCluster.name, centralCluster.shortname)

        val sharedPreferences = requireContext().getSharedPreferences(TAG, Context.MODE_PRIVATE)
        view.findViewById<TextView>(R.id.tv_show_notifications).apply {
            // The same stored flag drives both views in opposite directions, so exactly one of the
            // link and appSound is visible.
            visibility = if (sharedPreferences.getBoolean(getString(R.string.key_oreo_sound_service), false)) View.GONE else View.VISIBLE
        }
        appSound.apply {
            visibility = if (sharedPreferences.getBoolean(getString(R.string.key_oreo_sound_service), false)) View.VISIBLE else View.GONE
        }
        // open the system notification settings for this app
        val tvShowNotifications: TextView = view.findViewById(R.id.tv_show_notifications)

        tvShowNotifications.setOnClickListener {
            if (context != null) {
                val mSettingsIntent = Intent()
                mSettingsIntent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                mSettingsIntent.putExtra("android.provider.extra.APP_PACKAGE", requireContext().packageName)
                startActivity(mSettingsIntent)
            } else {
                Logger.log("AbstractANEMSettingsFragment", Log.ERROR, "context == null!")
            }
        }
    }

    companion object {
        private const val TAG = "GeneralSettingsFragment"
    }
}
