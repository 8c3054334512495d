package com.norvivan.androidapp.activity.login;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Security;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Diese Klasse dient dazu, die Eingaben des Benutzers in das Feld fuer die Passworteingabe zu überwachen. Diese prüft z.B. auf die Stärke und
 * kann dem Nutzer neue bzw. ergänzende Rückmeldungen geben.
 */
class LoginActivityPullThreadClosure implements TextWatcher {
  /**
   * Security bedeutet hier nicht generelle Authentifizierung – Security hält die Sicherheitseigenschaften (min. PW-Länge, Regex) vor.
   */
  public final Security security;

  /**
   * Password-Textinputfeld
   */
  public final TextInputEditText password;

  /**
   * Password-Textinputfeld mit TextInputLayout (TextInputEditText enthalten)
   */
  public final TextInputLayout passwordLayout;

  public final LoginActivity.PullThread pullThread;

  public LoginActivityPullThreadClosure(LoginActivity.PullThread pullThread, Security security, TextInputEditText password,
      TextInputLayout passwordLayout) {
    this.security = security;
    this.password = password;
    this.passwordLayout = passwordLayout;
    this.pullThread = pullThread;
  }

  @Override
  public void afterTextChanged(Editable editable) {
    String regexMsg = security.regexMsg;
    String regex = security.regex;
    int pwLength = security.pwLength;

    if (pwLength > 0) {
      int length = password.getText().length();
      if (length < pwLength) { // alert under min-length
        String response = pullThread.activity.getString(R.string.settings_security_pw_length,
            length,
            pwLength);

        passwordLayout.setError(response);
        return;
      } else {
        passwordLayout.setError(null);
      }
    }
    // check the security of previous entered password
    if (!regex.isEmpty()) {
      if (!password.getText().toString().matches(regex)) {
        Logger.log(LoginActivity.class.getSimpleName(), Log.DEBUG, "setting " + regexMsg);

        passwordLayout.setError(regexMsg);
      } else {
        passwordLayout.setError(null);
      }
    }
  }

  @Override
  public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    // nothing to do here
  }

  @Override
  public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    // nothing to do here
  }
}
