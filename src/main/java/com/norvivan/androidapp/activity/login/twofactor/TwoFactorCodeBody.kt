package com.norvivan.androidapp.activity.login.twofactor

import android.content.Context
import androidx.compose.foundation.ScrollKt
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonKt
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ColorSchemeKt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProgressIndicatorKt
import androidx.compose.material3.TextKt
import androidx.compose.material3.tokens.ColorSchemeKeyTokens
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.`Modifier$_CC`
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt
import androidx.compose.ui.res.StringResources_androidKt
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvivan.androidapp.R
import java.util.Arrays
import kotlinx.coroutines.channels.`BufferedChannel$$ExternalSyntheticLambda0`
import okhttp3.`Handshake$$ExternalSyntheticLambda0`

internal class TwoFactorCodeBody(
    private val state: TwoFactorUiState,
    private val scheme: ColorScheme,
    private val onVerify: () -> Unit,
    private val title: String,
    private val onCodeChange: (String) -> Unit,
    private val onResend: () -> Unit,
    private val buttonLabel: String,
) : Function3<PaddingValues, Composer, Int, Unit> {
    override fun invoke(
        paddingValues: PaddingValues,
        composer: Composer,
        changed: Int,
    ) {
        val changedFlags = if (changed and 6 == 0) {
            changed or (if (composer.changed(paddingValues)) 4 else 2)
        } else {
            changed
        }
        if (changedFlags and 19 == 18 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        val modifier = Modifier
        val paddedModifier = modifier
            .padding(paddingValues)
            .padding(20.dp)
        val scrollModifier = paddedModifier.verticalScroll(ScrollKt.rememberScrollState(composer))
        val startAlignment = Alignment.Companion.Start

        // Outer scrolling column: code input on top, verify button at the bottom.
        val columnMeasurePolicy = ColumnKt.columnMeasurePolicy(Arrangement.SpaceBetween, startAlignment, composer, 6)
        val compoundKeyHash = composer.compoundKeyHash
        val currentCompositionLocalMap = composer.currentCompositionLocalMap
        val materializedModifier = ComposedModifierKt.materializeModifier(composer, scrollModifier)
        val nodeConstructor = ComposeUiNode.Companion.Constructor
        if (composer.applier == null) {
            ComposablesKt.invalidApplier()
            throw NullPointerException()
        }
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(nodeConstructor)
        } else {
            composer.useNode()
        }
        val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
        Updater.set_impl(composer, columnMeasurePolicy, setMeasurePolicy)
        val setCompositionLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
        Updater.set_impl(composer, currentCompositionLocalMap, setCompositionLocals)
        val setCompositeKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
        if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
            `Modifier$_CC`.m(compoundKeyHash, composer, compoundKeyHash, setCompositeKeyHash)
        }
        val setModifier = ComposeUiNode.Companion.SetModifier
        Updater.set_impl(composer, materializedModifier, setModifier)

        // Inner column with the title, the code input and the error message.
        val fillMaxWidth = Modifier.fillMaxWidth()
        val topArrangement = Arrangement.Top
        val innerMeasurePolicy = ColumnKt.columnMeasurePolicy(topArrangement, startAlignment, composer, 0)
        val innerKeyHash = composer.compoundKeyHash
        val innerCompositionLocalMap = composer.currentCompositionLocalMap
        val innerModifier = ComposedModifierKt.materializeModifier(composer, fillMaxWidth)
        if (composer.applier == null) {
            ComposablesKt.invalidApplier()
            throw NullPointerException()
        }
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(nodeConstructor)
        } else {
            composer.useNode()
        }
        Updater.set_impl(composer, innerMeasurePolicy, setMeasurePolicy)
        Updater.set_impl(composer, innerCompositionLocalMap, setCompositionLocals)
        if (composer.inserting || composer.rememberedValue() != innerKeyHash) {
            `Modifier$_CC`.m(innerKeyHash, composer, innerKeyHash, setCompositeKeyHash)
        }
        Updater.set_impl(composer, innerModifier, setModifier)
        val titleModifier = modifier.padding(bottom = 20.dp)
        TextKt.Text__4IGK_g(
            title,
            titleModifier,
            scheme.onBackground,
            16.sp,
            null,
            FontWeight.Companion.Medium,
            null,
            0L,
            null,
            null,
            0L,
            0,
            false,
            0,
            0,
            null,
            null,
            composer,
            199728,
            0,
            131024,
        )
        val code = state.code
        val resendCountdownSeconds = state.resendCountdownSeconds
        OptCodeInputRow(code, onCodeChange, fillMaxWidth, composer, 384)
        val codeErrorMessage = state.codeErrorMessage
        if (codeErrorMessage != null && !codeErrorMessage.isBlank()) {
            composer.startReplaceGroup(703784019)
            SpacerKt.Spacer(composer, SizeKt.height_3ABfNKs(modifier, 16.dp))
            TextKt.Text__4IGK_g(
                codeErrorMessage,
                modifier.padding(top = 4.dp, bottom = 8.dp).then(fillMaxWidth),
                scheme.secondary,
                14.sp,
                null,
                FontWeight.Companion.SemiBold,
                null,
                0L,
                null,
                TextAlign.Center,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                199680,
                0,
                130512,
            )
        } else {
            composer.startReplaceGroup(697690721)
        }
        composer.endReplaceGroup()
        composer.endNode()

        // Resend controls are only shown for codes sent by e-mail.
        val selectedDevice = state.selectedDevice
        if (selectedDevice?.type == TwoFactorDeviceType.EMAIL) {
            composer.startReplaceGroup(-225269371)
            SpacerKt.Spacer(composer, SizeKt.height_3ABfNKs(modifier, 24.dp))
            val resendMeasurePolicy = ColumnKt.columnMeasurePolicy(
                topArrangement,
                Alignment.Companion.CenterHorizontally,
                composer,
                48,
            )
            val resendKeyHash = composer.compoundKeyHash
            val resendCompositionLocalMap = composer.currentCompositionLocalMap
            val resendModifier = ComposedModifierKt.materializeModifier(composer, fillMaxWidth)
            if (composer.applier == null) {
                ComposablesKt.invalidApplier()
                throw NullPointerException()
            }
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(nodeConstructor)
            } else {
                composer.useNode()
            }
            Updater.set_impl(composer, resendMeasurePolicy, setMeasurePolicy)
            Updater.set_impl(composer, resendCompositionLocalMap, setCompositionLocals)
            if (composer.inserting || composer.rememberedValue() != resendKeyHash) {
                `Modifier$_CC`.m(resendKeyHash, composer, resendKeyHash, setCompositeKeyHash)
            }
            Updater.set_impl(composer, resendModifier, setModifier)
            if (state.resendAttemptsCount >= 3) {
                composer.startReplaceGroup(2049889933)
                val maxReachedText = StringResources_androidKt.stringResource(
                    R.string.two_factor_code_resend_max_reached,
                    composer,
                )
                TextKt.Text__4IGK_g(
                    maxReachedText,
                    null,
                    scheme.onSurfaceVariant,
                    14.sp,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    TextAlign.Center,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    3072,
                    0,
                    130546,
                )
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(2050314509)
                val rowMeasurePolicy = RowKt.rowMeasurePolicy(
                    Arrangement.Center,
                    Alignment.Companion.CenterVertically,
                    composer,
                    54,
                )
                val rowKeyHash = composer.compoundKeyHash
                val rowCompositionLocalMap = composer.currentCompositionLocalMap
                val rowModifier = ComposedModifierKt.materializeModifier(composer, modifier)
                if (composer.applier == null) {
                    ComposablesKt.invalidApplier()
                    throw NullPointerException()
                }
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(nodeConstructor)
                } else {
                    composer.useNode()
                }
                Updater.set_impl(composer, rowMeasurePolicy, setMeasurePolicy)
                Updater.set_impl(composer, rowCompositionLocalMap, setCompositionLocals)
                if (composer.inserting || composer.rememberedValue() != rowKeyHash) {
                    `Modifier$_CC`.m(rowKeyHash, composer, rowKeyHash, setCompositeKeyHash)
                }
                Updater.set_impl(composer, rowModifier, setModifier)
                TextKt.Text__4IGK_g(
                    StringResources_androidKt.stringResource(R.string.two_factor_code_resend_title, composer) + " ",
                    null,
                    scheme.onSurfaceVariant,
                    14.sp,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    3072,
                    0,
                    131058,
                )
                if (state.isResendingCode) {
                    composer.startReplaceGroup(-1326976488)
                    ProgressIndicatorKt.CircularProgressIndicator_LxG7B9w(
                        SizeKt.size_3ABfNKs(modifier, 16.dp),
                        scheme.primary,
                        2.dp,
                        0L,
                        0,
                        composer,
                        390,
                        24,
                    )
                    composer.endReplaceGroup()
                } else if (resendCountdownSeconds > 0) {
                    composer.startReplaceGroup(-1326594010)
                    val formatArgs = arrayOf<Any>(resendCountdownSeconds)
                    composer.consume(AndroidCompositionLocals_androidKt.LocalConfiguration)
                    val countdownText = (composer.consume(AndroidCompositionLocals_androidKt.LocalContext) as Context)
                        .resources
                        .getString(R.string.two_factor_code_resend_countdown, *Arrays.copyOf(formatArgs, 1))
                    TextKt.Text__4IGK_g(
                        countdownText,
                        null,
                        scheme.primary,
                        14.sp,
                        null,
                        FontWeight.Companion.Bold,
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        composer,
                        199680,
                        0,
                        131026,
                    )
                    composer.endReplaceGroup()
                } else {
                    if (state.isResendEnabled) {
                        composer.startReplaceGroup(-1325992114)
                        val resendAction = StringResources_androidKt.stringResource(
                            R.string.two_factor_code_resend_action,
                            composer,
                        )
                        // Click handler is remembered until onResend changes.
                        val onResendChanged = composer.changed(onResend)
                        var onResendClick = composer.rememberedValue()
                        if (onResendChanged || onResendClick == Composer.Companion.Empty) {
                            onResendClick = `Handshake$$ExternalSyntheticLambda0`(3, onResend)
                            composer.updateRememberedValue(onResendClick)
                        }
                        @Suppress("UNCHECKED_CAST")
                        TextKt.Text__4IGK_g(
                            resendAction,
                            modifier.clickable(onClick = onResendClick as () -> Unit),
                            scheme.primary,
                            14.sp,
                            null,
                            FontWeight.Companion.Bold,
                            null,
                            0L,
                            null,
                            null,
                            0L,
                            0,
                            false,
                            0,
                            0,
                            null,
                            null,
                            composer,
                            199680,
                            0,
                            131024,
                        )
                    } else {
                        composer.startReplaceGroup(-1335051740)
                    }
                    composer.endReplaceGroup()
                }
                composer.endNode()
                composer.endReplaceGroup()
            }
            composer.endNode()
        } else {
            composer.startReplaceGroup(-232163957)
        }
        composer.endReplaceGroup()
        SpacerKt.Spacer(composer, SizeKt.height_3ABfNKs(modifier, 12.dp))

        // The verify button is enabled once all six digits are entered.
        val enabled = state.code.length == 6
        val buttonModifier = SizeKt.height_3ABfNKs(fillMaxWidth, 50.dp)
        val roundedCornerShape = RoundedCornerShape(10.dp)
        val colorScheme = MaterialTheme.getColorScheme(composer)
        var defaultButtonColors = colorScheme.defaultButtonColorsCached
        if (defaultButtonColors == null) {
            defaultButtonColors = ButtonColors(
                ColorSchemeKt.fromToken(colorScheme, ColorSchemeKeyTokens.Primary),
                ColorSchemeKt.fromToken(colorScheme, ColorSchemeKeyTokens.OnPrimary),
                ColorSchemeKt.fromToken(colorScheme, ColorSchemeKeyTokens.OnSurface).copy(alpha = 0.12f),
                ColorSchemeKt.fromToken(colorScheme, ColorSchemeKeyTokens.OnSurface).copy(alpha = 0.38f),
            )
            colorScheme.defaultButtonColorsCached = defaultButtonColors
        }
        val buttonColors = defaultButtonColors.copy_jRlVdoo(
            scheme.primary,
            scheme.onPrimary,
            Color.Companion.Unspecified,
            Color.Companion.Unspecified,
        )
        val buttonContent = ComposableLambdaKt.rememberComposableLambda(
            -1562511897,
            `BufferedChannel$$ExternalSyntheticLambda0`(1, buttonLabel),
            composer,
        )
        ButtonKt.Button(
            onVerify,
            buttonModifier,
            enabled,
            roundedCornerShape,
            buttonColors,
            null,
            null,
            null,
            null,
            buttonContent,
            composer,
            805306416,
            480,
        )
        composer.endNode()
    }
}
