/*
 * Starts the camera or the document picker through a caller's ActivityResultLauncher, and shows a
 * snackbar that leads to the app's system settings. The content URI of the picture is kept only in
 * the static locationForPhotos, so a second capture before the first result is handled replaces
 * it.
 */
package com.norvivan.androidapp.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.norvivan.androidapp.R;

import java.io.File;

/** Camera and file picking for attachments, and the snackbar when a permission was refused. */
public final class StoragePermissionUtil {
    /** Where the last camera capture was asked to write its picture. */
    public static Uri locationForPhotos;

    private StoragePermissionUtil() {
    }

    public static void capturePhoto(Context context, ActivityResultLauncher<Intent> launcher) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The millisecond timestamp in the name gives each capture its own file.
        File photo = new File(dir, "capture_" + System.currentTimeMillis() + ".jpg");
        // The authority is the package name plus ".provider"; it has to match the app's declared
        // FileProvider, or getUriForFile throws IllegalArgumentException.
        locationForPhotos = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", photo);
        // The write grant lets the camera app write the picture into the app-private file through
        // the content URI.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, locationForPhotos)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        launcher.launch(intent);
    }

    public static void openStorage(ActivityResultLauncher<Intent> launcher) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        launcher.launch(intent);
    }

    /** The refusal text with a way to the app's settings. */
    public static void showPermissionNotGrantedSnackBar(Context context, View view, int text, int duration) {
        // The action opens this app's details page in system settings, where refused permissions
        // can be granted.
        Snackbar.make(view, text, duration).setAction(R.string.settings, v -> context.startActivity(
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null)))).show();
    }
}
