/*
 * Handles a tap on one of two permission prompts, chosen by kind when the listener is built. Kind
 * 0 opens the system page for full-screen notification permission, but only while that permission
 * is missing. Any other kind hands the activity to PushUtil, which shows the dialog for drawing
 * over other apps.
 */
package com.norvivan.androidapp.activity.settings;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.norvivan.androidapp.helper.PushUtil;

final class PushPermissionClickListener implements View.OnClickListener {
	private final int kind;
	private final FragmentActivity activity;

	/**
	 *
	 * @param kind: 0=fullscreen, 1=overlay
	 */
	protected PushPermissionClickListener(FragmentActivity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		switch (kind) {
			case 0:
				// The permission is checked on every click, so once it is granted a tap on kind 0
				// does nothing.
				if (! ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).canUseFullScreenIntent()) {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
					intent.setData(Uri.fromParts("package", "com.norvivan.personal", null));
					// NEW_TASK starts the settings page as a separate task from this activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(intent);
				}
				break;
			// Every kind other than 0 lands here, not just 1.
			default:
				PushUtil push = new PushUtil();
				push.showDisplayOverOtherAppsDialog(activity);
		}

	}
}
