/*
 * Shows the message-sound choice as a radio group, restores the stored id from preferences, and on
 * each new selection saves it and plays a preview. Unlike the alarm sounds, ids here run from 0
 * (no sound) to 8, and the raw resource name is simply "message" followed by the id. The listener
 * is attached only after the stored button is checked, so restoring the choice neither saves nor
 * plays. The custom-sound checkbox and shared views are set up last, with this fragment's own
 * keys.
 */
package com.norvivan.androidapp.activity.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;

public class SoundMessageFragment extends SoundAbstractFragment
{

    /**
     * Numeric id of the selected message sound, 0 to 8, written to the "messagesound" preference
     * on every selection.
     */
    public int tempMessagessound;


    @Override
    public final View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        Logger.log("SoundMsgFragment",Log.DEBUG,"onCreateViewed" );
        View mView = inflater.inflate(R.layout.fragment_sound_msg, container, false);
        // adjust titlebar
        TextView tx = mView.findViewById(R.id.header);
        tx.setText(R.string.settings_sound_message_title);
        // A separate preferences file is kept for each value of mUCR; a missing "messagesound" key
        // falls back to 1.
        sp = getContext().getSharedPreferences("SoundMessageFragment"+ mUCR, Context.MODE_PRIVATE);
        RadioGroup rgForMessagesSound = soundRadioGroup = mView.findViewById(R.id.messageGroup);
        int soundId=sp.getInt("messagesound",1);
        tempMessagessound = soundId;
        // Any stored id outside 0 to 8 leaves no button checked.
        switch(soundId){
            case 0:
                rgForMessagesSound.check(R.id.sound_msg_no);
                break;
            case 1:
                rgForMessagesSound.check(R.id.sound_msg1);
                break;
            case 2:
                rgForMessagesSound.check(R.id.sound_msg2);
                break;
            case 3:
                rgForMessagesSound.check(R.id.sound_msg3);
                break;
            case 4:
                rgForMessagesSound.check(R.id.sound_msg4);
                break;
            case 5:
                rgForMessagesSound.check(R.id.sound_msg5);
                break;
            case 6:
                rgForMessagesSound.check(R.id.sound_msg6);
                break;
            case 7:
                rgForMessagesSound.check(R.id.sound_msg7);
                break;
            case 8:
                rgForMessagesSound.check(R.id.sound_msg8);
        }
        customSoundCheckbox = mView.findViewById(R.id.sound_msgc);
        rgForMessagesSound.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {


                // Reads the checked id from the group instead of using the callback argument; a
                // button matching no branch keeps the previous id, which is still saved and
                // replayed.
                int selectedId = radioGroup.getCheckedRadioButtonId();
                if (selectedId == R.id.sound_msg_no) {
                    tempMessagessound=0;
                } else if (selectedId == R.id.sound_msg1) {
                    tempMessagessound=1;
                } else if (selectedId == R.id.sound_msg2) {
                    tempMessagessound=2;
                } else if (selectedId == R.id.sound_msg3) {
                    tempMessagessound=3;
                } else if (selectedId == R.id.sound_msg4) {
                    tempMessagessound=4;
                } else if (selectedId == R.id.sound_msg5) {
                    tempMessagessound=5;
                } else if (selectedId == R.id.sound_msg6) {
                    tempMessagessound=6;
                } else if (selectedId == R.id.sound_msg7) {
                    tempMessagessound=7;
                } else if (selectedId == R.id.sound_msg8) {
                    tempMessagessound=8;
                }
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("messagesound", tempMessagessound);
                editor.apply();


                // Stops and resets the previous preview player before another is created, so
                // previews do not overlap.
                if (mp!=null) {
                    mp.stop();
                    mp.reset();
                }
                if (tempMessagessound !=0) {
                    String file = null;
                    switch (tempMessagessound) {
                        case 0: break;
                        // Builds the raw resource name from the id; for example, 3 gives
                        // "message3", which getIdentifier resolves in this app's package, or to 0
                        // if no such resource exists.
                        default: file = "message"+tempMessagessound;
                    }

                    int resId = getResources().getIdentifier(file, "raw", getContext().getPackageName());
                    Log.i("SoundMsgFragment", "file: " + file + " resId " + resId);
                    mp = MediaPlayer.create(getContext(), resId);
                    // Uses media usage on API 24 and later and the legacy music stream before
                    // that, so the preview follows the media volume.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        mp.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                    } else {
                        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    }
                    mp.start();
                }

            }
        });
        // Restores the checkbox from "custommsgsound", the same key passed to createCommonViews
        // below, defaulting to unchecked.
        if (sp.getBoolean("custommsgsound",false)) {
            customSoundCheckbox.setChecked(true);
        }
        createCommonViews(  mView, "customsound_m.wav", "custommsgsound", "custommsgsoundlength", "MSQ_RQ", "custommsgsoundfile" );
        return mView;
    }
}
