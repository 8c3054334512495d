/*
 * Holds what an activity sets as its Compose content: invoking it draws inside AppTheme and picks
 * the screen by kind.
 */
package com.norvivan.androidapp.ui.theme

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.norvivan.androidapp.activity.login.twofactor.TwoFactorAuthActivity
import com.norvivan.androidapp.activity.login.twofactor.TwoFactorAuthActivityLambda1

// Content of a Compose activity in the app theme; kind 1 is the two-factor login.
class AppThemeLambda0(private val kind: Int, private val activity: Activity) {
    @Composable
    operator fun invoke() {
        AppTheme {
            // Other kinds give an empty themed screen; kind 1 needs a TwoFactorAuthActivity, else
            // the cast throws.
            when (kind) {
                1 -> {
                    val twoFactorActivity = activity as TwoFactorAuthActivity
                    // Each new UI state from the view model recomposes the two-factor content.
                    val state = twoFactorActivity.viewModel.uiState.collectAsState()
                    TwoFactorAuthActivityLambda1(twoFactorActivity, state)()
                }
            }
        }
    }
}
