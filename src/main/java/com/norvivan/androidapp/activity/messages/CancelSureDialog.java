/*
 * Shows a confirmation AlertDialog whose OK button runs onSure and whose Cancel button only closes
 * it; the three-argument form uses the archive title and question.
 */
package com.norvivan.androidapp.activity.messages;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.norvivan.androidapp.R;

/** Asks "are you sure" before an action (archive, delete); the positive button runs it. */
public class CancelSureDialog {
    public static void dialog(Context context, String action, DialogInterface.OnClickListener onSure) {
        dialog(context, action, onSure, context.getString(R.string.mc_confirm_archive), context.getString(R.string.mc_archive_sure));
    }

    public static void dialog(Context context, String action, DialogInterface.OnClickListener onSure, String title, String message) {
        // show() builds and displays the dialog at once; a null negative listener still dismisses
        // it on tap.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onSure)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
