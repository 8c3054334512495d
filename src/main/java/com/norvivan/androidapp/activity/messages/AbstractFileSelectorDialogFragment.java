/*
 * Gives dialog fragments a shared way to add attachments through two activity-result launchers:
 * one starts an activity and one requests permissions. Both results go to one callback class,
 * which a 0 or 1 tag tells apart. The chooser dialog asks either for the camera permission or, for
 * files, a read permission that depends on the Android version. Subclasses supply the listener,
 * the cluster and the log tag. Registering for results throws once the fragment has moved past
 * creation.
 */
package com.norvivan.androidapp.activity.messages;

import android.Manifest;
import android.content.Intent;
import android.os.Build;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.AttachmentDialogListener;
import com.norvivan.androidapp.models.Cluster;

/**
 * A dialog screen that takes attachments: camera or file, through the launchers of initPermissionLaunchers (their
 * results go to AbstractFileSelectorDialogFragmentLambda0: 0 the picked file, 1 the asked permissions).
 */
public abstract class AbstractFileSelectorDialogFragment extends DialogFragment {
    /**
     * Both launchers are null until initPermissionLaunchers runs, and every launch below depends
     * on them.
     */
    public ActivityResultLauncher<Intent> activityResultLauncher;
    public ActivityResultLauncher<String[]> permissionLauncher;

    public abstract AttachmentDialogListener getAttachmentDialogListener();

    public abstract Cluster getCentralCluster();

    public abstract String getLogTag();

    /** Call in onCreate. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public final void initPermissionLaunchers() {
        // The raw cast lets one callback class serve both result types; the int tells it which
        // launcher fired.
        activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                (ActivityResultCallback) new AbstractFileSelectorDialogFragmentLambda0(this, 0));
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                (ActivityResultCallback) new AbstractFileSelectorDialogFragmentLambda0(this, 1));
    }

    public final ActivityResultLauncher<Intent> getFileActLaunch() {
        return activityResultLauncher;
    }

    public final ActivityResultLauncher<String[]> getFileContract() {
        return permissionLauncher;
    }

    /** Camera or file. */
    public final void openAttachmentUploadDialogUnified() {
        new AlertDialog.Builder(requireContext(), R.style.DiveraAlertDialogTheme).setTitle(R.string.attachment_dialog_title)
                .setItems(new CharSequence[]{getString(R.string.attachment_source_camera), getString(R.string.attachment_source_file)}, (dialog, which) -> {
                    // which is the index of the tapped row, in the order of the items array: 0 is
                    // the camera and 1 is the file.
                    if (which == 0) permissionLauncher.launch(new String[]{Manifest.permission.CAMERA});
                    else filePickerCheck();
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Another entry point to the same chooser dialog.
     */
    public final void addAttachment() {
        openAttachmentUploadDialogUnified();
    }

    /** The read permission this Android version asks for files; its grant opens the file picker. */
    public final void filePickerCheck() {
        // From API 33, READ_EXTERNAL_STORAGE gives way to granular media permissions, so
        // READ_MEDIA_AUDIO is asked there and the old permission is asked below it.
        permissionLauncher.launch(new String[]{Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE});
    }
}
