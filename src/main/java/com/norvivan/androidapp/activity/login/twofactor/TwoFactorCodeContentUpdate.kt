package com.norvivan.androidapp.activity.login.twofactor

import androidx.compose.runtime.Composer
import androidx.compose.runtime.RecomposeScopeImplKt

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
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        val previousFlags = flags
        val changes = RecomposeScopeImplKt.updateChangedFlags(previousFlags or 1)
        TwoFactorCodeContent(
            state,
            topBarTitle,
            message,
            headline,
            onCodeChange,
            onResend,
            onBack,
            onVerify,
            composer,
            changes,
        )
    }
}
