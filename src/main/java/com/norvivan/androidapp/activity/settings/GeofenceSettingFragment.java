/*
 * Builds the geofence settings screen and wires each control to stored state. The push mode,
 * text-to-speech flag and scheduler flag live in local shared preferences. The on/off switch and
 * onboarding hint live in the Bestandsdaten singleton. Enabling, disabling and repair are done by
 * starting GeoFenceManager with different caller extras. The central user decides whether the
 * geofence editor button appears and supplies the ucr that keys the text-to-speech preference.
 * Checking the scheduler box also schedules or cancels a recurring GeofenceJobService job through
 * FirebaseJobDispatcher.
 */
package com.norvivan.androidapp.activity.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.User;
import com.norvivan.androidapp.service.GeoFenceManager;
import com.norvivan.androidapp.service.GeofenceJobService;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Trigger;

import io.fabric.sdk.android.Fabric;

public class GeofenceSettingFragment extends Fragment {
    private static final String TAG = "GF_Set_Fragment";
    Bestandsdaten bestandsdaten;
    /**
     * Set from the central user's ucr. It stays 0 when there is no central user, in which case the
     * text-to-speech key becomes "texttospeechgeofence0".
     */
    int mUCR;

    public View onCreateView(LayoutInflater inflater, ViewGroup mContainer, Bundle savedInstanceState) {
        User centralUser;
        Context activity = getActivity();
        // Prefers the activity as context and falls back to getContext when the fragment is not
        // attached to one.
        if (activity != null) {
            this.bestandsdaten = Bestandsdaten.getInstance(activity);
        } else {
            Logger.log(6, TAG, "getActivity null");
            this.bestandsdaten = Bestandsdaten.getInstance(getContext());
        }
        centralUser = this.bestandsdaten.getCentralUser();
        if (centralUser != null) {
            this.mUCR = centralUser.ucr;
        } else {
            if (Fabric.isInitialized()) {
                Crashlytics.logException(new NullPointerException("centralUser"));
            }
            // A missing user is reported and toasted, but the view is still built; later code
            // checks centralUser for null itself.
            Toast.makeText(getContext(), "Benutzer ungültig!", 1).show();
        }
        Logger.log(3, TAG, "PushFragment on CreateView");
        View view = inflater.inflate(R.layout.fragment_gf_setting, mContainer, false);
        Button geofenceButton = (Button) view.findViewById(R.id.buttonGeofence);
        final SharedPreferences sp = getContext().getSharedPreferences("DIVERA_LOCALSETTINGS", 0);
        // setVisibility(8) hides the editor button when there is no user or the user lacks
        // geofence status access, so no click listener is needed then.
        if (centralUser == null || !centralUser.access.statusGeofence) {
            geofenceButton.setVisibility(8);
        } else {
            geofenceButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The first click while the hint flag is set opens onboarding instead and
                    // clears the flag, so later clicks go straight to GeofenceActivity.
                    if (GeofenceSettingFragment.this.bestandsdaten.geofenceHint) {
                        Intent intent = new Intent(GeofenceSettingFragment.this.getContext(), GFOnboardingActivity.class);
                        intent.addFlags(268435456);
                        GeofenceSettingFragment.this.startActivity(intent);
                        GeofenceSettingFragment.this.bestandsdaten.geofenceHint = false;
                        new Handler();
                        return;
                    }
                    Intent intent2 = new Intent(GeofenceSettingFragment.this.getContext(), GeofenceActivity.class);
                    intent2.addFlags(65536);
                    GeofenceSettingFragment.this.startActivity(intent2);
                }
            });
        }
        ((Button) view.findViewById(R.id.buttonGeofenceReset)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Repair reuses caller 102, the same code sent when switching geofencing on, and
                // adds the repair flag.
                Intent intent2 = new Intent(GeofenceSettingFragment.this.getContext(), GeoFenceManager.class);
                intent2.putExtra("caller", 102);
                intent2.putExtra("repair", true);
                GeofenceSettingFragment.this.getContext().startService(intent2);
                Toast.makeText(GeofenceSettingFragment.this.getContext(), R.string.push_setting_geofencereset_toast, 1).show();
            }
        });
        RadioButton radioJob = (RadioButton) view.findViewById(R.id.radioJob);
        RadioButton radioPre = (RadioButton) view.findViewById(R.id.radioPushPre);
        RadioButton radioPushNorm = (RadioButton) view.findViewById(R.id.radioPushNorm);
        RadioButton radioPushError = (RadioButton) view.findViewById(R.id.radioPushError);
        RadioGroup radioPushGroup = (RadioGroup) view.findViewById(R.id.radioPushGroup);
        // Stored values map to buttons as -1 job, 0 pre, 1 normal, 2 error. Any other stored value
        // leaves no button checked.
        switch (sp.getInt("geofence_push", 0)) {
            case -1:
                radioJob.setChecked(true);
                break;
            case 0:
                radioPre.setChecked(true);
                break;
            case 1:
                radioPushNorm.setChecked(true);
                break;
            case 2:
                radioPushError.setChecked(true);
                break;
        }
        radioPushGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup radioGroup, int rID) {
                // The default 0 covers radioPushPre, which has no case of its own, and any
                // unlisted id. This matches the 0 case used when loading.
                int option = 0;
                switch (rID) {
                    case R.id.radioJob:
                        option = -1;
                        break;
                    case R.id.radioPushNorm:
                        option = 1;
                        break;
                    case R.id.radioPushError:
                        option = 2;
                        break;
                }
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("geofence_push", option);
                editor.apply();
            }
        });
        CheckBox tts = (CheckBox) view.findViewById(R.id.geofenceTTS);
        if (tts != null) {
            // The checkbox is hidden, but its state is still loaded and saved.
            tts.setVisibility(8);
            // The key includes the ucr, so each user keeps a separate text-to-speech setting. For
            // example, ucr 42 reads "texttospeechgeofence42".
            tts.setChecked(sp.getBoolean("texttospeechgeofence" + this.mUCR, false));
            tts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("texttospeechgeofence" + GeofenceSettingFragment.this.mUCR, b);
                    editor.apply();
                }
            });
        } else if (Fabric.isInitialized()) {
            Crashlytics.logException(new NullPointerException("GeofenceTTS"));
        }
        ((Button) view.findViewById(R.id.buttonGeofenceFAQ)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GeofenceSettingFragment.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://help.service.example/x/KAAJAQ")));
            }
        });
        CheckBox scheduler = (CheckBox) view.findViewById(R.id.geofenceSchedule);
        // Restores the checkbox before the listener is attached, so restoring does not reschedule
        // the job.
        scheduler.setChecked(sp.getBoolean("geofencescheduler", false));
        scheduler.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                SharedPreferences.Editor editor = sp.edit();
                // The preference is written before scheduling, so it keeps the box's state even
                // when scheduling below throws.
                editor.putBoolean("geofencescheduler", checked);
                editor.apply();
                try {
                    FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(GeofenceSettingFragment.this.getContext()));
                    if (checked) {
                        // Recurring job tagged "geofence_schedule" with an execution window of
                        // 8500 to 8700 seconds. Replace-current means checking the box again
                        // replaces the existing job rather than adding a second one.
                        dispatcher.schedule(dispatcher.newJobBuilder().setService(GeofenceJobService.class)
                                .setTag("geofence_schedule").setLifetime(2).setRecurring(true)
                                .setTrigger(Trigger.executionWindow(8500, 8700)).setConstraints(4).setReplaceCurrent(true)
                                .build());
                    } else {
                        // Cancels by the same tag used when scheduling.
                        dispatcher.cancel("geofence_schedule");
                    }
                } catch (Exception e) {
                    Logger.log(6, TAG, "gf scheduler error");
                }
            }
        });
        ((MainActivity) getActivity()).mContainer = mContainer;
        SwitchCompat toggle = (SwitchCompat) view.findViewById(R.id.geofenceCheck);
        // The listener is removed before setChecked, so restoring the stored state does not fire
        // onCheckedChanged and start GeoFenceManager.
        toggle.setOnCheckedChangeListener(null);
        toggle.setChecked(this.bestandsdaten.isGeofenceOn());
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // The new state is stored before the service is started in either direction.
                GeofenceSettingFragment.this.bestandsdaten.setGeofenceOn(checked);
                Intent intent;
                // Turning off sends caller 404 and returns early. Turning on falls through and
                // sends caller 102.
                if (!checked) {
                    Toast.makeText(GeofenceSettingFragment.this.getActivity(), GeofenceSettingFragment.this.getString(R.string.geofence_check_toast_off), 1).show();
                    // Uses the activity captured at the start of onCreateView, not a fresh
                    // getActivity call.
                    intent = new Intent(activity, GeoFenceManager.class);
                    intent.putExtra("caller", 404);
                    GeofenceSettingFragment.this.getActivity().startService(intent);
                    return;
                }
                Toast.makeText(GeofenceSettingFragment.this.getActivity(), GeofenceSettingFragment.this.getString(R.string.geofence_check_toast_on), 1).show();
                intent = new Intent(GeofenceSettingFragment.this.getActivity(), GeoFenceManager.class);
                intent.putExtra("caller", 102);
                GeofenceSettingFragment.this.getActivity().startService(intent);
            }
        });
        return view;
    }

    /**
     * Adds nothing beyond the superclass behaviour.
     */
    public void onDestroy() {
        super.onDestroy();
    }
}
