package com.norvivan.androidapp.elements;

import android.content.Context;

import androidx.appcompat.widget.AppCompatRadioButton;

/** A radio button that carries the id of what it selects (a status). */
public class IdRadioButton extends AppCompatRadioButton {
    public final int id;

    public IdRadioButton(Context context, int id) {
        super(context);
        this.id = id;
    }
}
