/*
 * Clears the error shown on one password TextInputLayout whenever the user edits its field, so a
 * message from the dialog's submit check disappears at the next keystroke.
 */
package com.norvivan.androidapp.activity.login;

import android.text.Editable;
import android.text.TextWatcher;

import com.google.android.material.textfield.TextInputLayout;

class LoginActivityPullThreadClosure2 implements TextWatcher {
  public final TextInputLayout oldPasswordLayout;

  public LoginActivityPullThreadClosure2(TextInputLayout oldPasswordLayout) {
    this.oldPasswordLayout = oldPasswordLayout;
  }

  @Override
  public void afterTextChanged(Editable editable) {
    // nothing to do here
  }

  @Override
  public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    // Runs before each edit is applied, including deletions.
    oldPasswordLayout.setError(null);
  }

  @Override
  public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    // nothing to do here
  }
}
