/*
 * Renders the two-factor code entry screen in Jetpack Compose: a prompt for the selected device, a
 * six-box digit field, an optional error line, a resend link with a countdown, and a confirm
 * button. TwoFactorCodeScreen collects the view model's uiState and passes it to
 * TwoFactorCodeContent. TwoFactorCodeContent holds no state of its own and reports edits, back,
 * confirm and resend through callbacks. A typed code passes OptCodeInputRow's check, is filtered
 * again by the screen, and is written into the view model's state; the new state then flows back
 * through collectAsState to redraw the boxes.
 */
package com.norvivan.androidapp.activity.login.twofactor

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvivan.androidapp.R
import com.norvivan.androidapp.ui.theme.AppTheme
import kotlinx.coroutines.flow.update

/**
 * Draws the text field entirely through its decorationBox, so the only visible content is six
 * fixed boxes, one per digit. The field is controlled: the boxes change only when the caller feeds
 * an accepted value back in as value. The modifier parameter is applied to the row of boxes, not
 * to the text field itself.
 */
@Composable
fun OptCodeInputRow(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier
) {
    val colorScheme = MaterialTheme.colorScheme
    val focusRequester = remember { FocusRequester() }
    // LaunchedEffect keyed on Unit runs once when the composable enters composition, so the field
    // requests focus on first display and not again on recomposition.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
    // This can be null when no software keyboard controller is available, which is why the hide
    // call below uses a safe call.
    val keyboardController = LocalSoftwareKeyboardController.current
    BasicTextField(
        value = value,
        onValueChange = { input ->
            // Accept at most six digits; hide the keyboard once the code is complete.
            if (input.length <= 6 && input.all { Character.isDigit(it) }) {
                // Rejected input is dropped whole rather than trimmed, so typing a seventh digit
                // or pasting "12a4" leaves the previous value unchanged.
                onValueChange(input)
                if (input.length == 6) {
                    keyboardController?.hide()
                }
            }
        },
        modifier = Modifier.focusRequester(focusRequester),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        decorationBox = { _ ->
            Row(
                modifier = modifier,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Box i shows character i of value, or nothing when value is shorter; for example,
                // "123" fills the first three boxes and leaves three blank.
                repeat(6) { index ->
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .border(1.dp, colorScheme.primary, RoundedCornerShape(8.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = value.getOrNull(index)?.toString().orEmpty(),
                            color = colorScheme.onSurface,
                            fontSize = 20.sp
                        )
                    }
                }
            }
        }
    )
}

/**
 * Non-null fallback strings replace the string resources for the title, subtitle and button label.
 * Otherwise the subtitle is chosen by the selected device's type.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TwoFactorCodeContent(
    state: TwoFactorUiState,
    fallbackTitle: String? = null,
    fallbackSubtitle: String? = null,
    fallbackOkayLabel: String? = null,
    onCodeChange: (String) -> Unit,
    onBack: () -> Unit,
    onConfirm: () -> Unit,
    onResend: () -> Unit
) {
    val device = state.selectedDevice
    val title = fallbackTitle ?: stringResource(R.string.two_factor_title)
    // An EMAIL device named "a" gets the email subtitle formatted with "a". Any other type, or no
    // selected device at all, gets the TOTP subtitle with the device name, or an empty name when
    // there is no device.
    val subtitle = fallbackSubtitle ?: if (device?.type == TwoFactorDeviceType.EMAIL) {
        stringResource(R.string.two_factor_code_subtitle_email, device.name)
    } else {
        stringResource(R.string.two_factor_code_subtitle_totp, device?.name.orEmpty())
    }
    val okayLabel = fallbackOkayLabel ?: stringResource(R.string.okay)

    AppTheme {
        // Read inside AppTheme so that colors come from that theme rather than from whatever theme
        // surrounds the caller.
        val colorScheme = MaterialTheme.colorScheme
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(text = title, color = colorScheme.onSurface) },
                    navigationIcon = { Row(verticalAlignment = Alignment.CenterVertically) {
                        // The arrow image and the label next to it are clickable on their own, and
                        // both call onBack.
                        Image(
                            painter = painterResource(id = R.drawable.back_arrow),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(start = 16.dp)
                                .clickable { onBack() }
                        )
                        Text(stringResource(R.string.word_back), color = colorScheme.onSurface, modifier = Modifier.clickable { onBack() })
                    } }
                )
            },
            containerColor = colorScheme.background
        ) { innerPadding ->
            Column(
                modifier = Modifier
                    .padding(innerPadding)
                    .fillMaxSize()
                    .padding(horizontal = 30.dp, vertical = 20.dp)
            ) {
                Spacer(modifier = Modifier.height(24.dp))
                Text(
                    text = subtitle,
                    style = TextStyle(
                        fontSize = 15.sp,
                        textAlign = TextAlign.Center
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    color = colorScheme.onSurface
                )
                Spacer(modifier = Modifier.height(24.dp))
                OptCodeInputRow(
                    value = state.code,
                    onValueChange = onCodeChange,
                    modifier = Modifier.padding(horizontal = 4.dp)
                )
                // The error line and its spacing appear only while codeErrorMessage is non-null,
                // so clearing it in the state removes the gap as well.
                if (state.codeErrorMessage != null) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = state.codeErrorMessage,
                        color = colorScheme.error,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // The resend link appears only when isResendEnabled is true. With a countdown of
                // 30 it reads the label plus "(30s)" and ignores clicks. At zero or below it shows
                // the plain label and calls onResend when clicked.
                if (state.isResendEnabled) {
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = if (state.resendCountdownSeconds > 0) {
                            "${stringResource(R.string.code_not_received)} (${state.resendCountdownSeconds}s)"
                        } else {
                            stringResource(R.string.code_not_received)
                        },
                        style = TextStyle(
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center
                        ),
                        color = colorScheme.primary,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = state.resendCountdownSeconds <= 0) { onResend() }
                    )
                }
                // This weighted spacer takes up the remaining column height, which pushes the
                // button row to the bottom of the screen.
                Spacer(modifier = Modifier.weight(1f))
                Row {
                    // A weighted spacer inside the row pushes the button to the right edge.
                    Spacer(modifier = Modifier.weight(1f))
                    // The button is enabled only when the code has exactly six characters and no
                    // resend is in progress. The background color repeats the same test so that
                    // the color always matches the enabled state.
                    Button(
                        onClick = onConfirm,
                        enabled = state.code.length == 6 && !state.isResendingCode,
                        modifier = Modifier
                            .padding(horizontal = 4.dp)
                            .background(
                                color = if (state.code.length == 6 && !state.isResendingCode) {
                                    colorScheme.primary
                                } else {
                                    colorScheme.secondary
                                },
                                shape = RoundedCornerShape(8.dp)
                            )
                            .sizeIn(minWidth = 100.dp)
                    ) {
                        // The spinner follows isResendingCode, not submission, so it replaces the
                        // label only while a resend is running.
                        if (state.isResendingCode) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                strokeWidth = 2.dp,
                                color = colorScheme.onPrimary
                            )
                        } else {
                            Text(
                                text = okayLabel,
                                color = colorScheme.onPrimary
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Connects TwoFactorAuthViewModel to TwoFactorCodeContent, leaving all navigation to the onBack
 * and onLoginSuccess callbacks.
 */
@Composable
fun TwoFactorCodeScreen(
    model: TwoFactorAuthViewModel,
    onBack: () -> Unit,
    onLoginSuccess: (String) -> Unit
) {
    // collectAsState triggers a recomposition on each uiState emission, so the boxes, the error
    // line, the countdown and the button all track the view model's state.
    val state by model.uiState.collectAsState()
    TwoFactorCodeContent(
        state = state,
        onCodeChange = { input: String ->
            val digits = input.filter(Character::isDigit).take(6)
            model._uiState.update { it.copy(code = digits) }
        },
        onBack = onBack,
        onConfirm = { model.submitCode(onLoginSuccess) },
        onResend = { model.resendCode() }
    )
}
