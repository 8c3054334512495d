/*
 * Marks a request skipped because the connectivity check found no network.
 */
package com.norvivan.androidapp.network

import java.io.IOException

class NoConnectivityException(message: String) : IOException(message)
