/*
 * Sets up the two-factor login screen from the launching intent: it hands the email, password and
 * two-factor data to the view model and sends the system back button through it. A missing email
 * or password becomes an empty string, while the two-factor data stays nullable.
 */
package com.norvivan.androidapp.activity.login.twofactor

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.norvivan.androidapp.ui.theme.AppThemeLambda0

class TwoFactorAuthActivity : ComponentActivity() {

    val viewModel: TwoFactorAuthViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val twoFaData = intent.getStringExtra(EXTRA_2FA_DATA)
        val email = intent.getStringExtra(EXTRA_EMAIL)
        val password = intent.getStringExtra(EXTRA_PASSWORD)
        viewModel.init(email ?: "", password ?: "", twoFaData)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The view model is asked to step back first, and only when it reports false does
                // the activity close.
                if (!viewModel.navigateBackToSelectMethod()) {
                    finish()
                }
            }
        })

        setContent { AppThemeLambda0(1, this)() }
    }

    companion object {
        const val EXTRA_EMAIL = "extra_email"
        const val EXTRA_PASSWORD = "extra_password"
        const val EXTRA_2FA_DATA = " extra_2fa_data"
    }
}
