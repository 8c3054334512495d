/*
 * Builds the geofence settings screen: it loads the shared data holder, wires the onboarding,
 * repair, help and permission controls, and lists the most recent geofence events, which are kept
 * as a JSON array in the local settings preferences. The hibernation and battery checklist items
 * are refreshed once when the view is created and again on each tap. setHibernation and setBattery
 * mark each item as met or not, and return false only when the user still has to act; in that case
 * the tap opens an explanatory dialog. The main switch stores its flag and enqueues a unique
 * GeoFenceManager work request that replaces any pending one. askBackground uses
 * activityResultLauncher, so it can only run after onCreateView has registered the launchers.
 */
package com.norvivan.androidapp.activity.status;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static androidx.core.content.UnusedAppRestrictionsConstants.API_30;
import static androidx.core.content.UnusedAppRestrictionsConstants.API_30_BACKPORT;
import static androidx.core.content.UnusedAppRestrictionsConstants.API_31;
import static androidx.core.content.UnusedAppRestrictionsConstants.DISABLED;
import static androidx.core.content.UnusedAppRestrictionsConstants.ERROR;
import static androidx.core.content.UnusedAppRestrictionsConstants.FEATURE_NOT_AVAILABLE;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PackageManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.activity.settings.AccountDialogLambda6;
import com.norvivan.androidapp.helper.DrawableUtil;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.User;
import com.norvivan.androidapp.service.GeoFenceManager;
import com.norvivan.androidapp.service.GeofenceWorker;

import com.google.common.util.concurrent.ListenableFuture;

import io.sentry.Sentry;

import java.util.Date;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;

public class GeofenceSettingFragment extends Fragment {
    private static final String TAG = "GF_Set_Fragment";
    /**
     * Shared data holder, assigned in onCreateView; the click listener reads and clears its
     * geofenceHint flag.
     */
    public Bestandsdaten bestandsdaten;

    /**
     * Set to false by the click listener's actions 1 and 2 just before they call askBackground.
     */
    public boolean foreground = false;
    /**
     * Registered in onCreateView with the RequestPermission contract; askBackground launches it
     * with ACCESS_BACKGROUND_LOCATION, so it is null until the view has been created.
     */
    public ActivityResultLauncher activityResultLauncher;
    /**
     * Registered in onCreateView with the StartActivityForResult contract; its result goes to a
     * handler built with this fragment and the activity.
     */
    public ActivityResultLauncher hibernationActivityResultLauncher;
    public Button permission;
    public TextView checkBackground;
    public TextView hibernation;
    public TextView battery;

    /**
     * Kept as a field so the main switch's off branch can uncheck it after clearing the scheduler
     * preference.
     */
    public CheckBox rescheduleGeofence;

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup mContainer, Bundle savedInstanceState) {
        Logger.log(TAG, Log.DEBUG,"PushFragment on CreateView");
        View view = inflater.inflate(R.layout.fragment_gf_setting, mContainer, false);

        // Without an activity, the data holder is still fetched through getContext(), but the view
        // is returned bare, with no handlers wired, because every handler below needs the
        // activity.
        FragmentActivity activity = getActivity();
        if (activity != null){
            bestandsdaten = Bestandsdaten.getInstance(activity,false);
        } else {
            Logger.log(TAG, Log.ERROR, "getActivity null");
            bestandsdaten = Bestandsdaten.getInstance(getContext(), false); //sollte eigentlich nicht passieren
        }

        if (activity == null) {
            Logger.log(TAG, Log.ERROR, "context null in onCreateView() stopping", "context in oCV");
            return view;
        }

        User centralUser = bestandsdaten.getCentralUser();

        // A missing user is reported and shown as a toast, but setup carries on; the access check
        // below then hides the onboarding button.
        if (centralUser == null) {
            Sentry.captureException(new NullPointerException("centralUser"));
            Toast.makeText(getContext(), "Benutzer ung\u00fcltig!",Toast.LENGTH_LONG).show();
        }

        TextView tv;
        Button button;

        button = (Button) view.findViewById(R.id.buttonGeofence);

        // The Activity Result API requires both launchers to be registered before the fragment
        // reaches STARTED, and registering later throws IllegalStateException, so this has to
        // happen during view creation.
        hibernationActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new GeofenceActivity$$ExternalSyntheticLambda1(this, 2, activity));
        activityResultLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new GeofenceActivity$$ExternalSyntheticLambda1(this, 1, activity));

        // This preferences file holds the geofence log and the scheduler flag; the main switch
        // writes its flag to a different file through bestandsdaten.mContext.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("DIVERA_LOCALSETTINGS", Context.MODE_PRIVATE);
        // hide Geofence onboarding button if user has no access
        if (centralUser == null || !centralUser.access.statusGeofence) {
            //todo nur verstecken, nicht "weggehen" lassen?
            button.setVisibility(View.GONE);
        } else {
            // click listener on GF onboarding button
            button.setOnClickListener(new GeofenceSettingFragmentOnClickListener(this, 0));
        }

        tv = (TextView) view.findViewById(R.id.geofence_log);
        try {
            // A missing log defaults to "[]", which yields an empty list and empty text.
            String logString = sharedPreferences.getString("geofence_log", "[]");
            JSONArray sb = new JSONArray(logString);
            // maximal 15 Zeilen speichern und ausgeben
            if (sb.length() > 15) {
                // Keeps only the newest 15 entries and writes them back; for example, with 20
                // entries, indices 5 to 19 are copied and the stored log shrinks to 15.
                JSONArray jsonArray = new JSONArray();
                for (int i = sb.length() - 15; i < sb.length(); i++) {
                    jsonArray.put(sb.get(i));
                }
                sb = jsonArray;
                sharedPreferences.edit().putString("geofence_log", jsonArray.toString()).apply();
            }
            StringBuilder logList = new StringBuilder();
            int index;
            for (index = 0; index < sb.length(); index++) {
                String time = sb.getString(index);
                Log.i(TAG, "geofenceLog: " + time);
                // Entries are numbered from 1 in stored order, oldest first.
                logList.append(index+1).append(". ");
                // Entries starting with "E: " are printed as stored; any other entry is read as
                // epoch milliseconds and formatted as a date, and one that fails to parse is only
                // logged.
                if (time.startsWith("E: ")) {
                    logList.append(time).append(System.lineSeparator());
                } else {
                    try {
                        long ms = Long.parseLong(time);
                        logList.append(Bestandsdaten.diveraMiddleDateFormat.format(new Date(ms))).append(System.lineSeparator());
                    } catch (NumberFormatException e) {
                        Logger.log(TAG, Log.ERROR, "ms convert e: " + e);
                    }
                }
            }
            tv.setText(logList.toString());
        } catch (Exception e){
            Logger.log(TAG, Log.ERROR, "sp log e: " + e,"sp log e: " +e);
        }

        checkBackground = (TextView) view.findViewById(R.id.checklistBackground);
        permission = (Button) view.findViewById(R.id.button_permission);

        checkBackground.setOnClickListener(new GeofenceActivity$$ExternalSyntheticLambda0(this, activity, 1));

        hibernation = (TextView) view.findViewById(R.id.push_check_hibernation);

        hibernation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The restriction status arrives as a future. Its listener runs on the main
                // executor so that setHibernation can change views, and by then future.get()
                // returns at once.
                ListenableFuture<Integer> future = PackageManagerCompat.getUnusedAppRestrictionsStatus(getContext());
                future.addListener(() -> {
                    // The dialog appears only when setHibernation returns false, meaning app
                    // hibernation restrictions are active.
                    if (!setHibernation(activity, future)) {
                        View dialogView = inflater.inflate(R.layout.dialog_hibernation, null);
                        ((TextView) dialogView.findViewById(R.id.dialog_msg)).setText(Html.fromHtml(getString(R.string.push_dialog_hibernation)));
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DiveraAlertDialogTheme);
                        builder.setTitle(R.string.push_hibernation_title);
                        builder.setCancelable(true);
                        builder.setNegativeButton(R.string.cancel, new AccountDialogLambda6(5));
                        builder.setPositiveButton(R.string.push_hibernation_accept, new GeofenceActivity$$ExternalSyntheticLambda2(GeofenceSettingFragment.this, 1, activity));
                        builder.setView(dialogView);
                        builder.create().show();
                    }
                }, ContextCompat.getMainExecutor(getContext()));
            }
        });

        battery = (TextView) view.findViewById(R.id.push_check_battery);
        battery.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog appears only when the app is not exempt from battery optimisation;
                // its accept button opens the system list of battery optimisation settings.
                if (!setBattery(activity)) {
                    View dialogView = inflater.inflate(R.layout.dialog_battery, null);
                    ((TextView) dialogView.findViewById(R.id.dialog_msg)).setText(Html.fromHtml(getString(R.string.push_dialog_battery)));

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DiveraAlertDialogTheme);
                    builder.setTitle(R.string.push_battery_title);
                    builder.setCancelable(true);
                    builder.setNegativeButton(R.string.cancel, new AccountDialogLambda6(7));
                    builder.setPositiveButton(R.string.push_hibernation_accept, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            activity.startActivity(new Intent().setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                        }
                    });
                    builder.setView(dialogView);
                    AlertDialog d = builder.create();
                    d.show();
                }
            }
        });

        // Runs the background item's tap handler once at creation, exactly as a user tap would.
        checkBackground.callOnClick();
        // Initial refresh of the hibernation and battery items. battery and hibernation are
        // already assigned above, which setBattery and setHibernation need.
        ListenableFuture<Integer> future = PackageManagerCompat.getUnusedAppRestrictionsStatus(getContext());
        future.addListener(() -> setHibernation(activity, future), ContextCompat.getMainExecutor(getContext()));
        setBattery(activity);

        Button resetGeofence = (Button) view.findViewById(R.id.buttonGeofenceReset);
        // Action 3 in the click listener enqueues a geofence repair run.
        resetGeofence.setOnClickListener(new GeofenceSettingFragmentOnClickListener(this, 3));

        Button faqGeofence = (Button) view.findViewById(R.id.buttonGeofenceFAQ);
        // Action 4 has no case of its own in the listener, so it reaches the default branch, which
        // opens the help page.
        faqGeofence.setOnClickListener(new GeofenceSettingFragmentOnClickListener(this, 4));

        rescheduleGeofence = (CheckBox) view.findViewById(R.id.geofenceSchedule);
        // The stored state is applied before the listener is attached, so restoring it does not
        // schedule or deschedule the worker.
        boolean geoFenceScheduleIsSet = sharedPreferences.getBoolean("geofencescheduler", false);
        rescheduleGeofence.setChecked(geoFenceScheduleIsSet);
        // Saves the flag first, then schedules or deschedules GeofenceWorker. A failure is only
        // logged, so the saved flag can differ from the actual schedule.
        rescheduleGeofence.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putBoolean("geofencescheduler",isChecked);
            edit.apply();
            try {
                if (isChecked) {
                    GeofenceWorker.schedule(getContext());
                } else {
                    GeofenceWorker.deschedule(getContext());
                }
            } catch (Exception e) {
                Logger.log(TAG, Log.ERROR, "gf scheduler error");
            }
        });

        ((MainActivity) getActivity()).mContainer = mContainer;
        SwitchCompat mSwitchCompat = view.findViewById(R.id.geofenceCheck);
        // The listener is removed before setChecked so that restoring the state does not enqueue
        // geofence work.
        mSwitchCompat.setOnCheckedChangeListener(null);
        mSwitchCompat.setChecked(bestandsdaten.isGeofenceOn());

        mSwitchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Saves the on/off flag under "geofencecheck" before any work is enqueued.
            SharedPreferences.Editor editor = bestandsdaten.mContext.getSharedPreferences("DIVERA", Context.MODE_PRIVATE).edit();
            editor.putBoolean("geofencecheck", isChecked);
            editor.apply();

            if (isChecked == false) {
                Toast.makeText(this.getActivity(), getString(R.string.geofence_check_toast_off), Toast.LENGTH_LONG).show();

                // Turning off enqueues an ACTION_DELETE run under GeoFenceManager.WORK_TAG.
                // REPLACE cancels any pending run under that name, and the request runs expedited,
                // or as normal work when the expedited quota is used up.
                Data inputDataDelete = new Data.Builder().putString("ACTION_KEY", "ACTION_DELETE").build();
                OneTimeWorkRequest oneTimeWorkRequestGF = new OneTimeWorkRequest.Builder(GeoFenceManager.class).setInputData(inputDataDelete).setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build();
                WorkManager.getInstance(GeofenceSettingFragment.this.getActivity()).enqueueUniqueWork(GeoFenceManager.WORK_TAG, ExistingWorkPolicy.REPLACE, oneTimeWorkRequestGF);

                GeofenceWorker.deschedule(getContext());
                {
                    // Clears the scheduler flag and unchecks its checkbox. If the box was checked,
                    // its own listener fires too, saving false again and calling deschedule a
                    // second time.
                    SharedPreferences pref = sharedPreferences;
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putBoolean("geofencescheduler",false);
                    edit.apply();
                    if (rescheduleGeofence != null) {
                        rescheduleGeofence.setChecked(false);
                    }
                }
            } else {
                Toast.makeText(this.getActivity(), getString(R.string.geofence_check_toast_on), Toast.LENGTH_LONG).show();

                // Turning on enqueues an ACTION_GEOACTIVITY run under the same unique name, which
                // replaces any pending delete.
                Data inputDataActivity = new Data.Builder().putString("ACTION_KEY", "ACTION_GEOACTIVITY").build();
                OneTimeWorkRequest oneTimeWorkRequestGF = new OneTimeWorkRequest.Builder(GeoFenceManager.class).setInputData(inputDataActivity).setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build();
                WorkManager.getInstance(GeofenceSettingFragment.this.getActivity()).enqueueUniqueWork(GeoFenceManager.WORK_TAG, ExistingWorkPolicy.REPLACE, oneTimeWorkRequestGF);
            }
        });

        return view;
    }


    /**
     * helper Methode, um den Dialog zu erzeugen, wenn das Geofence im Hintergrund erlaubt werden muss
     **/
    public final void askBackground() {
        // Returns early without a context, because the dialog and inflater need one.
        Context context = getContext();
        if (context == null) {
            Logger.log(TAG, Log.ERROR, "context null in askbackground");
            return;
        }
        // show explanation dialog if the background permission rationale should be shown
        if (shouldShowRequestPermissionRationale(ACCESS_BACKGROUND_LOCATION)) {
            // When Android asks for a rationale, an explanation dialog comes first and its accept
            // button launches the request; otherwise the permission request launches at once.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                View dialogView = inflater.inflate(R.layout.dialog_position, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DiveraAlertDialogTheme);
                builder.setTitle(R.string.onboarding_init_geofence_title);
                builder.setCancelable(true);
                builder.setNegativeButton(R.string.cancel, new AccountDialogLambda6(9));
                builder.setPositiveButton(R.string.geofence_background_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        activityResultLauncher.launch(ACCESS_BACKGROUND_LOCATION);
                    }
                });
                builder.setView(dialogView);
                AlertDialog d = builder.create();
                d.show();
            } else {
                Logger.log(TAG, Log.ERROR, "inflater == null in askbackground");
            }
        } else {
            activityResultLauncher.launch(ACCESS_BACKGROUND_LOCATION);
        }
        return;
    }

    /**
     * checkt batterie
     **/
    public final boolean setBattery(FragmentActivity activity) {
        // Returns true when the app is exempt from battery optimisation, and passes the same
        // result to DrawableUtil.checkChange so the battery item shows it.
        String packageName = activity.getPackageName();
        PowerManager manager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (manager.isIgnoringBatteryOptimizations(packageName)) {
            Logger.log(TAG, Log.INFO, "is ignoring battery");
            DrawableUtil.checkChange(battery, true, activity);
            return true;
        } else {
            DrawableUtil.checkChange(battery, false, activity);
            return false;
        }
    }

    public final boolean setHibernation(FragmentActivity activity, ListenableFuture<Integer> future) {
        // A fragment that is no longer added reports true, so callers open no dialog for it.
        if (!this.isAdded()) return true;
        try {
            // Only the API_30_BACKPORT, API_30 and API_31 statuses return false; DISABLED marks
            // the item as met, FEATURE_NOT_AVAILABLE hides it, and ERROR, unknown values or a
            // failed get leave the item unchanged and return true.
            int uarcStatus = (int) future.get();
            switch (uarcStatus) {
                case DISABLED:
                    Logger.log(TAG, Log.DEBUG, "UARC returned DISABLED");
                    hibernation.setVisibility(View.VISIBLE);
                    DrawableUtil.checkChange(hibernation, true, activity);
                    return true;
                case API_30_BACKPORT:
                case API_30:
                case API_31:
                    Logger.log(TAG, Log.DEBUG, "UARC returned API");
                    hibernation.setVisibility(View.VISIBLE);
                    DrawableUtil.checkChange(hibernation, false, activity);
                    return false;
                case FEATURE_NOT_AVAILABLE:
                    Logger.log(TAG, Log.DEBUG, "UARC returned feature not available, hiding checklist item");
                    hibernation.setVisibility(View.GONE);
                    return true;
                case ERROR:
                    Logger.log(TAG, Log.ERROR, "UARC returned ERROR");
                    return true;
                default:
                    Logger.log(TAG, Log.ERROR, "UARC default branch");
            }
        } catch (ExecutionException | InterruptedException e){
            Logger.log(TAG, Log.ERROR, "UARC setHibernation e: " + e);
        }
        return true;
    }
}
