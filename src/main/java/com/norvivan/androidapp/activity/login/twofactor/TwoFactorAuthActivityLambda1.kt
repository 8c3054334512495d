package com.norvivan.androidapp.activity.login.twofactor

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlin.collections.AbstractMapLambda0

class TwoFactorAuthActivityLambda1(
	private val activity: TwoFactorAuthActivity,
	private val state: MutableState<TwoFactorUiState>,
) : Function2<Composer, Int, Unit> {
	@Suppress("UNCHECKED_CAST")
	override fun invoke(composer: Composer, changed: Int) {
		if ((changed and 3) != 2 || !composer.skipping) {
			// Shows the screen that belongs to the current step of the two-factor flow
			val step = state.value.currentStep.ordinal
			val empty = Composer.Empty
			when (step) {
				0 -> {
					composer.startReplaceGroup(851148200)
					val viewModel = activity.viewModel
					val backChanged = composer.changedInstance(activity)
					var onBack = composer.rememberedValue()
					if (backChanged || onBack === empty) {
						onBack = { activity.finish() }
						composer.updateRememberedValue(onBack)
					}
					TwoFactorSelectScreen(viewModel, onBack as () -> Unit, composer, 0)
					composer.endReplaceGroup()
				}
				1 -> {
					composer.startReplaceGroup(851459254)
					val viewModel = activity.viewModel
					val backChanged = composer.changedInstance(activity)
					var onBack = composer.rememberedValue()
					if (backChanged || onBack === empty) {
						onBack = { activity.viewModel.navigateBackToSelectMethod() }
						composer.updateRememberedValue(onBack)
					}
					val successChanged = composer.changedInstance(activity)
					var onSuccess = composer.rememberedValue()
					if (successChanged || onSuccess === empty) {
						onSuccess = AbstractMapLambda0(11, activity)
						composer.updateRememberedValue(onSuccess)
					}
					TwoFactorCodeScreen(
						viewModel,
						onBack as () -> Unit,
						onSuccess as (Any?) -> Unit,
						composer,
						0
					)
					composer.endReplaceGroup()
				}
				else -> {
					composer.startReplaceGroup(581644025)
					composer.endReplaceGroup()
					throw NoWhenBranchMatchedException()
				}
			}
		} else {
			composer.skipToGroupEnd()
		}
	}
}
