/*
 * Draws the screen where the user picks which second-factor device to verify with.
 * TwoFactorSelectScreen collects the view model's UI state and passes it into
 * TwoFactorSelectContent, a class that serves as the Scaffold's content function. The content
 * shows a title, an optional error, then an app section and an e-mail section built from
 * TwoFactorDeviceCard rows. Tapping a card hands that device to the view model's selectDevice.
 */
package com.norvivan.androidapp.activity.login.twofactor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvivan.androidapp.R

/**
 * Takes everything it draws as constructor values and is called like a function with the
 * Scaffold's inner padding. It keeps no state of its own, and a fresh instance is built whenever
 * the Scaffold content recomposes.
 */
@Suppress("LongParameterList")
internal class TwoFactorSelectContent(
  private val scheme: ColorScheme,
  private val title: String,
  private val state: TwoFactorUiState,
  private val onDeviceClick: (TwoFactorDevice) -> Unit
) : @Composable (PaddingValues) -> Unit {
  @Composable
  override fun invoke(paddingValues: PaddingValues) {
    // The remembered scroll position survives recomposition, so a new state emission does not jump
    // the list back to the top.
    val scrollState = rememberScrollState()
    val totpDevices = state.totpDevices
    val emailDevices = state.emailDevices
    // The Scaffold padding comes first, keeping content clear of the top bar, then a 20dp margin.
    // Both sit before verticalScroll, so the margins stay fixed while the column scrolls.
    Column(
      modifier =
        Modifier
          .fillMaxSize()
          .padding(paddingValues)
          .padding(20.dp)
          .verticalScroll(scrollState)
    ) {
      Text(
        text = title,
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        color = scheme.onBackground,
        modifier = Modifier.padding(bottom = 20.dp)
      )
      val errorMessage = state.selectErrorMessage
      // Null, empty and whitespace-only messages all render nothing.
      if (errorMessage != null && errorMessage.isNotBlank()) {
        Text(
          text = errorMessage,
          fontSize = 14.sp,
          fontWeight = FontWeight.SemiBold,
          color = scheme.secondary,
          textAlign = TextAlign.Center,
          modifier =
            Modifier
              .padding(top = 4.dp, bottom = 8.dp)
              .fillMaxWidth()
        )
      }
      // The header here and the description at the end of the section use the same emptiness
      // check, so a section with no devices leaves no text behind.
      if (totpDevices.isNotEmpty()) {
        Text(
          text = stringResource(id = R.string.two_factor_app),
          fontSize = 13.sp,
          fontWeight = FontWeight.Bold,
          color = scheme.primary,
          modifier = Modifier.padding(top = 4.dp, bottom = 8.dp)
        )
      }
      // Each click lambda captures its own device, so the callback reports exactly which card was
      // tapped.
      totpDevices.forEach { device ->
        TwoFactorDeviceCard(
          device = device,
          icon = R.drawable.ic_key,
          onClick = { onDeviceClick(device) }
        )
      }
      if (totpDevices.isNotEmpty()) {
        Text(
          text = stringResource(id = R.string.two_factor_app_description),
          fontSize = 13.sp,
          color = scheme.primary,
          modifier = Modifier.padding(top = 4.dp, bottom = 8.dp)
        )
      }
      // This gap is drawn even when both lists are empty.
      Spacer(modifier = Modifier.height(16.dp))
      if (emailDevices.isNotEmpty()) {
        Text(
          text = stringResource(id = R.string.two_factor_email),
          fontSize = 13.sp,
          fontWeight = FontWeight.Bold,
          color = scheme.primary,
          modifier = Modifier.padding(top = 4.dp, bottom = 8.dp)
        )
      }
      // Mirrors the app section but uses the mail icon.
      emailDevices.forEach { device ->
        TwoFactorDeviceCard(
          device = device,
          icon = R.drawable.ic_mail,
          onClick = { onDeviceClick(device) }
        )
      }
      if (emailDevices.isNotEmpty()) {
        Text(
          text = stringResource(id = R.string.two_factor_email_description),
          fontSize = 13.sp,
          color = scheme.primary,
          modifier = Modifier.padding(top = 4.dp, bottom = 8.dp)
        )
      }
    }
  }
}

// First step of the two-factor login: the user's devices, grouped by app and e-mail.
@Composable
fun TwoFactorSelectScreen(model: TwoFactorAuthViewModel, onBack: () -> Unit) {
  // Every new uiState emission recomposes the screen and rebuilds the content with the latest
  // state.
  val state by model.uiState.collectAsState()
  val scheme = MaterialTheme.colorScheme
  // String resources are resolved here and passed down, and model::selectDevice becomes the
  // content's onDeviceClick.
  Scaffold(
    topBar = { TwoFactorTopBarSlots(scheme, stringResource(R.string.two_factor_title), onBack, 1)() },
    containerColor = scheme.background,
  ) { padding ->
    TwoFactorSelectContent(scheme, stringResource(R.string.two_factor_subtitle), state, model::selectDevice)(padding)
  }
}

@Composable
fun TwoFactorDeviceCard(device: TwoFactorDevice, icon: Int, onClick: () -> Unit) {
  // Because clickable comes after padding, the 4dp vertical gap between cards does not respond to
  // taps.
  Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable(onClick = onClick)) {
    Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
      // A null description marks the icon as decorative, leaving the device name text to be read
      // out.
      Icon(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(24.dp))
      Text(text = device.name, fontSize = 15.sp, modifier = Modifier.padding(start = 16.dp))
    }
  }
}
