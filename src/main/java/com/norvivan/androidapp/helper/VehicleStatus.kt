/*
 * Fetches every vehicle's status for the active UCR on a background coroutine and copies each
 * entry onto the central-cluster vehicle with the same id. The Bestandsdaten instance and UCR are
 * read on the calling thread. The coroutine then fetches, merges and, if the response held any
 * entries, broadcasts ACTION_NEW_DATA within the app. Failures are logged, and those other than
 * NoConnectivityException or IOException also go to Sentry.
 */
package com.norvivan.androidapp.helper

import android.content.Intent
import android.util.Log
import com.norvivan.androidapp.Bestandsdaten
import com.norvivan.androidapp.activity.MainActivity
import com.norvivan.androidapp.models.Cluster
import com.norvivan.androidapp.network.ApiService
import com.norvivan.androidapp.network.NoConnectivityException
import io.sentry.Sentry
import java.io.IOException
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class VehicleStatus {

    companion object {
    }

    /**
     * Returns at once because the pull runs on Dispatchers.IO, so callers see updated vehicles
     * only after the broadcast arrives.
     */
    fun getVehicleStatus(activity: MainActivity) {
        val b = Bestandsdaten.getInstance(activity, false)
        // Without a Bestandsdaten instance there is no UCR or token to use, so the pull is skipped
        // and only reported.
        if (b == null){
            Sentry.captureException(DiveraNPException("Bestandsdaten getVs"))
        }else{
            // Read once before launching, so the request and every cluster lookup use the same UCR
            // even if activeUCR changes meanwhile.
            val ucr = b.activeUCR
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val result = ApiService.getVehicleStatus(
                        activity = activity,
                        baseUrl = "https://app.service.example",
                        ucr = ucr,
                        authToken = b.getJWT(false)
                    )

                    result.onSuccess { response ->
                        Logger.log("VehicleStatus", Log.DEBUG, "Pull vehicle status api success")
                        if (response.vehicleStatusData.isEmpty()){
                            Logger.log("VehicleStatus", Log.DEBUG, "Vehicle size zero")
                        }else{
                            Logger.log("VehicleStatus", Log.DEBUG, "Pull vehicle status vehicleStatusData not empty")
                            response.vehicleStatusData.forEach { vs ->
                                val cluster = b.getCentralCluster(ucr)
                                if (cluster != null) {
                                    var v: Cluster.Vehicle? = null
                                    // Linear search by id: with duplicate ids in the cluster only
                                    // the first is updated, and a later response entry overwrites
                                    // an earlier one.
                                    for (vehic in cluster.vehicles) {
                                        if (vehic.id == vs.id) {
                                            v = vehic
                                            break
                                        }
                                    }
                                    // Vehicles not found in the cluster are skipped
                                    v?.let {
                                        it.FMSStatusID = vs.fmsstatusId
                                        it.name = vs.name
                                        it.shortname = vs.shortname
                                        it.FMSStatusNote = vs.fmsstatusNote
                                        // fmsstatusTs is multiplied by 1000 because Date takes
                                        // milliseconds, e.g. 1700 becomes 1,700,000 ms; a missing
                                        // timestamp gives the epoch.
                                        it.date = Date(vs.fmsstatusTs * 1000)
                                        it.lat = vs.lat
                                        it.lng = vs.lng
                                    }
                                } else {
                                    Logger.log("VehicleStatus", Log.ERROR, "Cluster is null")
                                    Sentry.captureException(DiveraException("Vehicle status Cluster is null"))
                                }
                            }

                            // Notify the app that new vehicle data is available
                            val intent = Intent().apply {
                                action = "ACTION_NEW_DATA"
                                // Restrict the broadcast to this app
                                setPackage(activity.packageName)
                                putExtra("monitor", true)
                                putExtra("vehicle", true)
                            }
                            // Sent whenever the response list was non-empty, even if no entry
                            // matched a cluster vehicle.
                            activity.sendBroadcast(intent)
                        }
                    }.onFailure { e ->
                        Logger.log("VehicleStatus", Log.ERROR, "Pull vehicle status failed: ${e.message}")
                        if (e !is NoConnectivityException && e !is IOException) {
                            Sentry.captureException(e)
                        }
                    }
                } catch (e: Exception) {
                    // Handles anything thrown in the block outside the Result, using the same
                    // Sentry filtering as onFailure.
                    Logger.log("VehicleStatus", Log.ERROR, " Pull vehicle status ${e.message}")
                    if (e !is NoConnectivityException && e !is IOException) {
                        Sentry.captureException(e)
                    }
                }
            }
        }

    }

}
