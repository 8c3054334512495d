package com.norvivan.androidapp.network

import kotlinx.serialization.json.Json

/**
 * Holds a shared [Json] deserializer instance used by [ApiService] to parse API responses.
 */
object ApiClient {
    val json =
            Json {
                ignoreUnknownKeys = true // Ignores JSON keys not defined in the data class
                encodeDefaults = true // Include fields with default values during serialization
            }
}
