package com.norvivan.androidapp.activity.login.twofactor

import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Top bar title; both variants render the same text.
internal class TwoFactorTitleText(
    private val text: String,
    private val classId: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        when (classId) {
            0 -> {
                if (changed and 3 != 2 || !composer.skipping) {
                    TextKt.Text__4IGK_g(
                        text,
                        null,
                        Color.Companion.White,
                        20.sp,
                        null,
                        FontWeight.Companion.SemiBold,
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
                        200064,
                        0,
                        131026,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }

            else -> {
                if (changed and 3 != 2 || !composer.skipping) {
                    TextKt.Text__4IGK_g(
                        text,
                        null,
                        Color.Companion.White,
                        20.sp,
                        null,
                        FontWeight.Companion.SemiBold,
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
                        200064,
                        0,
                        131026,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
