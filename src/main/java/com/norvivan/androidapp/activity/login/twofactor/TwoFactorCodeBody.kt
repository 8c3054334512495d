/*
 * Renders the two-factor code entry screen from a TwoFactorUiState snapshot and a color scheme: a
 * title, the code input row and an optional error message, then a resend area shown only for
 * e-mail devices, and last a verify button. Nothing typed or tapped is stored here. Code edits go
 * out through onCodeChange and taps go out through onResend and onVerify, so the view only changes
 * when the caller recomposes it with a new state. Invoking an instance with the scaffold's padding
 * draws the content.
 */
package com.norvivan.androidapp.activity.login.twofactor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvivan.androidapp.R

/**
 * Labels, callbacks and the state snapshot are fixed when the instance is built, and invoke must
 * run inside a composition.
 */
internal class TwoFactorCodeBody(
    private val state: TwoFactorUiState,
    private val scheme: ColorScheme,
    private val onVerify: () -> Unit,
    private val title: String,
    private val onCodeChange: (String) -> Unit,
    private val onResend: () -> Unit,
    private val buttonLabel: String,
) {
    @Composable
    operator fun invoke(
        paddingValues: PaddingValues,
    ) {
        val modifier = Modifier
        // The scaffold insets are applied first and a 20 dp margin is added inside them.
        val paddedModifier = modifier
            .padding(paddingValues)
            .padding(20.dp)
        // Scrolling sits on the outer column, so the resend controls and the button can still be
        // reached on short screens. rememberScrollState keeps the position across recompositions.
        val scrollModifier = paddedModifier.verticalScroll(rememberScrollState())
        val startAlignment = Alignment.Start

        // Outer scrolling column: code input on top, verify button at the bottom.
        Column(scrollModifier, Arrangement.SpaceBetween, startAlignment) {

        // Inner column with the title, the code input and the error message.
        val fillMaxWidth = Modifier.fillMaxWidth()
        val topArrangement = Arrangement.Top
        // This is read here, but it is only used inside the e-mail resend branch further down.
        val resendCountdownSeconds = state.resendCountdownSeconds
        Column(fillMaxWidth, topArrangement, startAlignment) {
        // This starts from the bare Modifier rather than the padded one, so the 20 dp bottom gap
        // applies to the title alone.
        val titleModifier = modifier.padding(bottom = 20.dp)
        Text(
            title,
            titleModifier,
            scheme.onBackground,
            16.sp,
            null,
            FontWeight.Medium,
        )
        val code = state.code
        // The current code and the change callback are handed straight to the input row, and no
        // local copy of the code is kept.
        OptCodeInputRow(code, onCodeChange, fillMaxWidth)
        val codeErrorMessage = state.codeErrorMessage
        // A null message or a blank one such as "  " draws nothing, so no empty gap or spacer is
        // added.
        if (codeErrorMessage != null && !codeErrorMessage.isBlank()) {
            Spacer(modifier.height(16.dp))
            Text(
                codeErrorMessage,
                modifier.padding(top = 4.dp, bottom = 8.dp).then(fillMaxWidth),
                scheme.secondary,
                14.sp,
                null,
                FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }
        }

        // Resend controls are only shown for codes sent by e-mail.
        val selectedDevice = state.selectedDevice
        // With a null selectedDevice the safe call gives null, which is not EMAIL, so the resend
        // area is skipped.
        if (selectedDevice?.type == TwoFactorDeviceType.EMAIL) {
            Spacer(modifier.height(24.dp))
            Column(
                fillMaxWidth,
                topArrangement,
                Alignment.CenterHorizontally,
            ) {
            // At three or more attempts the limit message replaces the whole resend row. A count
            // of 2 still shows the row.
            if (state.resendAttemptsCount >= 3) {
                val maxReachedText = stringResource(
                    R.string.two_factor_code_resend_max_reached,
                )
                Text(
                    maxReachedText,
                    modifier,
                    scheme.onSurfaceVariant,
                    14.sp,
                    textAlign = TextAlign.Center,
                )
            } else {
                Row(
                    modifier,
                    Arrangement.Center,
                    Alignment.CenterVertically,
                ) {
                Text(
                    stringResource(R.string.two_factor_code_resend_title) + " ",
                    modifier,
                    scheme.onSurfaceVariant,
                    14.sp,
                )
                // The checks run in priority order. An active resend shows a 16 dp spinner, a
                // positive countdown shows the seconds left, and otherwise the action link is
                // shown. For example, with isResendingCode false and a countdown of 30, the
                // countdown string is formatted with 30. With a countdown of 0, the link is shown
                // if resend is enabled.
                if (state.isResendingCode) {
                    CircularProgressIndicator(
                        modifier.size(16.dp),
                        scheme.primary,
                        2.dp,
                    )
                } else if (resendCountdownSeconds > 0) {
                    val countdownText = stringResource(R.string.two_factor_code_resend_countdown, resendCountdownSeconds)
                    Text(
                        countdownText,
                        modifier,
                        scheme.primary,
                        14.sp,
                        null,
                        FontWeight.Bold,
                    )
                } else {
                    // When the countdown is 0 and resend is disabled, the row holds only the title
                    // text and nothing follows it.
                    if (state.isResendEnabled) {
                        val resendAction = stringResource(
                            R.string.two_factor_code_resend_action,
                        )
                        // Click handler is remembered until onResend changes.
                        val onResendClick = remember(onResend) { { onResend() } }
                        Text(
                            resendAction,
                            modifier.clickable(onClick = onResendClick),
                            scheme.primary,
                            14.sp,
                            null,
                            FontWeight.Bold,
                        )
                    }
                }
                }
            }
            }
        }
        // This 12 dp gap separates the error message or the resend area from the verify button.
        Spacer(modifier.height(12.dp))

        // The verify button is enabled once all six digits are entered.
        val enabled = state.code.length == 6
        // The only test is the length of the code, so any six characters enable the button.
        val buttonModifier = fillMaxWidth.height(50.dp)
        val roundedCornerShape = RoundedCornerShape(10.dp)
        // Only the enabled container and content colors are set. The disabled colors are left
        // Unspecified, so the library's fallbacks apply.
        val buttonColors = ButtonDefaults.buttonColors(
            scheme.primary,
            scheme.onPrimary,
            Color.Unspecified,
            Color.Unspecified,
        )
        Button(
            onVerify,
            buttonModifier,
            enabled,
            roundedCornerShape,
            buttonColors,
        ) {
            key(-1562511897) { Text(buttonLabel) }
        }
        }
    }
}
