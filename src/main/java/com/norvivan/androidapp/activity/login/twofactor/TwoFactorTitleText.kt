/*
 * Draws a top bar title string in white at 20 sp with semibold weight. A when on classId selects
 * which branch makes the call.
 */
package com.norvivan.androidapp.activity.login.twofactor

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

// Top bar title; both variants render the same text.
internal class TwoFactorTitleText(
    private val text: String,
    private val classId: Int,
) {
    @Composable
    operator fun invoke() {
        // The value 0 takes the first branch, and any other value, negative numbers included,
        // takes the else branch.
        when (classId) {
            0 -> {
                run {
                    // The nulls and Unspecified units in the later positions leave font style,
                    // family, letter spacing, decoration, alignment and line height at Text's
                    // defaults. Only color, size and weight are set here.
                    Text(
                        text,
                        Modifier,
                        Color.White,
                        20.sp,
                        null,
                        FontWeight.SemiBold,
                        null,
                        TextUnit.Unspecified,
                        null,
                        null,
                        TextUnit.Unspecified,
                    )
                }
            }

            else -> {
                run {
                    Text(
                        text,
                        Modifier,
                        Color.White,
                        20.sp,
                        null,
                        FontWeight.SemiBold,
                        null,
                        TextUnit.Unspecified,
                        null,
                        null,
                        TextUnit.Unspecified,
                    )
                }
            }
        }
    }
}
