/*
 * One vehicle's entry in the pull response, read with kotlinx.serialization. The snake_case JSON
 * keys map onto the fmsstatus fields, and any absent key keeps its default.
 */
package com.norvivan.androidapp.models.vehiclestatus

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VehicleStatusData(
    var id: Int = 0,
    var name: String = "",
    var shortname: String = "",
    var fullname: String = "",
    var fmsstatus: Int = 0,
    @SerialName("fmsstatus_id") var fmsstatusId: Int = -66,
    @SerialName("fmsstatus_note") var fmsstatusNote: String = "",
    @SerialName("fmsstatus_ts") var fmsstatusTs: Long = 0L,
    var lat: Double = 0.0,
    var lng: Double = 0.0
) {
}
