/*
 * Shows one settings row for each central cluster from the Bestandsdaten singleton, and each row
 * has three entries that open the alarm, notification or messenger sound settings for that
 * cluster. Each entry builds the matching settings fragment with the cluster's ucr value in its
 * arguments. It then hands the fragment to openANEMSettingsFragment, which swaps it into the
 * activity's content container. When Bestandsdaten is unavailable the list is empty, and binding
 * reports an exception to Sentry.
 */
package com.norvivan.androidapp.adapter

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.norvivan.androidapp.Bestandsdaten
import com.norvivan.androidapp.R
import com.norvivan.androidapp.activity.MainActivity
import com.norvivan.androidapp.activity.settings.AbstractANEMSettingsFragment
import com.norvivan.androidapp.activity.settings.AlarmSettingsFragment
import com.norvivan.androidapp.activity.settings.MessengerSettingsFragment
import com.norvivan.androidapp.activity.settings.NotificationSettingsFragment
import com.norvivan.androidapp.helper.DiveraNPException
import com.norvivan.androidapp.helper.Logger
import io.sentry.Sentry

class UcrSettingsAdapter(val context: Context, val parentFragmentManager: FragmentManager) : RecyclerView.Adapter<UcrSettingsAdapter.UcrSettingViewHolder>() {

    companion object {
        private const val DEBUG_TAG = "UcrSettingsAdapter"
    }

    /**
     * This may be null, and both getItemCount and onBindViewHolder handle that case.
     */
    val bestandsdaten = Bestandsdaten.getInstance(context, false)

    class UcrSettingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val clusterName: TextView = view.findViewById(R.id.cluster_name)
        val soundAlarmView: TextView = view.findViewById(R.id.soundsettings)
        val soundMsgView: TextView = view.findViewById(R.id.soundmsgsettings)
        val soundMesView: TextView = view.findViewById(R.id.soundmessettings)
    }

    override fun getItemCount(): Int {
        // There are zero rows when Bestandsdaten or its cluster list is null.
        return bestandsdaten?.centralClusters?.size ?: 0
    }

    override fun onBindViewHolder(holder: UcrSettingViewHolder, position: Int) {
        Logger.log(DEBUG_TAG, Log.DEBUG, "RecyclerView Binding item at position: $position")
        // Setup views with the item data
        bestandsdaten?.let {
            val cluster = it.centralClusters[position]
            holder.clusterName.text = context.getString(R.string.mucr_clustername, cluster.name, cluster.shortname)

            val preferences = context.getSharedPreferences("GeneralSettingsFragment", Context.MODE_PRIVATE)
            val useOreoSound = preferences.getBoolean(context.getString(R.string.key_oreo_sound_service), false)

            holder.soundAlarmView.setOnClickListener {
                // The first argument is used only for logging in openANEMSettingsFragment. The int
                // stored under the key "ucr" tells the fragment which cluster it configures.
                openANEMSettingsFragment("ALARM_RQ", AlarmSettingsFragment().apply {
                    arguments = Bundle().apply {
                        putInt("ucr", cluster.ucr)
                    }
                })
            }
            holder.soundMsgView.setOnClickListener {
                openANEMSettingsFragment("MSQ_RQ", NotificationSettingsFragment().apply {
                    arguments = Bundle().apply {
                        putInt("ucr", cluster.ucr)
                    }
                })
            }
            holder.soundMesView.setOnClickListener {
                openANEMSettingsFragment("MESSENGER_RQ", MessengerSettingsFragment().apply {
                    arguments = Bundle().apply {
                        putInt("ucr", cluster.ucr)
                    }
                })
            }
        } ?: Sentry.captureException(DiveraNPException("Bestandsdaten on obvh"))
    }

    /**
     * Replaces whatever is in R.id.contentFragment with the given fragment under the tag
     * DETAIL_TAG and puts the transaction on the back stack, so Back returns to this list. The
     * context must be a MainActivity, because the app bar is hidden through that cast while the
     * transaction is built, before commit.
     */
    fun openANEMSettingsFragment(alertType: String, fragment: AbstractANEMSettingsFragment) {
        Logger.log(DEBUG_TAG, Log.DEBUG, "openSoundFragment $alertType")
        parentFragmentManager.beginTransaction()
                .replace(R.id.contentFragment, fragment, "DETAIL_TAG")
                .addToBackStack("BACK_STACK")
                .also { (context as MainActivity).showAppbar(false) }
                .commit()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UcrSettingViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_settings_ucr, parent, false)
        return UcrSettingViewHolder(view)
    }
}
