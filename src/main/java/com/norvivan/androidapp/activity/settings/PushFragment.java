/*
 * Builds and maintains a push-notification settings screen with a checklist of system conditions
 * that affect push delivery. onAttach registers the result launcher for the notification settings
 * screen, and onCreateView inflates the layout. It also offers to turn on FCM push according to
 * bestandsdaten.pushEnabled(), wires every checklist row to its system settings screen and binds
 * several local preference toggles. onResume later re-evaluates each checklist row, starting
 * areAllPushCheckListsTicked at true and clearing it on any failed check, then shows or hides the
 * link that scrolls to the problem section. The view fields assigned in onCreateView are shared
 * with onResume, so onCreateView must have completed its setup, which needs a non-null activity,
 * before onResume reads them.
 */
package com.norvivan.androidapp.activity.settings;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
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
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.content.IntentCompat;
import androidx.core.content.PackageManagerCompat;
import androidx.core.content.UnusedAppRestrictionsConstants;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.adapter.UcrSettingsAdapter;
import com.norvivan.androidapp.helper.DrawableUtil;
import com.norvivan.androidapp.helper.FCMUtil;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.User;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

/**
 * View fields are assigned inside onCreateView only when getActivity() is non-null; otherwise they
 * stay null and onResume skips the rows it null-checks.
 */
public class PushFragment extends Fragment {

    /**
     * Checklist rows; each is bound to a settings screen in onCreateView and re-marked in onResume
     * by passing its check result to DrawableUtil.checkChange.
     */
    public TextView notificationPermission, fullScreenIntent, manageOverlays, hibernation, battery, notificationManager;
    public UcrSettingsAdapter ucrSettingsAdapter;
    public Bestandsdaten bestandsdaten;
    public final FCMUtil fcmUtil = new FCMUtil();
    /**
     * Registered in onAttach and launched only from the notification permission row, so returning
     * from the app notification settings screen refreshes that row.
     */
    public ActivityResultLauncher activityResultLauncher;

    /**
     * Puts the screen into the push-on state by ticking the FCM checkbox, revealing the push items
     * and hiding the service text and button, then calls FCMUtil with bestandsdaten. Ticking the
     * box never opens the disable dialog, because the checked-change listener only reacts to
     * unchecking. bestandsdaten must already be assigned, which onCreateView does before wiring
     * any caller.
     */
    public void activateFCMClicked(
            final View rootView,
            final CheckBox checkBox,
            final Button button
    ) {
        checkBox.setChecked(true);
        rootView.findViewById(R.id.pushitems).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.service_tv).setVisibility(View.GONE);
        button.setVisibility(View.GONE);
        FCMUtil.activateFCMClicked(requireActivity(), bestandsdaten);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The Activity Result API requires registration before the fragment is created, so it
        // happens here rather than in the click listener. The callback ignores the returned result
        // and re-reads the POST_NOTIFICATIONS grant itself, so the row shows whatever the user
        // chose in settings.
        activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) !=
                            PackageManager.PERMISSION_GRANTED) {
                        DrawableUtil.checkChange(notificationPermission, false, context);
                    } else {
                        DrawableUtil.checkChange(notificationPermission, true, context);
                    }
                });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // getActivity() can be null when the fragment is not attached; in that case all setup
        // below is skipped and the bare inflated layout is returned.
        final FragmentActivity context = getActivity();
        final View rootView = inflater.inflate(R.layout.fragment_push, container, false);
        final NestedScrollView scrollView = rootView.findViewById(R.id.scrollView);

        final CheckBox checkBox = rootView.findViewById(R.id.fcmPush);

        if (context != null) {
            bestandsdaten = Bestandsdaten.getInstance(context, false);

            Logger.log("PushFragment", Log.DEBUG, "manufacturer: " + Build.MANUFACTURER);
            // All local toggles on this screen read and write this private preferences file, and
            // every write uses apply(), so it persists asynchronously.
            final SharedPreferences sharedPreferences = context.getSharedPreferences("DIVERA_LOCALSETTINGS", Context.MODE_PRIVATE);

            // The returned value selects the starting layout: -1 opens the dialog below and 1
            // shows the service text and button. Any other value leaves the layout as inflated.
            final int fcmEnabled = bestandsdaten.pushEnabled();

            final Button serviceButton = rootView.findViewById(R.id.service_button);
            // One listener serves the service button, and the dialog's accept button calls the
            // same method, so both paths end in activateFCMClicked.
            final View.OnClickListener onButtonClickListener = v ->
                    activateFCMClicked(rootView, checkBox, serviceButton);

            serviceButton.setOnClickListener(onButtonClickListener);
            if (fcmEnabled == -1) {
                // ask the user whether to use push
                final View dialogView = inflater.inflate(R.layout.dialog_fcm, null);
                final TextView textView = dialogView.findViewById(R.id.dialog_msg);
                textView.setText(Html.fromHtml(getString(R.string.firebase_push_message)));
                textView.setOnClickListener(HelpStuff.openHelpPageListener(HelpStuff.HELP_PAGE_PUSH_MANUFACTURER_BRAND));

                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DiveraAlertDialogTheme);
                // The dialog is cancelable, so dismissing it with back or an outside tap runs
                // neither button and leaves the push state unchanged.
                builder.setTitle(R.string.firebase_push_title)
                        .setCancelable(true)
                        .setNegativeButton(R.string.firebase_push_cancel, new PushFragmentDialogListener(
                                this, context, rootView, serviceButton
                        ))
                        .setPositiveButton(R.string.firebase_push_accept, (dialog, which) ->
                                activateFCMClicked(rootView, checkBox, serviceButton))
                        .setView(dialogView)
                        .create()
                        .show();
            } else if (fcmEnabled == 1) {
                // INVISIBLE rather than GONE hides the push items but keeps their space in the
                // layout.
                rootView.findViewById(R.id.pushitems).setVisibility(View.INVISIBLE);
                TextView tv = rootView.findViewById(R.id.service_tv);
                tv.setVisibility(View.VISIBLE);
                tv.setText(Html.fromHtml(getString(R.string.firebase_push_message)));
                tv.setOnClickListener(HelpStuff.openHelpPageListener(HelpStuff.HELP_PAGE_PUSH_MANUFACTURER_BRAND));
                serviceButton.setVisibility(View.VISIBLE);
            }

            // Only unchecking reacts: the screen scrolls to the top and asks for confirmation.
            // Accepting re-checks the box, dismissing leaves it unchecked, and the cancel button
            // is handled by PushFragmentDialogListener.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (!isChecked) {
                    scrollView.scrollTo(0, 0);
                    final View dialogView = inflater.inflate(R.layout.dialog_fcm, null);
                    final TextView textView = dialogView.findViewById(R.id.dialog_msg);
                    textView.setText(Html.fromHtml(getString(R.string.firebase_push_message)));
                    new AlertDialog.Builder(context, R.style.DiveraAlertDialogTheme)
                            .setTitle(R.string.firebase_push_title)
                            .setCancelable(true)
                            .setNegativeButton(R.string.firebase_push_cancel, new PushFragmentDialogListener(
                                    this, rootView, serviceButton, context
                            ))
                            .setPositiveButton(R.string.firebase_push_accept, (dialog, which) ->
                                    checkBox.setChecked(true))
                            .setView(dialogView)
                            .create()
                            .show();
                }
            });

            Logger.log("PushFragment", Log.DEBUG, "PushFragment on CreateView");
            // When checkPush() reports true, an informational dialog is shown; its neutral button
            // has a null listener, so it only dismisses.
            if (bestandsdaten.checkPush()) {
                if (getActivity() == null) {
                    Logger.log("PushFragment", Log.ERROR, "getActivity == null");
                } else {
                    new AlertDialog.Builder(getActivity(), R.style.DiveraAlertDialogTheme)
                            .setTitle(R.string.push_checkpush_title)
                            .setMessage(R.string.push_checkpush_message)
                            .setCancelable(true)
                            .setNeutralButton(R.string.geofence_help_action, null)
                            .create()
                            .show();
                }
            }

            /* general settings */
            rootView.findViewById(R.id.generalSettings)
                    .setOnClickListener(new PushFragmentLinkClickListener(this, 5));

            scrollToPushProblems = rootView.findViewById(R.id.scroll_to_push_problems);
            // Integer.MAX_VALUE as the target y makes the scroll view clamp to the bottom of its
            // content.
            scrollToPushProblems.setOnClickListener(view -> scrollView.smoothScrollTo(0, Integer.MAX_VALUE));

            final RecyclerView rv = rootView.findViewById(R.id.rv_settings_per_ucr);
            rv.setLayoutManager(new LinearLayoutManager(getContext()));

            // The adapter gets the parent fragment manager, the same one this fragment listens on
            // for checklist results further down.
            ucrSettingsAdapter = new UcrSettingsAdapter(
                    requireContext(),
                    getParentFragmentManager()
            );
            rv.setAdapter(ucrSettingsAdapter);

            final Button pushtest = rootView.findViewById(R.id.pushtest);
            // findViewById returns null when the layout has no such id, so these buttons are wired
            // only when present.
            if (pushtest != null) {
                pushtest.setOnClickListener(
                        new PushFragmentLinkClickListener(this, 0));
            }

            final Button channelresetbutton = rootView.findViewById(R.id.channelreset);
            if (channelresetbutton != null) {
                // Notification channels exist from API 26, so the channel reset button is only
                // offered from that level.
                if (Build.VERSION.SDK_INT >= 26) {
                    channelresetbutton.setVisibility(View.VISIBLE);
                    channelresetbutton.setOnClickListener(
                            new PushFragmentLinkClickListener(this, 7));
                } else {
                    channelresetbutton.setVisibility(View.GONE);
                }
            }

            AppCompatButton playServ = rootView.findViewById(R.id.noplayservices);
            GoogleApiAvailability api = GoogleApiAvailability.getInstance();
            // Checks Play services against the client library's required version. A
            // user-resolvable error shows the system error dialog with request code 9000, and
            // getErrorDialog may still return null. Other failures show a toast. Either failure
            // reveals the noplayservices button.
            final int result = api.isGooglePlayServicesAvailable(context, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
            Logger.log("PushFragment", Log.DEBUG, "checkPlayServices: " + result);
            if (result != ConnectionResult.SUCCESS) {
                if (api.isUserResolvableError(result)) {
                    Dialog errorDialog = api.getErrorDialog(context, result, 9000, null);
                    if (errorDialog != null) {
                        errorDialog.show();
                    }
                } else {
                    Toast.makeText(context, R.string.playservice_warning, Toast.LENGTH_LONG).show();
                }
                playServ.setVisibility(View.VISIBLE);
                playServ.setOnClickListener(new PushFragmentLinkClickListener(this, 2));
            }

            final CheckBox disablePushAlertsBox = rootView.findViewById(R.id.disable_push_problems_alerts);
            // Defaults to false when the key was never written; the same key later decides whether
            // the battery dialog may appear.
            disablePushAlertsBox.setChecked(sharedPreferences.getBoolean("push_disable_alerts", false));
            disablePushAlertsBox.setOnCheckedChangeListener(
                    (compoundButton, isChecked) -> sharedPreferences.edit().putBoolean("push_disable_alerts", isChecked).apply()
            );

            // Assigned here but read in onResume, which toggles its visibility and check state
            // from the central user.
            alarmCheckBoxInAccount = rootView.findViewById(R.id.push_check_alarm_checkbox_in_account);
            alarmCheckBoxInAccount.setOnClickListener(new PushFragmentLinkClickListener(this, 12));

            PushFragmentResultCallback accountResult = new PushFragmentResultCallback(this, context);
            // Results under PUSH_CHECKLIST__RQ go to PushFragmentResultCallback first, then
            // onResume() is invoked directly to re-run every check. If the callback sets
            // isAccountResultReceived, that re-run leaves the account alarm row as the callback
            // marked it. The listener is scoped to this fragment's lifecycle.
            getParentFragmentManager().setFragmentResultListener("PUSH_CHECKLIST__RQ", this, (requestKey, result1) -> {
                accountResult.onFragmentResult(requestKey, result1);
                onResume();
            });

            notificationPermission = rootView.findViewById(R.id.push_check_notification_permission);
            // The POST_NOTIFICATIONS runtime permission exists from API 33, so the row is hidden
            // below that and is only clickable on 33 and above.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                notificationPermission.setVisibility(View.GONE);
            } else {
                notificationPermission.setVisibility(View.VISIBLE);
                notificationPermission.setOnClickListener(view -> {
                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                    // Launching through activityResultLauncher rather than startActivity is what
                    // lets the onAttach callback refresh this row on return.
                    activityResultLauncher.launch(intent);
                });
            }

            fullScreenIntent = rootView.findViewById(R.id.push_check_full_screen_intent);
            // Managing full-screen intent permission is available from API 34. Like the overlay
            // row, this screen is started with startActivity, so the row is only refreshed by the
            // next onResume.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                fullScreenIntent.setVisibility(View.GONE);
            } else {
                fullScreenIntent.setVisibility(View.VISIBLE);
                fullScreenIntent.setOnClickListener(view -> {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
                    intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                    context.startActivity(intent);
                });
            }

            manageOverlays = rootView.findViewById(R.id.push_check_manage_overlays_permission);
            // Opens the overlay permission screen for this package; Settings.canDrawOverlays is
            // re-read for the row in onResume.
            manageOverlays.setOnClickListener(view -> {
                Intent intent = new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.fromParts("package", context.getPackageName(), null)
                );

                context.startActivity(intent);
            });

            hibernation = rootView.findViewById(R.id.push_check_hibernation);
            // A tap asks asynchronously for the unused-app-restriction (hibernation) status. The
            // listener runs on the main executor, so it may touch views. Status DISABLED marks the
            // row as passing and stops there. Any other status opens the system screen for
            // managing those restrictions, with NO_HISTORY so that screen is not kept in the back
            // stack after the user leaves it.
            hibernation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ListenableFuture<Integer> future =
                            PackageManagerCompat.getUnusedAppRestrictionsStatus(requireContext());
                    future.addListener(
                            () -> {
                                try {
                                    hibernationClicked(future, context);
                                } catch (
                                        ExecutionException | InterruptedException e) {
                                    Logger.log("PushFragment", Log.ERROR, "Error hibernationClicked" + e);
                                }

                            },
                            ContextCompat.getMainExecutor(requireContext())
                    );
                }

                private void hibernationClicked(@NonNull ListenableFuture<Integer> future, @NonNull Context context)
                        throws ExecutionException, InterruptedException {
                    // The listener runs only once the future has completed, so get() returns at
                    // once; a failed lookup surfaces as ExecutionException and is logged by the
                    // caller.
                    final int appRestrictionsStatus = future.get();
                    if (appRestrictionsStatus == UnusedAppRestrictionsConstants.DISABLED) {
                        // Hibernation feature is disabled/disabling, nothing to do.
                        DrawableUtil.checkChange(hibernation, true, context);

                        return;
                    }

                    final Intent intent = IntentCompat.createManageUnusedAppRestrictionsIntent(
                            requireContext(), context.getPackageName());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    context.startActivity(intent);
                }
            });
            // Running the check at creation means the restriction settings screen opens on its own
            // whenever the app is still subject to hibernation.
            hibernation.callOnClick();

            battery = rootView.findViewById(R.id.push_check_battery);
            // If the app is exempt from battery optimizations, the row passes. Otherwise the row
            // fails, the flag clears and, unless push_disable_alerts is set, a dialog appears
            // whose accept button requests the exemption for this package via
            // ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.
            battery.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String pkg = context.getPackageName();
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if (pm.isIgnoringBatteryOptimizations(pkg)) {
                        Logger.log("PushFragment", Log.INFO, "is ignoring battery");
                        DrawableUtil.checkChange(battery, true, context);
                    } else {
                        // Clearing the flag during creation has no lasting effect: onResume, which
                        // follows onCreateView, resets it to true before re-running the checks.
                        areAllPushCheckListsTicked = false;
                        DrawableUtil.checkChange(battery, false, context);
                        final boolean disablePushProblemAlerts = sharedPreferences.getBoolean("push_disable_alerts", false);
                        if (!disablePushProblemAlerts) {
                            final View dialogView = inflater.inflate(R.layout.dialog_battery, null);
                            final TextView textView = dialogView.findViewById(R.id.dialog_msg);
                            textView.setText(Html.fromHtml(getString(R.string.push_dialog_battery)));

                            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DiveraAlertDialogTheme);
                            builder.setTitle(R.string.push_battery_title)
                                    .setCancelable(true)
                                    .setNegativeButton(R.string.cancel, (dialogInterface, which) -> {
                                    })
                                    .setPositiveButton(R.string.push_hibernation_accept, (dialog, which) -> {
                                        Intent intent = new Intent();
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                                        context.startActivity(intent);
                                    })
                                    .setView(dialogView)
                                    .create()
                                    .show();
                        }
                    }
                }
            });

            // Invoking the listener once at creation lets the battery dialog appear as soon as the
            // screen opens when the exemption is missing.
            battery.callOnClick();

            notificationManager = rootView.findViewById(R.id.push_check_notification_policy);
            final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // isNotificationPolicyAccessGranted reports Do Not Disturb policy access. It is
            // evaluated twice, once for the flag and once for the row, and the same pair is
            // repeated in onResume.
            if (!nm.isNotificationPolicyAccessGranted()) {
                areAllPushCheckListsTicked = false;
            }
            DrawableUtil.checkChange(notificationManager, nm.isNotificationPolicyAccessGranted(), context);
            notificationManager.setOnClickListener(new PushFragmentLinkClickListener(this, 1));

            TextView checkAppBucket = rootView.findViewById(R.id.push_check_app_bucket);

            // App standby buckets exist from API 28; on older versions the row is hidden.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                final UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                if (usageStatsManager != null) {
                    final int bucketInt = usageStatsManager.getAppStandbyBucket();
                    Logger.log("PushFragment", Log.DEBUG, "bucketInt = " + bucketInt);
                    // Standby bucket values rise as restriction increases (ACTIVE 10, WORKING_SET
                    // 20, FREQUENT 30, RARE 40, RESTRICTED 45), so only the active bucket or lower
                    // passes. For example, 20 fails, and that number is formatted into both the
                    // row text and a toast.
                    if (bucketInt <= UsageStatsManager.STANDBY_BUCKET_ACTIVE) {
                        DrawableUtil.checkChange(checkAppBucket, true, context);
                        checkAppBucket.setText(R.string.push_checklist_bucket_okay);
                    } else {
                        areAllPushCheckListsTicked = false;
                        DrawableUtil.checkChange(checkAppBucket, false, context);
                        checkAppBucket.setText(getString(R.string.push_checklist_bucket_restricted, bucketInt));
                        Toast.makeText(getContext(), getString(R.string.push_bucket, bucketInt), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // getSystemService returning null is treated as a failed check, with the error
                    // text shown in the row.
                    areAllPushCheckListsTicked = false;
                    final String message = "usageStatsManager returned null!";
                    Logger.log("PushFragment", Log.ERROR, message);
                    DrawableUtil.checkChange(checkAppBucket, false, context);
                    checkAppBucket.setText(R.string.push_checklist_bucket_error);
                }
            } else {
                checkAppBucket.setVisibility(View.GONE);
            }

            final TextView tileContent = rootView.findViewById(R.id.tileLoud);
            // Defaults to true; the row is offered from API 24. A tap reads the stored value
            // rather than the view state and writes its inverse, so the view and the preference
            // stay in step over repeated taps.
            final boolean isLoud = sharedPreferences.getBoolean("alarmbehaviourtile", true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                DrawableUtil.checkChange(tileContent, isLoud, context, true);
                tileContent.setOnClickListener(view -> {
                    final boolean loud = !sharedPreferences.getBoolean("alarmbehaviourtile", true);
                    sharedPreferences.edit().putBoolean("alarmbehaviourtile", loud).apply();
                    DrawableUtil.checkChange((TextView) view, loud, context, true);
                });
            } else {
                tileContent.setVisibility(View.GONE);
            }

            final TextView manufacturerWarning = rootView.findViewById(R.id.tvdoki);
            manufacturerWarning.setOnClickListener(new PushFragmentLinkClickListener(this, 3));

            // The host activity is cast to MainActivity, so hosting this fragment elsewhere throws
            // ClassCastException here. The container it receives may be null.
            final ViewGroup containerBeta = container;
            ((MainActivity) requireActivity()).mContainer = containerBeta;

            final TextView cryptoPushRea = rootView.findViewById(R.id.cryptoPush);

            // push_crypto defaults to true and selects both the check mark and the on or off text
            // of the row.
            final boolean cryptoPush = sharedPreferences.getBoolean("push_crypto", true);
            DrawableUtil.checkChange(cryptoPushRea, cryptoPush, context);
            cryptoPushRea.setText(cryptoPush ? R.string.push_crypto_checkbox_on : R.string.push_crypto_checkbox_off);

            cryptoPushRea.setOnClickListener(new AccountDialogLambda3(this, sharedPreferences, context, 1));

            final CheckBox useOldSoundImplementation = rootView.findViewById(R.id.useOldSoundImplementation);
            // Defaults to false when unset; each toggle is written back immediately.
            useOldSoundImplementation.setChecked(sharedPreferences.getBoolean("use_old_way_of_playing_sounds", false));
            useOldSoundImplementation.setOnCheckedChangeListener((v, isChecked) ->
                    sharedPreferences.edit().putBoolean("use_old_way_of_playing_sounds", isChecked).apply());
        }
        // The same view is returned whether or not setup ran, so the layout always inflates even
        // without an activity.
        return rootView;
    }

    /**
     * this boolean gets set to true in onResume and set to false as soon as one of the push checks fails
     */
    public boolean areAllPushCheckListsTicked;

    /**
     * while this boolean is set, onResume leaves the account alarm check as it is;
     * it is reset at the end of each account check in onResume.
     */
    public boolean isAccountResultReceived = false;

    /**
     * Assigned only in onCreateView. onResume dereferences scrollToPushProblems at its end outside
     * its attachment and context checks, so setup must have run first.
     */
    public TextView alarmCheckBoxInAccount, scrollToPushProblems;

    /**
     * Re-runs the checklist each time the fragment resumes, and also when a checklist result
     * arrives. The flag starts true and any failing check clears it; at the end the problem link
     * is shown only if a check failed. The hibernation status arrives asynchronously, so its
     * result cannot change the link visibility chosen at the end of the same pass.
     */
    @Override
    public void onResume() {
        super.onResume();
        areAllPushCheckListsTicked = true;
        Logger.log("PushFragment", Log.DEBUG, "onResume called");

        if (!isAdded()) {
            Logger.log("PushFragment", Log.ERROR, "onResume bot not isAdded");
        } else {
            final Context context = getContext();
            if (context == null) {
                Logger.log("PushFragment", Log.ERROR, "onResume context null");
            } else {
                //check if alarm checkbox is enabled in account
                final User u = bestandsdaten.getCentralUser();
                if (u != null) {
                    // The row is shown only to users with alarm access. For them a false pushAlarm
                    // fails the checklist even when the row's mark is left untouched because of
                    // isAccountResultReceived.
                    alarmCheckBoxInAccount.setVisibility(u.access.alarm ? View.VISIBLE : View.GONE);
                    if (u.access.alarm) {
                        if (!u.pushAlarm) {
                            areAllPushCheckListsTicked = false;
                        }
                        if (!isAccountResultReceived) {
                            DrawableUtil.checkChange(alarmCheckBoxInAccount, u.pushAlarm, context);
                        }
                    }
                }

                // Reset unconditionally, so a received account result suppresses the row update
                // for only one resume pass.
                isAccountResultReceived = false;

                if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED) {
                    areAllPushCheckListsTicked = false;
                    DrawableUtil.checkChange(notificationPermission, false, context);
                } else {
                    DrawableUtil.checkChange(notificationPermission, true, context);
                }

                // These null checks cover the case where onCreateView skipped setup because no
                // activity was available.
                if (hibernation != null) {
                    ListenableFuture<Integer> future =
                            PackageManagerCompat.getUnusedAppRestrictionsStatus(context);
                    // Same status query as the row's click handler, but it only marks the row and
                    // never opens the settings screen. On failure it also swaps in the deactivated
                    // text.
                    future.addListener(() -> {
                                try {
                                    final int appRestrictionsStatus = future.get();
                                    if (appRestrictionsStatus == UnusedAppRestrictionsConstants.DISABLED) {
                                        DrawableUtil.checkChange(hibernation, true, context);
                                    } else {
                                        areAllPushCheckListsTicked = false;
                                        hibernation.setText(R.string.push_checklist_hibernation_text_deactivated);
                                        DrawableUtil.checkChange(hibernation, false, context);
                                    }
                                } catch (ExecutionException | InterruptedException e) {
                                    Logger.log("PushFragment", Log.ERROR, "Error over onResume: " + e);
                                }
                            },
                            ContextCompat.getMainExecutor(getContext()));

                } else {
                    Logger.log("PushFragment", Log.ERROR, "onResume, hibernation null");
                }


                if (battery != null) {
                    String pkg = context.getPackageName();
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if (pm.isIgnoringBatteryOptimizations(pkg)) {
                        Logger.log("PushFragment", Log.INFO, "is ignoring battery");
                        DrawableUtil.checkChange(battery, true, context);
                    } else {
                        areAllPushCheckListsTicked = false;
                        DrawableUtil.checkChange(battery, false, context);
                    }
                }

                if (notificationManager != null) {
                    final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (!nm.isNotificationPolicyAccessGranted()) {
                        areAllPushCheckListsTicked = false;
                    }
                    DrawableUtil.checkChange(notificationManager, nm.isNotificationPolicyAccessGranted(), context);
                }

                // This local variable shadows the notificationManager field; from here on the name
                // refers to the system service, not the row.
                final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    DrawableUtil.checkChange(
                            fullScreenIntent,
                            notificationManager.canUseFullScreenIntent(),
                            context
                    );
                }
                // The overlay row is re-marked on every resume regardless of API level, using
                // Settings.canDrawOverlays for this context.
                DrawableUtil.checkChange(
                        manageOverlays,
                        Settings.canDrawOverlays(context),
                        context
                );
            }
        }

        // Reflects only the checks completed synchronously in this pass; the GONE or VISIBLE
        // choice is made once per pass.
        scrollToPushProblems.setVisibility(areAllPushCheckListsTicked ? View.GONE : View.VISIBLE);
    }

    /** Opens a web page (String) or the unit's management (UCR); LogoutFragment's links. */
    public static class OnClickAndHide implements View.OnClickListener {
        final Object extra;

        public OnClickAndHide(Object urlOrUcr) {
            extra = urlOrUcr;
        }

        @Override
        public void onClick(View v) {
            // FragmentManager.findFragment finds the fragment that owns the clicked view and
            // throws IllegalStateException if there is none. A String extra selects mode 1,
            // anything else mode 2, and each click builds a fresh PushFragmentActionClickListener.
            new PushFragmentActionClickListener(FragmentManager.findFragment(v), extra instanceof String ? 1 : 2, extra).onClick(v);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only logs; all screen setup happens in onCreateView and onResume.
        Log.i("PushFragment", "onStart");
    }

}
