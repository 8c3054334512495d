/*
 * Draws a tappable toolbar control for the two-factor code screen: an icon and a text label, both
 * tinted with the scheme's onPrimary colour. The class is built with a tap callback, a colour
 * scheme and an integer selector, then drawn by calling the instance itself inside a composition.
 * Each tap forwards to the stored callback.
 */
package com.norvivan.androidapp.activity.login.twofactor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norvivan.androidapp.R

// Clickable toolbar icon: classId 0 shows a back arrow, any other value a close icon.
class TwoFactorCodeScreenIcon constructor(
    private val onClick: () -> Unit,
    private val scheme: ColorScheme,
    private val classId: Int
) {
    /**
     * As an operator, invoke lets a caller draw the control by writing icon() from inside another
     * composable; it cannot be called outside a composition.
     */
    @Composable
    operator fun invoke() {
        // Only the exact value 0 picks the back layout, so 1, -1 or any other value shows the
        // close layout.
        when(classId) {
            0 -> {
                // Padding comes before clickable in the chain, so the 12 dp horizontal margin sits
                // outside the tap area rather than enlarging it.
                Box(
                    modifier = Modifier.padding(horizontal = 12.0.dp).clickable(onClick = { this@TwoFactorCodeScreenIcon.onClick() }),
                    contentAlignment = Alignment.Center,
                    propagateMinConstraints = false,
                    content = { Row(verticalAlignment = Alignment.CenterVertically) {
                        // The description is null because the Text beside it already gives the
                        // label, so the icon is treated as decorative.
                        Icon(
                            painter = painterResource(R.drawable.ic_arrow_left_white_18dp),
                            contentDescription = null,
                            modifier = Modifier.size(20.0.dp),
                            tint = scheme.onPrimary
                        )
                        Text(stringResource(R.string.word_back), color = scheme.onPrimary)
                    } }
                )
            }
            else -> {
                Box(
                    modifier = Modifier.padding(horizontal = 12.0.dp).clickable(onClick = { this@TwoFactorCodeScreenIcon.onClick() }),
                    contentAlignment = Alignment.Center,
                    propagateMinConstraints = false,
                    content = { Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            painter = painterResource(R.drawable.ic_close_white_18dp),
                            contentDescription = null, modifier = Modifier.size(20.0.dp), tint = scheme.onPrimary
                        )
                        // This branch matches the back layout except for the drawable and this
                        // label string.
                        Text(stringResource(R.string.df_close_start), color = scheme.onPrimary)
                    } }
                )
            }
        }
    }

}
