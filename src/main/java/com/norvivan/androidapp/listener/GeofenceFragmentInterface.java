/*
 * Declares one callback that takes a status code and a text.
 */
package com.norvivan.androidapp.listener;

public interface GeofenceFragmentInterface {
    void callSnackbar(int statusCode, String text);

}
