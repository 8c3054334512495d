/*
 * Drives MainActivity through Robolectric after SignedIn.as has logged an account in, and checks
 * bottom navigation, refresh on new data, notification deep links, the push prompts, back
 * handling, the expired-password dialog, unit switching, and reading and archiving a direct
 * message. Each test builds the activity from main() or from an intent carrying extras. It then
 * polls with waitFor until background work shows in fragments, dialogs or stored data. The helper
 * fragment finds an attached fragment by type. The helpers firstDM and serverDM read a direct
 * message from local data and from the server, so a test can compare both sides.
 */
package com.norvivan.androidapp.activity;

import static com.norvivan.androidapp.activity.SignedIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.home.DMDetailFragment;
import com.norvivan.androidapp.activity.home.DMFragment;
import com.norvivan.androidapp.activity.home.MucrFragment;
import com.norvivan.androidapp.activity.login.LoginActivity;
import com.norvivan.androidapp.activity.messages.MessageDetailFragment;
import com.norvivan.androidapp.models.DMitem;
import com.norvivan.androidapp.models.DMobject;
import com.norvivan.androidapp.service.ServiceHandler;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The main screen and its home tab (jobs B1-B6, C1, C2) through MainActivity as the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Account used by most tests; SignedIn.as signs it in with its password at the start of each
     * of those tests.
     */
    private static final String ANNA = "anna.brand@ff-musterstadt.example";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Robolectric's setup() drives the activity through create, start, postCreate, resume and
     * visible; tests keep the controller when they later need pause/resume or newIntent.
     */
    private ActivityController<MainActivity> start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private Intent main() {
        return new Intent(app, MainActivity.class);
    }

    /**
     * Searches only the fragments attached to the activity's support fragment manager and returns
     * the first of the given type, or null if none is attached; child fragments nested inside
     * others are not searched.
     */
    private static <T extends Fragment> T fragment(MainActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /**
     * Yields null when the active unit has no central DM object, a null item array or an empty
     * one; otherwise the first item of that unit's list.
     */
    private static DMitem firstDM(Bestandsdaten bestandsdaten) {
        DMobject dms = bestandsdaten.getCentralDMobject(bestandsdaten.activeUCR);
        return dms == null || dms.dMitems == null || dms.dMitems.length == 0 ? null : dms.dMitems[0];
    }

    /**
     * Returns the message's "data" object only on HTTP 200 and null for any other status, so a
     * message that is gone from the server reads as null.
     */
    private JSONObject serverDM(int id) throws Exception {
        Pair<String, Integer> r = new ServiceHandler(app).makeServiceCall(1, "https://app.alerting.example/api/v2/direct-messages/" + id);
        return r.second == 200 ? new JSONObject(r.first).getJSONObject("data") : null;
    }

    @Test
    public void bottomNavigationSwitchesPages() throws Exception {
        SignedIn.as(ANNA, "Florian-112");
        MainActivity activity = start(main()).get();
        // At start the home adapter is shown with its two tabs.
        assertTrue(activity.mViewPager.getAdapter() instanceof MainActivity.HomeSectionsPagerAdapter);
        assertEquals(2, activity.mTabLayout.getTabCount());
        activity.bottomNavigationView.setSelectedItemId(R.id.action_settings);
        assertTrue(activity.mViewPager.getAdapter() instanceof MainActivity.SettingsSectionsPagerAdapter);
        assertEquals(R.id.action_settings, activity.currentPage);
        activity.bottomNavigationView.setSelectedItemId(R.id.action_notifications);
        assertTrue(activity.mViewPager.getAdapter() instanceof MainActivity.MessageSectionsPagerAdapter);
        activity.bottomNavigationView.setSelectedItemId(R.id.action_home);
        // Returning home puts back the stored homeSectionsPagerAdapter instance, which is the
        // object this assertion compares against.
        assertEquals(activity.homeSectionsPagerAdapter, activity.mViewPager.getAdapter());
    }

    @Test
    public void pullOnStartAndNewDataRefreshTheHomePage() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as(ANNA, "Florian-112");
        ActivityController<MainActivity> controller = start(main());
        MainActivity activity = controller.get();
        // Waits until the units list shows this account's single unit before counting messages.
        waitFor(() -> fragment(activity, MucrFragment.class).recyclerView.getAdapter().getItemCount() == 1);
        // Counting before the new message makes the later check relative: with 0 stored, the test
        // waits for exactly 1 row.
        int before = bestandsdaten.getCentralDMobject(bestandsdaten.activeUCR).dMitems == null ? 0 : bestandsdaten.getCentralDMobject(bestandsdaten.activeUCR).dMitems.length;
        SignedIn.directMessage();
        controller.pause().resume(); // pulls again; ACTION_NEW_DATA refreshes the message list
        // The adapter is checked for null first because dmFragment's list may not have an adapter
        // yet while the refresh runs.
        waitFor(() -> activity.dmFragment.recyclerView.getAdapter() != null && activity.dmFragment.recyclerView.getAdapter().getItemCount() == before + 1);
    }

    @Test
    public void notificationExtrasOpenTheDirectMessage() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as(ANNA, "Florian-112");
        SignedIn.directMessage();
        new ServiceHandler(app).pull();
        DMitem dm = firstDM(bestandsdaten);
        // Item type 8 with an item id is expected to open DMDetailFragment under the tag
        // DETAIL_TAG; the unit id rides along as in a notification tap.
        Intent tap = main().putExtra("ITEMID", dm.id).putExtra("ITEMTYPE", 8).putExtra("UCRID", bestandsdaten.activeUCR);
        MainActivity activity = start(tap).get();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("DETAIL_TAG") instanceof DMDetailFragment);
        assertEquals(dm.id, ((DMDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("DETAIL_TAG")).mMsgID);
        // The app bar stays hidden while the detail fragment is shown.
        assertEquals(View.GONE, activity.appBarLayout.getVisibility());
    }

    @Test
    public void messengerNotificationOpensItsChat_anAlarmsChatItsPage() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as(ANNA, "Florian-112");
        // Creates a messenger channel in the active unit on the server and takes its id from the
        // response's "data" object.
        Pair<String, Integer> made = new ServiceHandler(app).makeServiceCall(2, "https://app.messaging.example/api/v2/message-channels?ucr="
                + bestandsdaten.activeUCR, "{\"MessageChannel\":{\"title\":\"Atemschutz\"}}", true);
        int channel = new JSONObject(made.first).getJSONObject("data").getInt("id");
        // Item type 9 with a channel id should open MessageDetailFragment under MESSENGER_TAG and
        // move the pager to the MC page.
        ActivityController<MainActivity> controller = start(main().putExtra("ITEMTYPE", 9).putExtra("message_channel_id", channel));
        MainActivity activity = controller.get();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("MESSENGER_TAG") != null);
        assertEquals(channel, ((MessageDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("MESSENGER_TAG")).messageChannelID);
        assertEquals(MainActivity.MessageType.MC, activity.mMessageSectionsPagerAdapter.fragmentArray[activity.mViewPager.getCurrentItem()]);

        // newIntent reaches the running activity; foreign_type ALARM moves the message pager to
        // the ALARM page instead of MC.
        controller.newIntent(main().putExtra("ITEMTYPE", 9).putExtra("ITEMID", 1).putExtra("foreign_type", "ALARM").putExtra("message_channel_id", channel));
        assertEquals(MainActivity.MessageType.ALARM, activity.mMessageSectionsPagerAdapter.fragmentArray[activity.mViewPager.getCurrentItem()]);
    }

    @Test
    public void pushPromptUntilDecided_acceptTurnsPushOn_fullScreenIntentPrompt() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as(ANNA, "Florian-112");
        MainActivity activity = start(main()).get();
        // On the first start the push prompt appears under FCM_TAG and cannot be cancelled, so the
        // user has to choose.
        FCMDialog prompt = (FCMDialog) activity.getSupportFragmentManager().findFragmentByTag("FCM_TAG");
        assertFalse(prompt.isCancelable());
        ((TextView) prompt.getDialog().findViewById(R.id.dialog_msg)).performClick();
        assertEquals("help.norvivan.com", shadowOf(app).getNextStartedActivity().getData().getHost());
        ((AlertDialog) prompt.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click before the stored push setting
        // is read.
        shadowOf(activity.getMainLooper()).idle();
        // Accepting stores 2; the decline test expects 1.
        assertEquals(2, bestandsdaten.pushEnabled());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Once a choice is stored, a second start no longer shows the prompt.
        assertNull(start(main()).get().getSupportFragmentManager().findFragmentByTag("FCM_TAG"));

        // Android 14+ without the full-screen-intent permission: the prompt leads to its settings page
        AlertDialog fullScreen = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && d.findViewById(androidx.appcompat.R.id.alertTitle) != null
                && app.getString(R.string.push_checklist_full_screen_intent).equals(((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString())).findFirst().get();
        // Clears earlier started intents so the next one read is the settings intent from this
        // click.
        shadowOf(app).clearNextStartedActivities();
        fullScreen.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, settings.getAction());
        // For a package URI the scheme-specific part is the package name, so the settings page is
        // the one for this app.
        assertEquals(app.getPackageName(), settings.getData().getSchemeSpecificPart()); // the app's own page
    }

    @Test
    public void pushPromptDeclinedTurnsPushOff() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as(ANNA, "Florian-112");
        MainActivity activity = start(main()).get();
        FCMDialog prompt = (FCMDialog) activity.getSupportFragmentManager().findFragmentByTag("FCM_TAG");
        ((AlertDialog) prompt.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(1, bestandsdaten.pushEnabled());
        // Declining also switches off Firebase Messaging auto-init.
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
    }

    @Test
    public void backClosesTheDetailAndShowsTheAppBar() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as(ANNA, "Florian-112");
        SignedIn.directMessage();
        new ServiceHandler(app).pull();
        MainActivity activity = start(main()).get();
        activity.mTabLayout.getTabAt(1).select(); // the direct messages
        RecyclerView list = activity.dmFragment.recyclerView;
        // Without measure and layout the RecyclerView binds no view holders, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("DETAIL_TAG") != null);
        assertEquals(View.GONE, activity.appBarLayout.getVisibility());
        // Sends back through the dispatcher, as the system back gesture does.
        activity.getOnBackPressedDispatcher().onBackPressed();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("DETAIL_TAG") == null);
        assertEquals(View.VISIBLE, activity.appBarLayout.getVisibility());
        // Back closes only the detail, not the activity.
        assertFalse(activity.isFinishing());
        assertSame(fragment(activity, DMFragment.class), activity.dmFragment); // the page shown, which new data reaches
    }

    @Test
    public void expiredPasswordPromptChangesThePasswordOnTheServer() throws Exception {
        SignedIn.as("emil.ende@ff-musterstadt.example", "Ende-0815");
        android.content.SharedPreferences local = app.getSharedPreferences("DIVERA_LOCALSETTINGS", 0);
        // Time is in seconds: 90000 s is 25 hours, so the stored skip lies more than a day in the
        // past.
        long dayBefore = System.currentTimeMillis() / 1000 - 90000;
        local.edit().putLong("expired_skip", dayBefore).apply(); // "Later" was tapped more than a day ago
        ActivityController<MainActivity> controller = start(main());
        MainActivity activity = controller.get();
        waitFor(() -> activity.pwExpiredDialog != null && activity.pwExpiredDialog.isShowing());
        // The negative button is "Later", which should store the current time as the new skip.
        activity.pwExpiredDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> local.getLong("expired_skip", 0) > dayBefore); // this "Later" counts from now
        local.edit().putLong("expired_skip", dayBefore).apply(); // a day later
        // After the skip is pushed a day back again, pause and resume show the dialog once more.
        controller.pause().resume();
        waitFor(() -> activity.pwExpiredDialog != null && activity.pwExpiredDialog.isShowing());
        AlertDialog dialog = activity.pwExpiredDialog;
        ((EditText) dialog.findViewById(R.id.pw_old)).setText("wrong-old");
        ((EditText) dialog.findViewById(R.id.pw)).setText("Ende-2025!");
        ((EditText) dialog.findViewById(R.id.pwconfirm)).setText("Ende-2025!");
        // With a wrong old password the server refuses the change, and the error appears on
        // pw_input_layout.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextInputLayout newLayout = dialog.findViewById(R.id.pw_input_layout);
        waitFor(() -> newLayout.getError() != null); // the server refused the old password
        ((EditText) dialog.findViewById(R.id.pw_old)).setText("Ende-0815");
        ((EditText) dialog.findViewById(R.id.pwconfirm)).setText("Ende-2025!");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After success the activity drops its dialog reference and the dialog closes.
        waitFor(() -> activity.pwExpiredDialog == null && !dialog.isShowing());
        // Signing in with the new password checks that the server kept the change.
        SignedIn.as("emil.ende@ff-musterstadt.example", "Ende-2025!");
    }

    @Test
    public void unitsListAndSwitchFetchesAJwtPerUnitARefusedSwitchLogsOut() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as("dora.druck@ff-musterstadt.example", "Druck-4711");
        MainActivity activity = start(main()).get();
        MucrFragment units = fragment(activity, MucrFragment.class);
        // This account belongs to two units.
        waitFor(() -> units.recyclerView.getAdapter().getItemCount() == 2);
        String jwt = bestandsdaten.getJWT(false);
        // Switching to unit 42 should fetch a new JWT, set activeUCR and restart MainActivity with
        // UCRID 42.
        units.onItemClicked(42);
        waitFor(() -> !bestandsdaten.getJWT(false).equals(jwt));
        assertEquals(42, bestandsdaten.activeUCR);
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(42, restart.getIntExtra("UCRID", 0));

        units.onItemClicked(11); // not Dora's: the server refuses the token
        // The refused token leaves the account without an access token.
        waitFor(() -> !bestandsdaten.hasAccessToken());
        AtomicBoolean login = new AtomicBoolean();
        // Drains every started intent on each poll; compareAndSet only turns the flag true, so
        // once a LoginActivity intent is seen the flag stays set.
        waitFor(() -> {
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
                login.compareAndSet(false, next.getComponent().getClassName().equals(LoginActivity.class.getName()));
            return login.get();
        });
    }

    @Test
    public void directMessageOpenMarksReadAndArchiveDeletes() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as(ANNA, "Florian-112");
        SignedIn.directMessage();
        new ServiceHandler(app).pull();
        DMitem dm = firstDM(bestandsdaten);
        // The message is still marked new before it is opened.
        assertTrue(serverDM(dm.id).getBoolean("new"));
        MainActivity activity = start(main().putExtra("ITEMID", dm.id).putExtra("ITEMTYPE", 8)).get();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("DETAIL_TAG") != null);
        // Polls the server until opening marks the message as read; any network or JSON exception
        // counts as not yet.
        waitFor(() -> {
            try {
                return !serverDM(dm.id).getBoolean("new");
            } catch (Exception e) {
                return false;
            }
        });
        DMDetailFragment detail = (DMDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("DETAIL_TAG");
        detail.detailsIB.performClick();
        // The details button opens a bottom sheet, which is the most recently shown dialog.
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.sheet_archive).performClick();
        // Archiving deletes the message, so serverDM yields null once the server returns a status
        // other than 200.
        waitFor(() -> {
            try {
                return serverDM(dm.id) == null;
            } catch (Exception e) {
                return false;
            }
        });
        // The local list no longer begins with that message; 0 is used when the list is empty.
        assertNotEquals(dm.id, firstDM(bestandsdaten) == null ? 0 : firstDM(bestandsdaten).id);
        // The detail is closed after archiving.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DETAIL_TAG"));
    }
}
