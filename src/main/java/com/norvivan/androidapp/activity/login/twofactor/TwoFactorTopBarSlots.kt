/*
 * Builds a Material 3 TopAppBar for the two-factor screens. It puts a TwoFactorTitleText in the
 * title slot and a TwoFactorCodeScreenIcon, wired to onBack, in the navigation slot. One classId
 * picks the variant of both children together. The bar colors come from the scheme's primary and
 * onPrimary.
 */
package com.norvivan.androidapp.activity.login.twofactor

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable

// Two top bar variants: 0 with a back arrow (code step), 1 with a close icon (device choice).
@OptIn(ExperimentalMaterial3Api::class)
internal class TwoFactorTopBarSlots(
    private val scheme: ColorScheme,
    private val title: String,
    private val onBack: () -> Unit,
    private val classId: Int,
) {
    @Composable
    operator fun invoke() {
        // Only 0 selects the first branch. Every other value, not just 1, falls to the else
        // branch, which passes the literal 1 to both children whatever value was received.
        when (classId) {
            0 -> {
                run {
                    TopAppBar(
                        /* title= */ {
                            // Each time the title slot composes, it builds a new
                            // TwoFactorTitleText and invokes it at once.
                            TwoFactorTitleText(title, 0)()
                        },
                        /* navigationIcon= */ navigationIcon = {
                            TwoFactorCodeScreenIcon(onBack, scheme, 0)()
                        },
                        /* colors= */ colors = TopAppBarDefaults.topAppBarColors(
                            scheme.primary,
                            scheme.onPrimary,
                        ),
                    )
                }
            }

            else -> {
                run {
                    TopAppBar(
                        /* title= */ {
                            // This branch hands 1 to the title while the first branch hands 0, but
                            // the title draws the same text for either value.
                            TwoFactorTitleText(title, 1)()
                        },
                        /* navigationIcon= */ navigationIcon = {
                            TwoFactorCodeScreenIcon(onBack, scheme, 1)()
                        },
                        /* colors= */ colors = TopAppBarDefaults.topAppBarColors(
                            scheme.primary,
                            scheme.onPrimary,
                        ),
                    )
                }
            }
        }
    }
}
