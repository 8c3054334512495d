/*
 * Holds one set of arguments for TwoFactorCodeContent so the call can be made later as a
 * composable. It forwards the stored state, the three strings and the four callbacks.
 */
package com.norvivan.androidapp.activity.login.twofactor

import androidx.compose.runtime.Composable

// Recomposes TwoFactorCodeContent with the arguments it was first called with.
internal class TwoFactorCodeContentUpdate(
    private val state: TwoFactorUiState,
    private val topBarTitle: String,
    private val message: String,
    private val headline: String,
    private val onCodeChange: (String) -> Unit,
    private val onResend: () -> Unit,
    private val onBack: () -> Unit,
    private val onVerify: () -> Unit,
    private val flags: Int,
) {
    @Composable
    operator fun invoke() {
        val previousFlags = flags
        val changes = previousFlags or 1
        // Each stored field is passed as it was captured. Invoking the same instance again
        // therefore draws the same state until a new instance is built with fresh values.
        TwoFactorCodeContent(
            state,
            topBarTitle,
            message,
            headline,
            onCodeChange,
            onBack,
            onVerify,
            onResend,
        )
    }
}
