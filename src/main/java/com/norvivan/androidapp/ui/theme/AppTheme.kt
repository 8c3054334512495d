/*
 * Wraps Compose content in a Material 3 light colour scheme built from the app's colour resources,
 * so those screens match the rest of the app.
 */
package com.norvivan.androidapp.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.norvivan.androidapp.R

// The app's colours for the Compose screens (two-factor login).
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // Colour roles not given here, such as surface, error and tertiary, keep Material 3's light
    // defaults, and no dark scheme is ever chosen.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = colorResource(R.color.colorPrimary),
            onPrimary = colorResource(R.color.text_on_dark),
            secondary = colorResource(R.color.colorAccent),
            onSurface = colorResource(R.color.text_on_light),
            onBackground = colorResource(R.color.text_on_light),
            onSurfaceVariant = colorResource(R.color.text_on_lighter),
            background = colorResource(R.color.background_light),
        ),
        content = content,
    )
}
