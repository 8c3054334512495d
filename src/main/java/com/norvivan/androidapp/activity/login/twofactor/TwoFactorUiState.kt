package com.norvivan.androidapp.activity.login.twofactor

data class TwoFactorUiState(
  val userEmail: String,
  val userPassword: String,
  val totpDevices: List<TwoFactorDevice>,
  val emailDevices: List<TwoFactorDevice>,
  val selectedDevice: TwoFactorDevice?,
  val currentStep: TwoFactorStep,
  val code: String,
  val isLoginSuccess: Boolean = false,
  val selectErrorMessage: String?,
  val codeErrorMessage: String?,
  val resendCountdownSeconds: Int,
  val isResendEnabled: Boolean,
  val resendAttemptsCount: Int,
  val isResendingCode: Boolean
)

// The two steps of the two-factor login: choose a device, then enter its code.
enum class TwoFactorStep { SELECT, CODE }
