package com.norvivan.androidapp.elements;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Button for a saved login (known_login table): one tap signs in with the stored access token
 */

public class KnownLoginButton extends AppCompatButton {
    public String username;
    public String password;

    public KnownLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
