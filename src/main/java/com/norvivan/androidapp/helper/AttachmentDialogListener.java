package com.norvivan.androidapp.helper;

import com.norvivan.androidapp.models.NewFile;

/** Takes a file the user picked and described in the attachment dialog (AttachmentUtilLambda0). */
public interface AttachmentDialogListener {
    /** text: the message typed with the file where the dialog has one, else the description. */
    void onPositiveButtonClick(NewFile file, String text);
}
