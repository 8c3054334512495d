/*
 * Handles clicks by classId: scrolling the settings down, or opening sound-picker dialogs. Id 0
 * scrolls a NestedScrollView to its end. Ids 1 and 2 create a SoundMessengerFragment or a
 * SoundMessageFragment with the settings fragment's mUcr as the "ucr" argument, register that
 * fragment's result listener under MESSENGER_RQ or MSQ_RQ on its child fragment manager, and show
 * the dialog there. Any other id checks the audio-read permission for the running Android version,
 * then either requests it or opens storage for audio.
 */
package com.norvivan.androidapp.activity.settings;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;

import com.norvivan.androidapp.helper.Logger;

public final class PushFragmentSoundClickListener implements View.OnClickListener {
    public final Object target;
    public final int classId;

    public PushFragmentSoundClickListener(int classId, Object target) {
        this.classId = classId;
        this.target = target;
    }

    @Override public final void onClick(View v) {
        switch (this.classId) {
            case 0:
                NestedScrollView temp = (NestedScrollView) this.target;
                Logger.log("PushFragment", Log.DEBUG, "scrollToPushProblems clicked");
                // FOCUS_DOWN scrolls all the way to the bottom of the content.
                temp.fullScroll(View.FOCUS_DOWN);
                break;
            case 1:
                MessengerSettingsFragment messengerSettingsFragment = (MessengerSettingsFragment) this.target;
                int messengerUcr = messengerSettingsFragment.mUcr;
                Logger.log("SoundMeFragment", Log.DEBUG, "newInstance: " + messengerUcr);
                SoundMessengerFragment soundMessengerFragment = new SoundMessengerFragment();
                Bundle messengerArgs = new Bundle();
                // The dialog receives its UCR only through these arguments, so an mUcr of 7
                // arrives as the int "ucr" = 7.
                messengerArgs.putInt("ucr", messengerUcr);
                soundMessengerFragment.setArguments(messengerArgs);
                Logger.log("MessengerSettingsFrag", Log.DEBUG, "openSoundFragment MESSENGER_RQ");
                FragmentManager messengerManager = messengerSettingsFragment.getChildFragmentManager();
                Log.i("MessengerSettingsFrag", "post getChild");
                // Registered before show, with the settings fragment as lifecycle owner. Results
                // are then delivered only while that fragment is at least STARTED, and the
                // listener is removed when it is destroyed.
                messengerManager.setFragmentResultListener("MESSENGER_RQ", messengerSettingsFragment,
                        messengerSettingsFragment.mFragmentResultListener);
                // Shown on the child manager, so this manager becomes the dialog's parent manager.
                // A result set there under the registered key reaches the listener above.
                soundMessengerFragment.show(messengerManager, "SOUND_TAG");
                break;
            case 2:
                NotificationSettingsFragment notificationSettingsFragment = (NotificationSettingsFragment) this.target;
                int messageUcr = notificationSettingsFragment.mUcr;
                Logger.log("SoundMsgFragment", Log.DEBUG, "newInstance: " + messageUcr);
                SoundMessageFragment soundMessageFragment = new SoundMessageFragment();
                Bundle messageArgs = new Bundle();
                messageArgs.putInt("ucr", messageUcr);
                soundMessageFragment.setArguments(messageArgs);
                Logger.log("NotificationSettingsFrg", Log.DEBUG, "openSoundFragment MSQ_RQ");
                FragmentManager messageManager = notificationSettingsFragment.getChildFragmentManager();
                Log.i("NotificationSettingsFrg", "post getChild");
                // Same order as the messenger case: the listener is registered under MSQ_RQ before
                // the dialog is shown on this child manager.
                messageManager.setFragmentResultListener("MSQ_RQ", notificationSettingsFragment,
                        notificationSettingsFragment.mFragmentResultListener);
                soundMessageFragment.show(messageManager, "SOUND_TAG");
                break;
            default:
                SoundAbstractFragment soundFragment = (SoundAbstractFragment) this.target;
                Context context = soundFragment.requireContext();
                // From API 33 (TIRAMISU) on, audio files need READ_MEDIA_AUDIO; older versions
                // need READ_EXTERNAL_STORAGE.
                String permission = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        ? Manifest.permission.READ_MEDIA_AUDIO
                        : Manifest.permission.READ_EXTERNAL_STORAGE;

                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    // Permission is missing, launch request
                    soundFragment.requestPermissionLauncher.launch(permission);
                    // The click ends after the permission request, so storage is opened on this
                    // path only when the permission was already granted.
                    return;
                }
                soundFragment.openStorageForAudio();
                break;
        }
    }
}
