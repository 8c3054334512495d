/*
 * Response of the vehicle status pull; a missing "data" key yields an empty vehicleStatusData
 * list.
 */
package com.norvivan.androidapp.models.vehiclestatus

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VehiclePullResponse(
    val success: Boolean,
    @SerialName("data")
    val vehicleStatusData: ArrayList<VehicleStatusData> = ArrayList()
)
