package com.norvivan.androidapp.activity.login.twofactor

import androidx.compose.material3.AppBarKt
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambdaKt

// Two top bar variants that differ only in their composition keys.
internal class TwoFactorTopBarSlots(
    private val scheme: ColorScheme,
    private val title: String,
    private val onBack: () -> Unit,
    private val classId: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        when (classId) {
            0 -> {
                if (changed and 3 != 2 || !composer.skipping) {
                    AppBarKt.TopAppBar_GHTll3U(
                        /* title= */ ComposableLambdaKt.rememberComposableLambda(
                            1531804094,
                            TwoFactorTitleText(title, 0),
                            composer,
                        ),
                        null,
                        /* navigationIcon= */ ComposableLambdaKt.rememberComposableLambda(
                            587809276,
                            TopBarActions(onBack, scheme, 0),
                            composer,
                        ),
                        null,
                        0.0f,
                        null,
                        /* colors= */ TopAppBarDefaults.topAppBarColors_zjMxDiM(
                            scheme.primary,
                            scheme.onPrimary,
                            composer,
                        ),
                        null,
                        composer,
                        390,
                        186,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }

            else -> {
                if (changed and 3 != 2 || !composer.skipping) {
                    AppBarKt.TopAppBar_GHTll3U(
                        /* title= */ ComposableLambdaKt.rememberComposableLambda(
                            -696298699,
                            TwoFactorTitleText(title, 1),
                            composer,
                        ),
                        null,
                        /* navigationIcon= */ ComposableLambdaKt.rememberComposableLambda(
                            -1718323017,
                            TopBarActions(onBack, scheme, 1),
                            composer,
                        ),
                        null,
                        0.0f,
                        null,
                        /* colors= */ TopAppBarDefaults.topAppBarColors_zjMxDiM(
                            scheme.primary,
                            scheme.onPrimary,
                            composer,
                        ),
                        null,
                        composer,
                        390,
                        186,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
