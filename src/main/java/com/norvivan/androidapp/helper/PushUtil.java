package com.norvivan.androidapp.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.norvivan.androidapp.R;

/** The alarm pop-up needs the permission to display over other apps. */
public class PushUtil {

    /** Asks for the overlay permission unless it is granted; "yes" opens the system page for it. */
    public void showDisplayOverOtherAppsDialog(Context context) {
        if (Settings.canDrawOverlays(context)) return;
        new AlertDialog.Builder(context, R.style.DiveraAlertDialogTheme)
                .setTitle(R.string.push_checklist_manage_overlays)
                .setMessage(R.string.push_settings_popupwarning)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> context.startActivity(new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.fromParts("package", context.getPackageName(), null))))
                .show();
    }
}
