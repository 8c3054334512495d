/*
 * Robolectric tests of MainActivity's settings tab. setUp signs in before each test and keeps the
 * returned Bestandsdaten, which the tests read and change directly. settingsTab builds a fresh
 * activity, selects the settings item in the bottom navigation and waits for PushFragment;
 * infoPage goes on to the pager's second page. shown, pushDialog and icon find fragments, dialogs
 * and row icons for the assertions. Tests that are not about the push question set pushEnabled to
 * 2, the value that accepting the question stores, before the tab opens.
 */
package com.norvivan.androidapp.activity;

import static com.norvivan.androidapp.activity.SignedIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.settings.AccountDialog;
import com.norvivan.androidapp.activity.settings.AlarmPopupSettingsFragment;
import com.norvivan.androidapp.activity.login.LoginActivity;
import com.norvivan.androidapp.activity.settings.AlarmSettingsFragment;
import com.norvivan.androidapp.activity.settings.GeneralSettingsFragment;
import com.norvivan.androidapp.activity.settings.LogoutFragment;
import com.norvivan.androidapp.activity.settings.MessengerSettingsFragment;
import com.norvivan.androidapp.activity.settings.PushFragment;
import com.norvivan.androidapp.activity.settings.SoundAlarmFragment;
import com.norvivan.androidapp.activity.settings.SoundMessengerFragment;
import com.norvivan.androidapp.helper.AppUpdaterSuccessListener;
import com.norvivan.androidapp.helper.Crashreport;
import com.norvivan.androidapp.service.ServiceHandler;
import com.norvivan.backend.Backend;

import io.sentry.Sentry;
import io.sentry.SentryEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings tab (jobs L1 to L5) from MainActivity as the manifest starts it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Bestandsdaten of the signed-in account, which the tests use to read and set push state, unit
     * and tokens.
     */
    private Bestandsdaten bestandsdaten;
    /**
     * Replaced by each settingsTab call; the helpers below read from it.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        bestandsdaten = SignedIn.as("anna.brand@ff-musterstadt.example", "Florian-112");
    }

    /**
     * Starts MainActivity without extras and switches the bottom navigation to settings, then
     * waits until PushFragment's view exists.
     */
    private PushFragment settingsTab() throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        activity.bottomNavigationView.setSelectedItemId(R.id.action_settings);
        waitFor(() -> push() != null && push().getView() != null);
        return push();
    }

    /**
     * Returns the first PushFragment in the activity's fragment manager, or null before one is
     * added.
     */
    private PushFragment push() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (f instanceof PushFragment) return (PushFragment) f;
        return null;
    }

    /** the info page, the settings pager's second page */
    private LogoutFragment infoPage() throws InterruptedException {
        // The tab must be open before the pager can move; page index 1 holds LogoutFragment.
        settingsTab();
        activity.mViewPager.setCurrentItem(1);
        FragmentManager fm = activity.getSupportFragmentManager();
        waitFor(() -> fm.getFragments().stream().anyMatch(f -> f instanceof LogoutFragment && f.getView() != null));
        return shown(fm, LogoutFragment.class);
    }

    /**
     * Waits until a fragment of the type is added and returns the first one. It does not wait for
     * that fragment's view.
     */
    private <T extends Fragment> T shown(FragmentManager fm, Class<T> type) throws InterruptedException {
        waitFor(() -> fm.getFragments().stream().anyMatch(type::isInstance));
        return fm.getFragments().stream().filter(type::isInstance).map(type::cast).findFirst().get();
    }

    /** the push question (dialog_fcm, titled firebase_push_title) last shown */
    private AlertDialog pushDialog() {
        AlertDialog found = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && d.findViewById(androidx.appcompat.R.id.alertTitle) != null
                    && app.getString(R.string.firebase_push_title).equals(((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString()))
                found = (AlertDialog) d;
        return found;
    }

    /**
     * Returns the resource id of the drawable at the start of the row, so rows can be compared
     * against the check and cross icons.
     */
    private static int icon(TextView row) {
        return shadowOf(row.getCompoundDrawablesRelative()[0]).getCreatedFromResId();
    }

    @Test
    public void pushIsAskedForEnabledAndDisabledWithTheChecklist() throws Exception {
        PushFragment fragment = settingsTab();
        // first visit: push not decided yet, the dialog asks; accepting turns it on and asks for the permission
        pushDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, bestandsdaten.pushEnabled());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.pushitems).getVisibility());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // the permission is denied: its row shows the cross and the "push problems" link shows
        fragment.onResume();
        assertEquals(R.drawable.ic_close_white_24dp, icon(fragment.notificationPermission));
        assertEquals(View.VISIBLE, fragment.scrollToPushProblems.getVisibility());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        fragment.onResume();
        assertEquals(R.drawable.ic_check_white_24dp, icon(fragment.notificationPermission));

        // unticking push asks again; "not now" turns it off and shows the service text with its button
        ((CheckBox) fragment.getView().findViewById(R.id.fcmPush)).setChecked(false);
        pushDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, bestandsdaten.pushEnabled());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.service_tv).getVisibility());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.service_button).getVisibility());
    }

    @Test
    public void perUnitAlarmAndMessengerSoundsAndPopup() throws Exception {
        bestandsdaten.setPushEnabled(2);
        PushFragment fragment = settingsTab();
        int ucr = bestandsdaten.activeUCR;
        RecyclerView units = fragment.getView().findViewById(R.id.rv_settings_per_ucr);
        // The signed-in account has one unit, so the per-unit list holds one row.
        waitFor(() -> units.getChildCount() == 1);
        FragmentManager fm = activity.getSupportFragmentManager();

        units.getChildAt(0).findViewById(R.id.soundsettings).performClick();
        AlarmSettingsFragment alarm = shown(fm, AlarmSettingsFragment.class);
        alarm.getView().findViewById(R.id.app_sound).performClick();
        // The sound picker is added to the alarm settings' child fragment manager, not the
        // activity's.
        SoundAlarmFragment picker = shown(alarm.getChildFragmentManager(), SoundAlarmFragment.class);
        picker.getView().findViewById(R.id.sound_alarm_no).performClick();
        picker.getView().findViewById(R.id.bottom_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The preferences file is named per unit relation. The default of 1 in getInt makes the
        // assertion fail unless 0 was actually written.
        assertEquals(0, app.getSharedPreferences("SoundAlarmFragment" + ucr, 0).getInt("alarmsound", 1));
        assertEquals(app.getString(R.string.push_alarmsound_text_deactivated), alarm.appSound.getText().toString());

        // the pop-up switch and the pop-up settings read and write the same per-unit file
        alarm.switchAlarmPopupSettings.setChecked(false);
        // The switch writes key_alarm_popup into the file "AlarmPopupSettingsFragment" plus the
        // unit id, and the pop-up preference screen shows that stored false.
        assertFalse(app.getSharedPreferences("AlarmPopupSettingsFragment" + ucr, 0).getBoolean(app.getString(R.string.key_alarm_popup), true));
        alarm.getView().findViewById(R.id.rlAlarmPopupSettings).performClick();
        AlarmPopupSettingsFragment popup = shown(fm, AlarmPopupSettingsFragment.class);
        assertFalse(((SwitchPreferenceCompat) popup.findPreference(app.getString(R.string.key_alarm_popup))).isChecked());

        // Two back presses close the pop-up settings and then the alarm settings, so the unit row
        // is shown again.
        activity.getOnBackPressedDispatcher().onBackPressed();
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        units.getChildAt(0).findViewById(R.id.soundmessettings).performClick();
        MessengerSettingsFragment messenger = shown(fm, MessengerSettingsFragment.class);
        messenger.getView().findViewById(R.id.app_sound).performClick();
        SoundMessengerFragment messengerPicker = shown(messenger.getChildFragmentManager(), SoundMessengerFragment.class);
        messengerPicker.getView().findViewById(R.id.sound_msg_no).performClick();
        messengerPicker.getView().findViewById(R.id.bottom_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The messenger sound follows the same per-unit pattern as the alarm sound, under
        // "SoundMessengerFragment" and the key messengersound.
        assertEquals(0, app.getSharedPreferences("SoundMessengerFragment" + ucr, 0).getInt("messengersound", 1));
        assertEquals(app.getString(R.string.push_messegersound_text_deactivated), messenger.appSound.getText().toString());
    }

    @Test
    public void accountDialogUpdatesTheServerAndShowsItsRefusal() throws Exception {
        // the alarm push is switched off for the account elsewhere (web portal)
        new ServiceHandler(app).makeServiceCall(2, "https://app.alerting.example/api/v2/account/update?ucr=" + bestandsdaten.activeUCR,
                "{\"UserClusterRelation\":{\"push_alarm\":false}}", true);
        // The pull brings push_alarm false into the local user, so the tab opens with the cross on
        // the alarm row.
        new ServiceHandler(app).pull();
        bestandsdaten.setPushEnabled(2);
        PushFragment fragment = settingsTab();
        assertEquals(R.drawable.ic_close_white_24dp, icon(fragment.alarmCheckBoxInAccount));
        fragment.alarmCheckBoxInAccount.performClick();
        AccountDialog account = shown(activity.getSupportFragmentManager(), AccountDialog.class);
        // The save button is looked up once and reused, so the two attempts below press the same
        // button.
        AlertDialog dialog = (AlertDialog) account.getDialog();
        View save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // a wrong current password: the server refuses, its message is shown and the dialog stays open
        ((EditText) dialog.findViewById(R.id.pw_old)).setText("falsch");
        ((EditText) dialog.findViewById(R.id.pw)).setText("Neues-Passwort-1");
        ((EditText) dialog.findViewById(R.id.pwconfirm)).setText("Neues-Passwort-1");
        save.performClick();
        // The server's refusal text reaches the user as a toast; the dialog stays open and save
        // stays enabled, so the user can retry.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("Das alte Passwort ist falsch"));
        assertTrue(dialog.isShowing());
        assertTrue(save.isEnabled());

        ((EditText) dialog.findViewById(R.id.pw)).setText("");
        account.alarm.setChecked(true);
        save.performClick();
        waitFor(() -> !dialog.isShowing());
        // The dialog pulls after a successful update, and the row then shows the check.
        waitFor(() -> bestandsdaten.getCentralUser().pushAlarm); // the dialog's pull after the update
        assertEquals(R.drawable.ic_check_white_24dp, icon(fragment.alarmCheckBoxInAccount));
    }

    @Test
    public void updateCheckOnTheSettingsTab() throws Exception {
        bestandsdaten.setPushEnabled(2);
        settingsTab();
        // the tab asks Play's update service (not on this host) once
        assertNotNull(activity.appUpdater.appUpdateManager);
        // Play's own fake service answers as the store would: an update is offered on the button
        FakeAppUpdateManager store = new FakeAppUpdateManager(activity);
        activity.appUpdater.appUpdateManager = store;
        store.setUpdateAvailable(99999);
        // The listener is fed by hand with the fake's update info, and idling delivers the success
        // callback.
        store.getAppUpdateInfo().addOnSuccessListener(new AppUpdaterSuccessListener(activity.appUpdater, 1));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> activity.appUpdateFAB.getVisibility() == View.VISIBLE);
        activity.appUpdateFAB.performClick();
        // Tapping the update button opens the fake store's confirmation dialog.
        assertTrue(store.isConfirmationDialogVisible());
    }

    @Test
    public void generalSettingChangesTheNavigationTest() throws Exception {
        bestandsdaten.setPushEnabled(2);
        PushFragment fragment = settingsTab();
        fragment.getView().findViewById(R.id.generalSettings).performClick();
        GeneralSettingsFragment general = shown(activity.getSupportFragmentManager(), GeneralSettingsFragment.class);
        waitFor(() -> general.findPreference("navigation_test") != null);
        general.findPreference("navigation_test").performClick();
        // The navigation test starts an intent whose data has the geo scheme.
        assertEquals("geo", shadowOf(activity).getNextStartedActivity().getData().getScheme());

        // MapTrip on: the navigation test (as the alarm's navigation) hands the destination to MapTrip
        ((SwitchPreferenceCompat) general.findPreference(app.getString(R.string.key_maptrip))).performClick();
        assertTrue(app.getSharedPreferences(GeneralSettingsFragment.TAG, 0).getBoolean(app.getString(R.string.key_maptrip), false));
        general.findPreference("navigation_test").performClick();
        assertEquals("maptrip", shadowOf(activity).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void logoutEndsAtTheSignInWithoutSessionOrDeviceToken() throws Exception {
        bestandsdaten.setPushEnabled(2);
        bestandsdaten.setDeviceToken("fcm-token-logout");
        // Setting the device token registers it on the server; a positive registration id means
        // that registration has finished.
        waitFor(() -> bestandsdaten.getRegID() > 0);
        int regId = bestandsdaten.getRegID();
        infoPage().getView().findViewById(R.id.buttonLogout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.isFinishing());

        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Logging out removes the registered device token from the server, clears the access
        // token, resets activeUCR to 0 and deletes the stored "ucr" key.
        assertTrue(Backend.start().stored("token").stream().noneMatch(t -> t.optInt("id") == regId));
        assertFalse(bestandsdaten.hasAccessToken());
        assertEquals(0, bestandsdaten.activeUCR);
        assertFalse(app.getSharedPreferences("DIVERA", Context.MODE_PRIVATE).contains("ucr"));
    }

    @Test
    public void errorReportNeedsReasonAndMessageThenReachesSentry() throws Exception {
        List<SentryEvent> sent = new ArrayList<>();
        // a release build's Sentry; the events stop here instead of going out
        Sentry.init(options -> {
            options.setDsn("https://key@sentry.norvivan.invalid/1");
            options.setBeforeSend((event, hint) -> {
                sent.add(event);
                return null;
            });
        });
        try {
            bestandsdaten.setPushEnabled(2);
            View report = infoPage().getView().findViewById(R.id.send_error);
            String reason = app.getResources().getStringArray(R.array.crashreport_reasons)[0];
            // Three rounds: an empty reason, then a message too short, then valid input. Each
            // round is paired with the toast it must show.
            String[][] inputs = {{"", "Alarmton bleibt stumm"}, {reason, "kurz"}, {reason, "Alarmton bleibt stumm"}};
            int[] toasts = {R.string.logout_report_dialog_missing_reason, R.string.logout_report_dialog_missing_message, R.string.logout_report_toast};
            for (int i = 0; i < inputs.length; i++) {
                report.performClick();
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                ((AutoCompleteTextView) dialog.findViewById(R.id.reason)).setText(inputs[i][0]);
                ((EditText) dialog.findViewById(R.id.message)).setText(inputs[i][1]);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
                // Only the third, valid round sends an event, so the count stays 0 until i is 2.
                assertEquals(i == 2 ? 1 : 0, sent.size());
            }
            Crashreport.CrashReport crash = (Crashreport.CrashReport) sent.get(0).getThrowable();
            // The report's throwable joins the reason and the message with ": ", and the event
            // carries the signed-in user's email.
            assertEquals(reason + ": Alarmton bleibt stumm", crash.getMessage());
            assertEquals("anna.brand@ff-musterstadt.example", sent.get(0).getUser().getEmail());
        } finally {
            // Closing Sentry in finally stops this callback from catching events in later tests,
            // even when an assertion fails.
            Sentry.close();
        }
    }
}
