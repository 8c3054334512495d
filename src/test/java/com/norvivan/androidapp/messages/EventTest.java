package com.norvivan.androidapp.messages;

import static com.norvivan.androidapp.activity.SignedIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.util.Pair;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.activity.SignedIn;
import com.norvivan.androidapp.elements.SurveyButton;
import com.norvivan.androidapp.activity.messages.EventDetailEditFragment;
import com.norvivan.androidapp.activity.messages.EventDetailFragment;
import com.norvivan.androidapp.activity.messages.EventFragment;
import com.norvivan.androidapp.activity.messages.EventReminderFragment;
import com.norvivan.androidapp.models.Eventitem;
import com.norvivan.androidapp.service.MessagingService;
import com.norvivan.androidapp.service.ServiceHandler;

import java.util.Arrays;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** Events (jobs E1-E4) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EventTest {
    /**
     * Base URL of the events API; reads and writes in these tests all go through it with a ucr
     * query parameter.
     */
    private static final String API = "https://app.alarmserver.example/api/v2/events";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the "data" object only for HTTP 200 and null otherwise, so a caller that
     * dereferences the result fails with a NullPointerException on any other status. Method 2 is
     * used with a body to create or mark, method 1 without a body to read.
     */
    private JSONObject call(int method, String url, String body) throws Exception {
        Pair<String, Integer> r = new ServiceHandler(app).makeServiceCall(method, url, body, true);
        return r.second == 200 ? new JSONObject(r.first).getJSONObject("data") : null;
    }

    /** An event created on the server by another user of the unit, starting in that many days, then pulled. */
    private int serverEvent(Bestandsdaten bestandsdaten, String title, int days) throws Exception {
        // Start is in seconds: now / 1000 plus days * 86400, so 40 days add 3,456,000 s. The long
        // literal keeps days * 86400 from overflowing int.
        JSONObject event = call(2, API + "?ucr=" + bestandsdaten.activeUCR, new JSONObject().put("Event", new JSONObject().put("title", title)
                .put("start", System.currentTimeMillis() / 1000 + days * 86400L)).toString());
        // Pull so the local store holds the new event before any screen is built from it.
        new ServiceHandler(app).pull();
        // A failed create leaves event null and fails here.
        return event.getInt("id");
    }

    /**
     * The checked exception becomes an AssertionError so this can be called inside waitFor
     * lambdas. A missing "send_reminder" key reads as false.
     */
    private boolean reminds(int id, int ucr) {
        try {
            return call(1, API + "/" + id + "?ucr=" + ucr, null).optBoolean("send_reminder");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * setup() takes the activity through create, start and resume.
     */
    private MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
    }

    /** The titles the events page lists, in alphabetical order. */
    private static String listed(EventFragment page) {
        // The TreeSet sorts and drops duplicate titles, so the result ignores the month grouping
        // and the order of groups. An empty list gives "".
        ExpandableListAdapter adapter = page.expandableListView.getExpandableListAdapter();
        TreeSet<String> titles = new TreeSet<>();
        for (int g = 0; g < adapter.getGroupCount(); g++)
            for (int c = 0; c < adapter.getChildrenCount(g); c++) titles.add(((Eventitem) adapter.getChild(g, c)).title);
        return String.join(";", titles);
    }

    @Test
    public void eventsTabListsFiltersMarksReadAndExports() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as("anna.brand@ff-musterstadt.example", "Florian-112");
        // The first event starts today and is then marked read on the server through /read.
        int ucr = bestandsdaten.activeUCR, read = serverEvent(bestandsdaten, "Dienstabend", 0);
        call(2, API + "/read?ucr=" + ucr + "&id=" + read, "{}");
        serverEvent(bestandsdaten, "Kreisübung", 40); // another month, created between two events of this month
        serverEvent(bestandsdaten, "Jahreshauptversammlung", 0);
        MainActivity activity = main();
        EventFragment page = eventsPage(activity);
        int tab = Arrays.asList(activity.mMessageSectionsPagerAdapter.fragmentArray).indexOf(MainActivity.MessageType.EVENT);
        assertEquals(activity.getString(R.string.tab_msg_calendar), activity.mTabLayout.getTabAt(tab).getText().toString());
        // Before filtering, read and unread events are all listed, across both months.
        assertEquals("Dienstabend;Jahreshauptversammlung;Kreisübung", listed(page));

        SwitchCompat filter = page.getView().findViewById(R.id.filter);
        // With the filter on, only unread events are listed, so the read "Dienstabend" drops out.
        filter.setChecked(true);
        assertEquals("Jahreshauptversammlung;Kreisübung", listed(page));

        assertEquals(View.VISIBLE, page.unreadAll.getVisibility());
        // Marking all read is asynchronous: with the filter still on, the list empties once it is
        // done.
        page.unreadAll.performClick();
        waitFor(() -> listed(page).isEmpty());
        assertEquals(activity.getString(R.string.unread_all_success), ShadowToast.getTextOfLatestToast());
        // Pull so the local store reflects the server after the bulk read.
        new ServiceHandler(app).pull();
        assertFalse(bestandsdaten.getCentralEventobject(ucr).getEvent(read + 1).unread);
        filter.setChecked(false);
        // Marking read hides nothing once the filter is off: all three are listed again.
        assertEquals("Dienstabend;Jahreshauptversammlung;Kreisübung", listed(page));

        page.exportICS.performClick();
        // Idle the main looper so the export dialog is showing before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idle again so the activity started by the positive button is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent ics = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ics.getAction());
        assertEquals("https://app.alarmdienst.example/api/v2/events/ics?ucr=" + ucr, ics.getDataString());
    }

    private static <T extends Fragment> T fragment(MainActivity activity, Class<T> type) {
        // Only fragments directly in the activity's manager are searched, not child fragments; the
        // first of the type wins, null if none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    private static EventFragment fragment(MainActivity activity) {
        return fragment(activity, EventFragment.class);
    }

    /** The notifications tab on its events page. */
    private static EventFragment eventsPage(MainActivity activity) throws Exception {
        // Select the bottom tab first, then the pager page; the page index comes from the pager's
        // fragment array, not a fixed number.
        activity.bottomNavigationView.setSelectedItemId(R.id.action_notifications);
        activity.mViewPager.setCurrentItem(Arrays.asList(activity.mMessageSectionsPagerAdapter.fragmentArray).indexOf(MainActivity.MessageType.EVENT));
        // Waiting for isResumed as well, because the fragment can be added before its view and
        // list exist.
        waitFor(() -> fragment(activity) != null && fragment(activity).isResumed());
        return fragment(activity);
    }

    /** Taps the listed event of this title: its detail takes the list's place. */
    private static EventDetailFragment open(MainActivity activity, EventFragment page, String title) throws Exception {
        // The list fills asynchronously, so clicking waits until the title is there.
        waitFor(() -> listed(page).contains(title));
        ExpandableListAdapter adapter = page.expandableListView.getExpandableListAdapter();
        // Every row with a matching title is clicked. Rows are fresh views from getChildView with
        // no convert view, so this opens the detail only if the row view handles the click itself.
        for (int g = 0; g < adapter.getGroupCount(); g++)
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                if (((Eventitem) adapter.getChild(g, c)).title.equals(title))
                    adapter.getChildView(g, c, false, null, page.expandableListView).performClick();
        // The detail replaces the list; wait until it is resumed before handing it out.
        waitFor(() -> fragment(activity, EventDetailFragment.class) != null && fragment(activity, EventDetailFragment.class).isResumed());
        return fragment(activity, EventDetailFragment.class);
    }

    /**
     * Same as reminds but returns the whole event; null when the read is not HTTP 200.
     */
    private JSONObject server(int id, int ucr) {
        try {
            return call(1, API + "/" + id + "?ucr=" + ucr, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void eventIsAnsweredYesNoUnsureAndWithACustomAnswer() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as("anna.brand@ff-musterstadt.example", "Florian-112");
        int ucr = bestandsdaten.activeUCR;
        // An event that allows a custom answer besides the fixed ones.
        JSONObject event = new JSONObject().put("title", "Leistungsprüfung").put("response_type", 2).put("custom_answers", true);
        int id = call(2, API + "?ucr=" + ucr, new JSONObject().put("Event", event).toString()).getInt("id");
        new ServiceHandler(app).pull();
        NotificationManager notifications = app.getSystemService(NotificationManager.class); // its push, as MessagingService posts it
        // Tag and id must match those MessagingService uses for an event push, or the cancel on
        // opening could not be observed.
        notifications.notify(String.valueOf(ucr), MessagingService.createRealNotID(3, false, id), new NotificationCompat.Builder(app, "events").setSmallIcon(R.drawable.ic_add_event_white_24dp).build());
        assertNotNull(shadowOf(notifications).getNotification(String.valueOf(ucr), MessagingService.createRealNotID(3, false, id)));
        MainActivity activity = main();
        EventDetailFragment detail = open(activity, eventsPage(activity), "Leistungsprüfung");
        assertFalse(server(id, ucr).getBoolean("new")); // opening reads it and takes its push away
        assertEquals(null, shadowOf(notifications).getNotification(String.valueOf(ucr), MessagingService.createRealNotID(3, false, id)));

        String[] answers = {activity.getString(R.string.event_yes), activity.getString(R.string.event_unkown), activity.getString(R.string.event_no)};
        for (int answer = 1; answer <= 3; answer++) { // the buttons yes / unsure / no are the answers 1 / 2 / 3
            SurveyButton button = (SurveyButton) detail.surveyPlace.getChildAt(answer - 1);
            assertEquals(answers[answer - 1], button.getText().toString());
            button.performClick();
            // Effectively final copy for the lambda below.
            int expected = answer;
            // Answers are sent asynchronously; each click replaces the previous participation, so
            // the server moves from 1 to 2 to 3.
            waitFor(() -> server(id, ucr).optInt("participation") == expected);
        }

        detail.customAnswerET.setText("Komme später");
        detail.customAnswerB.performClick();
        // The custom answer is stored in the event's "note" field.
        waitFor(() -> "Komme später".equals(server(id, ucr).optString("note")));

        detail.getView().findViewById(R.id.backIB).performClick(); // the detail's own back arrow: the list and app bar again
        // Run the pending fragment transaction so the views' visibility reflects the return to the
        // list.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.mViewPager.getVisibility());
        assertEquals(View.VISIBLE, activity.appBarLayout.getVisibility());
    }

    @Test
    public void closedEventKeepsItsNoticeAfterTheReadConfirmation() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as("anna.brand@ff-musterstadt.example", "Florian-112");
        // A response deadline already in the past, so answering is closed from the start.
        JSONObject event = new JSONObject().put("title", "Funkübung").put("response_type", 2).put("response_until", true).put("ts_response", 1);
        call(2, API + "?ucr=" + bestandsdaten.activeUCR, new JSONObject().put("Event", event).toString());
        new ServiceHandler(app).pull();
        MainActivity activity = main();
        EventDetailFragment detail = open(activity, eventsPage(activity), "Funkübung");
        waitFor(() -> !detail.mEventitem.unread); // read confirmed: the detail fills again
        String closed = activity.getString(R.string.message_rm_closed);
        // After the refill the detail must still show exactly two children, the second being the
        // closed notice, not the answer buttons.
        waitFor(() -> detail.surveyPlace.getChildCount() == 2 && closed.equals(((TextView) detail.surveyPlace.getChildAt(1)).getText().toString()));
    }

    private static EventDetailEditFragment editor(MainActivity activity) throws Exception {
        // Creation and editing share the EDIT_TAG tag; wait until the editor fragment under it is
        // resumed.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("EDIT_TAG") instanceof EventDetailEditFragment
                && activity.getSupportFragmentManager().findFragmentByTag("EDIT_TAG").isResumed());
        return (EventDetailEditFragment) activity.getSupportFragmentManager().findFragmentByTag("EDIT_TAG");
    }

    @Test
    public void eventIsCreatedAndEdited() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as("dora.druck@ff-musterstadt.example", "Druck-4711"); // may edit events, not a super user
        MainActivity activity = main();
        EventFragment page = eventsPage(activity);
        page.getView().findViewById(R.id.messageFab).performClick();
        EventDetailEditFragment create = editor(activity);
        create.rootView.findViewById(R.id.topfinished).performClick(); // no title: not sent
        assertNotNull(create.type.getError());
        assertTrue(create.isResumed());
        create.type.setText("Maschinistenschulung");
        // One attachment, checked on the server after saving.
        SignedIn.attach(activity, create.attachmentAdd, true, "lageplan");
        create.rootView.findViewById(R.id.topfinished).performClick();

        // The saved event reaches the list on its own; open finds it by title.
        EventDetailFragment detail = open(activity, page, "Maschinistenschulung");
        int id = detail.mEventitem.id;
        assertEquals(1, server(id, bestandsdaten.activeUCR).getJSONArray("attachments").length());
        detail.detailsIB.performClick(); // the event's options sheet
        // Idle so the options sheet is showing before its items are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.sheet_item_edit).performClick();
        EventDetailEditFragment edit = editor(activity);
        assertEquals("Maschinistenschulung", edit.type.getText().toString());
        edit.type.setText("Maschinistenschulung Teil 2");
        // The edit form saves through its bottom button; the create form above used the top one.
        edit.rootView.findViewById(R.id.bottomfinished).performClick();
        waitFor(() -> "Maschinistenschulung Teil 2".equals(server(id, bestandsdaten.activeUCR).optString("title")));
    }

    /** The reminder form from the event detail's options sheet. */
    private EventReminderFragment reminder(MainActivity activity, EventDetailFragment detail) throws Exception {
        detail.detailsIB.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View item = ShadowDialog.getLatestDialog().findViewById(R.id.sheet_item_reminder);
        // performClick fires even on a hidden view, so the item's visibility for this user is
        // asserted first.
        assertTrue(item.isShown());
        item.performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("EDIT_TAG") instanceof EventReminderFragment
                && activity.getSupportFragmentManager().findFragmentByTag("EDIT_TAG").isResumed());
        return (EventReminderFragment) activity.getSupportFragmentManager().findFragmentByTag("EDIT_TAG");
    }

    @Test
    public void reminderIsSetAndRemoved() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as("dora.druck@ff-musterstadt.example", "Druck-4711"); // an in-app editor (a super user's sheet is the web editor)
        int ucr = bestandsdaten.activeUCR, id = serverEvent(bestandsdaten, "Übung Atemschutz", 0);
        MainActivity activity = main();

        EventDetailFragment detail = open(activity, eventsPage(activity), "Übung Atemschutz");
        EventReminderFragment fragment = reminder(activity, detail);
        // An email reminder; the time is left as the form sets it.
        fragment.rootView.<CheckBox>findViewById(R.id.emailmessage).setChecked(true);
        fragment.rootView.findViewById(R.id.bottomfinished_create).performClick();
        waitFor(() -> reminds(id, ucr));
        JSONObject set = call(1, API + "/" + id + "?ucr=" + ucr, null).getJSONObject("reminder");
        assertTrue(set.getBoolean("send_mail"));
        // The sent time is the form's static calendar in whole seconds, truncated: 90,500 ms
        // becomes 90.
        assertEquals(EventReminderFragment.calendar.getTimeInMillis() / 1000, set.getLong("ts"));

        // Wait until a pull has put the reminder into the local event before reopening the form to
        // delete it.
        waitFor(() -> bestandsdaten.getCentralEventobject(ucr).getEvent(id).sendReminder);
        fragment = reminder(activity, detail);
        fragment.rootView.findViewById(R.id.bottomfinished_delete).performClick();
        waitFor(() -> !reminds(id, ucr));
    }

    @Test
    public void reminderOfAnUnknownEventCloses() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as("anna.brand@ff-musterstadt.example", "Florian-112");
        MainActivity activity = main();
        // An event id the server does not know.
        EventReminderFragment fragment = EventReminderFragment.newInstance(987654, bestandsdaten.activeUCR);
        fragment.show(activity.getSupportFragmentManager(), "REMINDER");
        // The form removes itself after failing to load the event, so its tag disappears from the
        // manager.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("REMINDER") == null);
        assertEquals(activity.getString(R.string.edf_errortoast_item), ShadowToast.getTextOfLatestToast());
        assertFalse(fragment.isAdded());
    }
}
