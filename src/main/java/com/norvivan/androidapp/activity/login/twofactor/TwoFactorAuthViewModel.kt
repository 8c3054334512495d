/*
 * Drives the two-factor login screen as one immutable state held in a StateFlow, and every change
 * goes through update with copy. init reads the device lists from an earlier login answer and
 * stores the credentials. selectDevice moves to the code step, and submitCode and sendCode repeat
 * the login request with one extra field each. An e-mail device gets a code sent as soon as it is
 * picked, which starts a 30-second countdown job. init must run before any request, since each one
 * sends the stored e-mail and password.
 */
package com.norvivan.androidapp.activity.login.twofactor

import android.app.Application
import android.util.Log
import android.util.Pair
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norvivan.androidapp.R
import com.norvivan.androidapp.helper.Logger
import com.norvivan.androidapp.service.ServiceHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Two-factor login: the devices come with the "2fa-required" answer of auth/login; an e-mail device gets its code
// by a login call naming the device, and the login call with the code gives the normal login answer.
class TwoFactorAuthViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Starts on the select step with no devices and no credentials until init fills them.
     */
    val _uiState = MutableStateFlow(
        TwoFactorUiState(
            userEmail = "", userPassword = "", totpDevices = emptyList(), emailDevices = emptyList(),
            selectedDevice = null, currentStep = TwoFactorStep.SELECT, code = "", selectErrorMessage = null,
            codeErrorMessage = null, resendCountdownSeconds = 0, isResendEnabled = false, resendAttemptsCount = 0,
            isResendingCode = false,
        )
    )
    val uiState: StateFlow<TwoFactorUiState> = _uiState
    /**
     * Kept so a new send, or going back, can cancel the running timer before another one starts.
     */
    private var countdown: Job? = null

    fun init(email: String, pw: String, data: String?) {
        val totp = ArrayList<TwoFactorDevice>()
        val mail = ArrayList<TwoFactorDevice>()
        try {
            // A null or malformed payload with missing keys gives a null array, and the loop then
            // runs zero times.
            val devices = JSONObject(data ?: "{}").optJSONObject("data")?.optJSONArray("devices")
            for (i in 0 until (devices?.length() ?: 0)) {
                val d = devices!!.getJSONObject(i)
                // Any type other than "email" counts as TOTP, so an unknown type lands in the TOTP
                // list.
                val type = if (d.optString("type") == "email") TwoFactorDeviceType.EMAIL else TwoFactorDeviceType.TOTP
                (if (type == TwoFactorDeviceType.EMAIL) mail else totp).add(TwoFactorDevice(d.getInt("id"), d.optString("name"), type))
            }
        } catch (e: Exception) {
            // An entry without an integer id stops parsing here. The devices read before it are
            // kept, because the lists are written to the state after the catch.
            Logger.log("TwoFactorAuthViewModel", Log.ERROR, "2fa data: $e")
        }
        _uiState.update { it.copy(userEmail = email, userPassword = pw, totpDevices = totp, emailDevices = mail) }
    }

    fun selectDevice(device: TwoFactorDevice) {
        _uiState.update {
            // Picking a device clears the old code, the errors and the attempt counter, and only
            // an e-mail device can resend.
            it.copy(selectedDevice = device, currentStep = TwoFactorStep.CODE, code = "", codeErrorMessage = null,
                selectErrorMessage = null, resendAttemptsCount = 0, isResendEnabled = device.type == TwoFactorDeviceType.EMAIL)
        }
        if (device.type == TwoFactorDeviceType.EMAIL) sendCode(device)
    }

    fun navigateBackToSelectMethod(): Boolean {
        // Returns false on the select step so the caller handles back itself; true means the step
        // was changed here.
        if (_uiState.value.currentStep != TwoFactorStep.CODE) return false
        // Stops the timer so it no longer ticks for a device that is no longer selected.
        countdown?.cancel()
        _uiState.update { it.copy(currentStep = TwoFactorStep.SELECT, selectedDevice = null, code = "", codeErrorMessage = null) }
        return true
    }

    fun submitCode(onSuccess: (String) -> Unit) {
        // The code is read before launching, so edits made while the request runs are not sent.
        val state = _uiState.value
        // isResendingCode also serves as the busy flag while a code is being checked.
        _uiState.update { it.copy(isResendingCode = true, codeErrorMessage = null) }
        viewModelScope.launch {
            val response = login(JSONObject().put("code", state.code))
            // Success needs both HTTP 200 and a JSON body whose success is true.
            if (response?.second == 200 && JSONObject(response.first).optBoolean("success")) {
                _uiState.update { it.copy(isResendingCode = false, isLoginSuccess = true) }
                onSuccess(response.first)
            } else {
                // 403 is read as a wrong code; any other status, or no response, shows the server
                // error text. In both cases the typed code is cleared.
                val error = if (response?.second == 403) R.string.two_factor_email_code_error_message else R.string.two_factor_code_server_error
                _uiState.update { it.copy(isResendingCode = false, code = "", codeErrorMessage = getApplication<Application>().getString(error)) }
            }
        }
    }

    fun resendCode() {
        val device = _uiState.value.selectedDevice ?: return
        // Counts the attempt before sending. The timer ticks set isResendEnabled to count < 3, so
        // after the third resend it turns false, e.g. counts 1, 2, 3 give true, true, false.
        _uiState.update { it.copy(resendAttemptsCount = it.resendAttemptsCount + 1) }
        sendCode(device)
    }

    private fun sendCode(device: TwoFactorDevice) {
        _uiState.update { it.copy(isResendingCode = true) }
        viewModelScope.launch {
            // the server answers "2fa-required" again once the code is on its way
            val response = login(JSONObject().put("device_id", device.id))
            // Both 200 and 403 count as sent. Anything else, or no response, shows the server
            // error and leaves the countdown at 0.
            val sent = response != null && (response.second == 200 || response.second == 403)
            _uiState.update {
                it.copy(isResendingCode = false, resendCountdownSeconds = if (sent) 30 else 0,
                    codeErrorMessage = if (sent) null else getApplication<Application>().getString(R.string.two_factor_code_server_error))
            }
            countdown?.cancel()
            // The timer runs as its own job, so it outlives this send coroutine. It stops when the
            // seconds reach 0 or it is cancelled: a successful send gives 30 ticks of one second
            // each, and a failed one gives 0, so the loop ends at once.
            countdown = viewModelScope.launch {
                while (_uiState.value.resendCountdownSeconds > 0) {
                    delay(1000)
                    _uiState.update { it.copy(resendCountdownSeconds = it.resendCountdownSeconds - 1, isResendEnabled = it.resendAttemptsCount < 3) }
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun login(extra: JSONObject): Pair<String, Int>? = withContext(Dispatchers.IO) {
        val state = _uiState.value
        // Adds the stored credentials to the given fields. extra is changed in place and becomes
        // the Login object of the body.
        val login = extra.put("username", state.userEmail).put("password", state.userPassword)
        // Runs on the IO dispatcher. The cast expects a Pair whose first value is the body text
        // and whose second is the HTTP status, as the callers read it.
        ServiceHandler(getApplication()).makeServiceCall(2, "https://app.portal.example/api/v2/auth/login?jwt=true",
            JSONObject().put("Login", login).toString(), false) as Pair<String, Int>?
    }
}
