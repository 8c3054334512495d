/*
 * Composable callable that picks a screen from the ordinal of the current two-factor step. Ordinal
 * 0 shows method selection, where back closes the activity. Ordinal 1 shows code entry, where back
 * returns to selection and success ends the activity.
 */
package com.norvivan.androidapp.activity.login.twofactor

import android.app.Activity
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember

class TwoFactorAuthActivityLambda1(
	private val activity: TwoFactorAuthActivity,
	private val state: State<TwoFactorUiState>,
) {
	@Composable
	operator fun invoke() {
		run {
			// Shows the screen that belongs to the current step of the two-factor flow
			val step = state.value.currentStep.ordinal
			when (step) {
				// Each branch gets its own key group, so remembered callbacks are not shared
				// between steps.
				0 -> key(851148200) {
					val viewModel = activity.viewModel
					val onBack = remember(activity) {
						{ activity.finish() }
					}
					TwoFactorSelectScreen(viewModel, onBack)
				}
				1 -> key(851459254) {
					val viewModel = activity.viewModel
					// The boolean result is discarded so the lambda returns Unit.
					val onBack = remember(activity) {
						{ activity.viewModel.navigateBackToSelectMethod(); Unit }
					}
					val onSuccess = remember(activity) {
						{ response: String ->
							// hands the login answer back to LoginActivity
							activity.setResult(Activity.RESULT_OK, Intent().putExtra("extra_2fa_success_data", response))
							activity.finish()
						}
					}
					TwoFactorCodeScreen(
						viewModel,
						onBack,
						onSuccess,
					)
				}
				else -> {
					// Any ordinal beyond 1 throws here.
					throw NoWhenBranchMatchedException()
				}
			}
		}
	}
}
