package com.norvivan.androidapp.activity.login.twofactor

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Top bar title; both variants render the same text.
internal class TwoFactorTitleText(
    private val text: String,
    private val classId: Int,
) {
    @Composable
    operator fun invoke() {
        when (classId) {
            0 -> {
                run {
                    Text(
                        text,
                        null,
                        Color.White,
                        20.sp,
                        null,
                        FontWeight.SemiBold,
                        null,
                        0.sp,
                        null,
                        null,
                        0.sp,
                    )
                }
            }

            else -> {
                run {
                    Text(
                        text,
                        null,
                        Color.White,
                        20.sp,
                        null,
                        FontWeight.SemiBold,
                        null,
                        0.sp,
                        null,
                        null,
                        0.sp,
                    )
                }
            }
        }
    }
}
