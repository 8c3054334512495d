/*
 * Fetches vehicle status with one authenticated GET request and returns it as a Result of
 * VehiclePullResponse. On the IO dispatcher it checks connectivity, then builds the URL with the
 * ucr query parameter, opens and configures the connection, checks the status, reads the body and
 * decodes the JSON. Exceptions thrown inside the request block, including those for non-2xx
 * statuses, become a failed Result and are logged before it is returned.
 */
package com.norvivan.androidapp.network

import android.net.Uri
import android.util.Log
import com.norvivan.androidapp.activity.MainActivity
import com.norvivan.androidapp.helper.Logger
import com.norvivan.androidapp.helper.NetworkUtility
import com.norvivan.androidapp.models.vehiclestatus.VehiclePullResponse
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** All HTTP‑related operations are centralized here. */
object ApiService {
    suspend fun getVehicleStatus(
        activity: MainActivity,
        baseUrl: String,
        ucr: Int,
        authToken: String
    ): Result<VehiclePullResponse> {
        val ENDPOINT = "/api/v2/pull/vehicle-status"

        // The ucr value goes into a query parameter, so with ucr 42 the request URL is the base
        // URL, then the endpoint path, then ?ucr=42.
        val params = mapOf("ucr" to "$ucr")
        val urlString = "$baseUrl$ENDPOINT"
        // Perform GET on the IO dispatcher and parse into VehiclePullResponse
        return withContext(Dispatchers.IO) {
            Logger.log("ApiClient", Log.DEBUG, "Preparing GET request to: $urlString")

            // When the check returns false, the NoConnectivityException failure is returned
            // without opening a connection and without the error log from onFailure.
            if (!NetworkUtility.isNetworkAvailable(activity)) {
                return@withContext Result.failure(NoConnectivityException("No network connectivity"))
            }

            val result = runCatching {
                // Step 1: Prepare query parameters
                val builder = Uri.parse(urlString).buildUpon()
                for ((key, value) in params) {
                    builder.appendQueryParameter(key, value)
                }
                val requestUrl = builder.build().toString()

                Logger.log("ApiClient", Log.DEBUG, "Sending GET request to: $requestUrl")

                // Step 2: Open connection
                val url = URL(requestUrl)
                val connection = (url.openConnection() as HttpURLConnection)

                try {
                    connection.apply {
                        requestMethod = "GET"
                        connectTimeout = 15_000
                        readTimeout = 15_000
                        setRequestProperty("Accept", "application/json")
                        // Without a token, the request is sent with no Authorization header.
                        if (!authToken.isNullOrEmpty()) {
                            setRequestProperty("Authorization", "Bearer $authToken")
                        }
                    }

                    // Step 3: Check response code
                    val status = connection.responseCode
                    Logger.log("ApiClient", Log.DEBUG, "Response Received | Status Code: $status")

                    // Any status outside 200..299, such as 404 or 500, is thrown here so
                    // runCatching turns it into a failure carrying that status in its message.
                    if (status !in 200..299) {
                        Logger.log("ApiClient", Log.ERROR, "HTTP Error: $status")
                        throw Exception("HTTP Error: $status")
                    }

                    // Step 4: Read response body
                    val body = BufferedReader(InputStreamReader(connection.inputStream)).use { reader -> reader.readText() }

                    Logger.log("ApiClient", Log.DEBUG, "Response Body: $body")

                    // Step 5: Deserialize JSON
                    ApiClient.json.decodeFromString<VehiclePullResponse>(body)
                } finally {
                    // Runs on success and on failure, so the connection is released even when the
                    // status check, the read or the decoding throws.
                    connection.disconnect()
                }
            }
            result.onFailure { error ->
                Logger.log(
                    "ApiClient",
                    Log.ERROR,
                    "Request failed with exception: ${error.message}"
                )
            }
            // The Result is returned unchanged, so the caller receives the original exception.
            result
        }
    }
}
