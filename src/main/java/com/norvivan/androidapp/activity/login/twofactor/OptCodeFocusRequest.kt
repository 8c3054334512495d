/*
 * Wraps a Compose FocusRequester as a suspend function that takes a CoroutineScope.
 */
package com.norvivan.androidapp.activity.login.twofactor

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class OptCodeFocusRequest constructor(private val focusRequester: FocusRequester): suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Each call moves focus to the element that holds this requester.
        focusRequester.requestFocus()
    }

}
