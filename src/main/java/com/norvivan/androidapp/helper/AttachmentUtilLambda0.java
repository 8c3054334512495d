/*
 * Handles the positive button of the attachment dialog by copying the dialog's fields onto a
 * NewFile and passing it, with a message text, to the listener.
 */
package com.norvivan.androidapp.helper;

import android.content.DialogInterface;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;
import com.norvivan.androidapp.models.NewFile;

/** "Upload" of the attachment dialog: title and description go onto the file, which goes to the listener. */
public final class AttachmentUtilLambda0 implements DialogInterface.OnClickListener {
    public final NewFile newFile;
    public final TextInputEditText title, description, message;
    public final AttachmentDialogListener listener;

    public AttachmentUtilLambda0(NewFile newFile, TextInputEditText title, TextInputEditText description, AttachmentDialogListener listener, TextInputEditText message) {
        this.newFile = newFile;
        this.title = title;
        this.description = description;
        this.listener = listener;
        this.message = message;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // An empty title leaves newFile.title unchanged, so a title set before the dialog is kept.
        if (title.getText() != null && title.getText().length() > 0) newFile.title = title.getText().toString();
        newFile.description = description.getText() == null ? "" : description.getText().toString();
        // The message field counts only when it exists and is visible; otherwise the description,
        // "" when empty, is passed as the message text.
        boolean hasMessage = message != null && message.getVisibility() == View.VISIBLE && message.getText() != null;
        listener.onPositiveButtonClick(newFile, hasMessage ? message.getText().toString() : newFile.description);
    }
}
