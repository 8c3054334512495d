/*
 * Shows the alarm-sound choice as a radio group, restores the stored choice from preferences, and
 * on each new selection saves its numeric id and plays the matching raw sound as a preview. Ids
 * are not contiguous: 0 means no sound, 1 to 9 are plain alarms, and 21–22, 31–33 and 40–49 are
 * further groups. uriForAlarmSoundId turns an id into a raw resource name. The custom-sound
 * checkbox and shared views are set up last, through createCommonViews with this fragment's keys.
 */
package com.norvivan.androidapp.activity.settings;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;

public class SoundAlarmFragment extends SoundAbstractFragment
{

    /**
     * Numeric id of the selected alarm sound, written to the "alarmsound" preference after every
     * selection; 0 means no sound.
     */
    public int tempAlarmsound;

    /**
     * Maps an alarm sound id to a raw resource name, or returns null for any id without a sound,
     * including 0, 10–20, 23–30, 34–39 and anything above 49. The groups follow the tens digit, so
     * 31 gives "alarm_pager_motorola1", while 40 (not 50) gives "alarm_beeper10".
     */
    public static String uriForAlarmSoundId(int soundId) {
        if (soundId == 21) return "alarm_pager_swissphone1";
        if (soundId == 22) return "alarm_pager_swissphone2";
        switch (soundId) {
            case 1: return "alarm1";
            case 2: return "alarm2";
            case 3: return "alarm3";
            case 4: return "alarm4";
            case 5: return "alarm5";
            case 6: return "alarm6";
            case 7: return "alarm7";
            case 8: return "alarm8";
            case 9: return "alarm9";
            case 31: return "alarm_pager_motorola1";
            case 32: return "alarm_pager_motorola2";
            case 33: return "alarm_pager_motorola3";
            case 41: return "alarm_beeper1";
            case 42: return "alarm_beeper2";
            case 43: return "alarm_beeper3";
            case 44: return "alarm_beeper4";
            case 45: return "alarm_beeper5";
            case 46: return "alarm_beeper6";
            case 47: return "alarm_beeper7";
            case 48: return "alarm_beeper8";
            case 49: return "alarm_beeper9";
            case 40: return "alarm_beeper10";
            default: return null;
        }
    }

    @Override
    public final View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        Logger.log("SoundAlarmFragment",Log.DEBUG,"onCreateViewed" );
        View mView = inflater.inflate(R.layout.fragment_sound, container, false);
        // Each value of mUCR gets its own preferences file, and so its own stored choice and
        // custom-sound flag; a missing "alarmsound" key falls back to 1.
        sp = getContext().getSharedPreferences("SoundAlarmFragment"+ mUCR, Context.MODE_PRIVATE);
        tempAlarmsound =sp.getInt("alarmsound",1);

        // The group is kept both in this local and in the inherited soundRadioGroup field.
        RadioGroup rgForAlarmSound = soundRadioGroup = mView.findViewById(R.id.alarmGroup);

        // The listener is removed before the stored choice is checked, so restoring the selection
        // does not fire onCheckedChanged, which would rewrite the preference and start a preview.
        rgForAlarmSound.setOnCheckedChangeListener(null);
        // A stored id with no case here, such as 10, leaves no button checked.
        switch (tempAlarmsound) {
            case 0: rgForAlarmSound.check(R.id.sound_alarm_no); break;
            case 1: rgForAlarmSound.check(R.id.sound_alarm1); break;
            case 2: rgForAlarmSound.check(R.id.sound_alarm2); break;
            case 3: rgForAlarmSound.check(R.id.sound_alarm3); break;
            case 4: rgForAlarmSound.check(R.id.sound_alarm4); break;
            case 5: rgForAlarmSound.check(R.id.sound_alarm5); break;
            case 6: rgForAlarmSound.check(R.id.sound_alarm6); break;
            case 7: rgForAlarmSound.check(R.id.sound_alarm7); break;
            case 8: rgForAlarmSound.check(R.id.sound_alarm8); break;
            case 9: rgForAlarmSound.check(R.id.sound_alarm9); break;
            case 21: rgForAlarmSound.check(R.id.sound_swissphone1); break;
            case 22: rgForAlarmSound.check(R.id.sound_swissphone2); break;
            case 31: rgForAlarmSound.check(R.id.sound_motorola1); break;
            case 32: rgForAlarmSound.check(R.id.sound_motorola2); break;
            case 33: rgForAlarmSound.check(R.id.sound_motorola3); break;
            case 41: rgForAlarmSound.check(R.id.sound_beeper1); break;
            case 42: rgForAlarmSound.check(R.id.sound_beeper2); break;
            case 43: rgForAlarmSound.check(R.id.sound_beeper3); break;
            case 44: rgForAlarmSound.check(R.id.sound_beeper4); break;
            case 45: rgForAlarmSound.check(R.id.sound_beeper5); break;
            case 46: rgForAlarmSound.check(R.id.sound_beeper6); break;
            case 47: rgForAlarmSound.check(R.id.sound_beeper7); break;
            case 48: rgForAlarmSound.check(R.id.sound_beeper8); break;
            case 49: rgForAlarmSound.check(R.id.sound_beeper9); break;
            case 40: rgForAlarmSound.check(R.id.sound_beeper10); break;
        }
        // Only logs; selection changes are handled by the checked-change listener below.
        rgForAlarmSound.setOnClickListener(v -> Log.i("SoundAlarmFragment", "click"));
        rgForAlarmSound.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Turns the checked button back into its sound id, the inverse of the switch above;
            // for example, sound_beeper10 gives 40. A button matching no branch leaves
            // tempAlarmsound at its previous value, which is still saved and replayed.
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.sound_alarm_no) {
                    tempAlarmsound = 0;
                } else if (checkedId == R.id.sound_alarm1) {
                    tempAlarmsound = 1;
                } else if (checkedId == R.id.sound_alarm2) {
                    tempAlarmsound = 2;
                } else if (checkedId == R.id.sound_alarm3) {
                    tempAlarmsound = 3;
                } else if (checkedId == R.id.sound_alarm4) {
                    tempAlarmsound = 4;
                } else if (checkedId == R.id.sound_alarm5) {
                    tempAlarmsound = 5;
                } else if (checkedId == R.id.sound_alarm6) {
                    tempAlarmsound = 6;
                } else if (checkedId == R.id.sound_alarm7) {
                    tempAlarmsound = 7;
                } else if (checkedId == R.id.sound_alarm8) {
                    tempAlarmsound = 8;
                } else if (checkedId == R.id.sound_alarm9) {
                    tempAlarmsound = 9;
                } else if (checkedId == R.id.sound_beeper1) {
                    tempAlarmsound = 41;
                } else if (checkedId == R.id.sound_beeper2) {
                    tempAlarmsound = 42;
                } else if (checkedId == R.id.sound_beeper3) {
                    tempAlarmsound = 43;
                } else if (checkedId == R.id.sound_beeper4) {
                    tempAlarmsound = 44;
                } else if (checkedId == R.id.sound_beeper5) {
                    tempAlarmsound = 45;
                } else if (checkedId == R.id.sound_beeper6) {
                    tempAlarmsound = 46;
                } else if (checkedId == R.id.sound_beeper7) {
                    tempAlarmsound = 47;
                } else if (checkedId == R.id.sound_beeper8) {
                    tempAlarmsound = 48;
                } else if (checkedId == R.id.sound_beeper9) {
                    tempAlarmsound = 49;
                } else if (checkedId == R.id.sound_beeper10) {
                    tempAlarmsound = 40;
                } else if (checkedId == R.id.sound_swissphone1) {
                    tempAlarmsound = 21;
                } else if (checkedId == R.id.sound_swissphone2) {
                    tempAlarmsound = 22;
                } else if (checkedId == R.id.sound_motorola1) {
                    tempAlarmsound = 31;
                } else if (checkedId == R.id.sound_motorola2) {
                    tempAlarmsound = 32;
                } else if (checkedId == R.id.sound_motorola3) {
                    tempAlarmsound = 33;
                }

                Log.i("SoundAlarmFragment","checkchanged listener tempalarmsound selected "+ tempAlarmsound);

                // apply() updates the in-memory preferences at once and writes them to disk in the
                // background.
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("alarmsound", tempAlarmsound);
                editor.apply();

                // Stops and resets the player from an earlier preview before a new one is created,
                // so previews do not overlap.
                if (mp!=null) {
                    mp.stop();
                    mp.reset();
                }
                if (tempAlarmsound !=0) {
                    String file = uriForAlarmSoundId(tempAlarmsound);
                    // Resolves the name as a raw resource in this app's package; for example, id
                    // 21 gives "alarm_pager_swissphone1" and its resource id, and a name with no
                    // such resource yields 0.
                    int resId = getResources().getIdentifier(file, "raw", getContext().getPackageName());
                    Log.i("SoundAlarmFragment","file: "+file+ " resId " + resId);
                    mp = MediaPlayer.create(getContext(), resId);
                    // From API 24 the preview is tagged as media/music through AudioAttributes,
                    // and before that through the legacy stream type; either way it follows the
                    // media volume.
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
        customSoundCheckbox = mView.findViewById(R.id.sound_alarmc);
        // Restores the custom-sound checkbox from its own preference, defaulting to unchecked; the
        // other branch only logs.
        if (sp.getBoolean("customalarmsound", false)) {
            Log.i("SoundAlarmFragment","settingChecked true");
            customSoundCheckbox.setChecked(true);
        } else {
            Log.i("SoundAlarmFragment","Customalarmsound not true "+mUCR);
        }

        // Hands this fragment's custom file name and its preference keys, including
        // "customalarmsound" read just above, to the inherited shared setup.
        createCommonViews( mView, "customsound_a.wav", "customalarmsound", "customalarmsoundlength", "ALARM_RQ", "customalarmsoundfile");
        return mView;
    }
}
