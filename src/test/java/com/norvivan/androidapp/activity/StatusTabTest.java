/*
 * Drives MainActivity's status tab under Robolectric after signing a seed account in through
 * SignedIn.as. Each test opens the tab from an intent and moves the view pager to a page. The
 * tests use page 1 for vehicles, page 2 for the planner and page 3 for the history. They find the
 * shown fragment by class and click its views as a user would. Requests finish off the main
 * thread, so checks poll with SignedIn.waitFor and read results from the Bestandsdaten store or
 * the shown views. Before each test the device is marked online.
 */
package com.norvivan.androidapp.activity;

import static com.norvivan.androidapp.activity.SignedIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.status.FMSStatusDetailFragment;
import com.norvivan.androidapp.activity.status.FMSStatusFragment;
import com.norvivan.androidapp.activity.status.HistoryFragment;
import com.norvivan.androidapp.activity.status.PlannerEditFragment;
import com.norvivan.androidapp.activity.status.PlannerWeekFragment;
import com.norvivan.androidapp.activity.status.StatusDetailDialogFragment;
import com.norvivan.androidapp.activity.status.StatusgeberActivityFragment;
import com.norvivan.androidapp.elements.FMSStatusButton;
import com.norvivan.androidapp.elements.StatusgeberButton;
import com.norvivan.androidapp.models.Calendarobject;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.Statusobject;
import com.norvivan.androidapp.service.ServiceHandler;
import com.norvivan.androidapp.service.VehiclePositionService;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.timepicker.MaterialTimePicker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The status tab (jobs I1-I5) through MainActivity as a status notification or the bottom navigation opens it. */
@RunWith(RobolectricTestRunner.class)
public class StatusTabTest {
    /**
     * Seed account for four of the five tests; vehicleDeviceStartsSendingItsPosition signs in with
     * the vehicle device's own account instead.
     */
    private static final String ANNA = "anna.brand@ff-musterstadt.example";

    /**
     * Runs before every test, ahead of the sign-in, so the sign-in's own requests already see an
     * online device.
     */
    @Before
    public void online() {
        SignedIn.online();
    }

    /**
     * setup() takes the activity through create, start and resume, so its pager and first page
     * fragment exist when this returns.
     */
    private static MainActivity statusTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("NAVIGATION", R.id.action_status);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Linear search over the activity manager's fragments that returns the first instance of the
     * type. It returns null when none is attached, which lets waitFor conditions wait for a
     * fragment to appear or to go away.
     */
    private static <T extends Fragment> T fragment(MainActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /**
     * Matches by status id rather than position, so a change in button order does not break the
     * tests. A missing id fails at once instead of returning null.
     */
    private static StatusgeberButton button(StatusgeberActivityFragment page, int statusId) {
        for (StatusgeberButton b : page.buttons) if (b.getStatusID() == statusId) return b;
        throw new AssertionError("no button " + statusId);
    }

    /**
     * setCurrentItem only requests the page; idling the main looper lets the pager attach that
     * page's fragment before the caller searches for it. Returning the activity allows chaining,
     * e.g. page(statusTab(), 1).
     */
    private static MainActivity page(MainActivity activity, int page) {
        activity.mViewPager.setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Depth-first walk of the view tree for a TextView whose text equals the given text exactly;
     * contentEquals also matches styled text. Containers recurse into every child, and any other
     * view yields false.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * Checks a plain click, then a long click with a note, then a status the server refuses, and
     * finally the history page, all on one signed-in session.
     */
    @Test
    public void statusButtonsSetTheOwnStatusAndTheHistoryListsIt() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as(ANNA, "Florian-112");
        // The unit relation is captured before the activity starts; every later check reads the
        // central status object for it.
        int ucr = bestandsdaten.activeUCR;
        MainActivity activity = statusTab();
        assertTrue(activity.mViewPager.getAdapter() instanceof MainActivity.StatusSectionsPagerAdapter);
        StatusgeberActivityFragment page = fragment(activity, StatusgeberActivityFragment.class);

        // A plain click sends status 4 at once; the wait ends when the store holds the server's
        // answer.
        button(page, 4).performClick();
        waitFor(() -> bestandsdaten.getCentralStatusobject(ucr).status_id == 4);
        assertTrue(button(page, 4).selected);

        // A long click opens the detail dialog instead of sending, so a note can go with the
        // status.
        button(page, 1).performLongClick();
        waitFor(() -> fragment(activity, StatusDetailDialogFragment.class) != null);
        Dialog dialog = fragment(activity, StatusDetailDialogFragment.class).getDialog();
        ((TextView) dialog.findViewById(R.id.note)).setText("Dienstreise");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Dienstreise".equals(bestandsdaten.getCentralStatusobject(ucr).note));
        Statusobject status = bestandsdaten.getCentralStatusobject(ucr);
        assertEquals(1, status.status_id);
        assertEquals(1, status.status_reset_id);
        // status_reset_date is in seconds, hence the factor 1000 before comparing with the clock
        // in milliseconds; a future date means the reset is still pending.
        assertTrue(status.status_reset_date * 1000L > System.currentTimeMillis());
        assertTrue(button(page, 1).selected && !button(page, 4).selected);

        activity.onDialogPositiveClick(99, 0, 0, false, false, null, null); // a status the unit does not have
        // The refusal appears as text somewhere in the window's view tree, and the stored status
        // stays the 1 set above.
        String refused = activity.getString(R.string.snackbar_status_response_fail_status);
        waitFor(() -> shows(activity.getWindow().getDecorView(), refused));
        assertEquals(1, bestandsdaten.getCentralStatusobject(ucr).status_id);

        // Page 3 holds the history, whose list shows one row for each entry of statusChanges.
        RecyclerView history = fragment(page(activity, 3), HistoryFragment.class).recyclerView;
        assertEquals(bestandsdaten.getCentralStatusobject(ucr).statusChanges.length, history.getAdapter().getItemCount());
        assertTrue(shows(history, "Dienstreise"));
        assertTrue(shows(history, activity.getString(R.string.history_manu))); // set in the app: manual, not automatic
    }

    /**
     * Looks the vehicle up again on every call, so a waitFor condition sees whatever the store
     * holds at that moment.
     */
    private static Cluster.Vehicle vehicle(Bestandsdaten bestandsdaten, int id) {
        return bestandsdaten.getCentralCluster(bestandsdaten.activeUCR).getVehicle(id);
    }

    @Test
    public void vehicleDetailSetsFmsStatusNoteAndPosition() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as(ANNA, "Florian-112");
        // Page 1 lists the unit's vehicles; this account's unit has two, and the first row is
        // vehicle 401.
        MainActivity activity = page(statusTab(), 1);
        RecyclerView list = fragment(activity, FMSStatusFragment.class).recyclerView;
        assertEquals(2, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> fragment(activity, FMSStatusDetailFragment.class) != null);
        FMSStatusDetailFragment detail = fragment(activity, FMSStatusDetailFragment.class);
        assertEquals(401, detail.mVehicle.id);
        assertEquals(View.GONE, detail.vehiclePosition.getVisibility()); // the position sender is only for the vehicle's own device
        assertEquals(activity.getString(R.string.fms_status_send_vehicle_position_hint), detail.vehicleHint.getText().toString());

        // The note is typed before the status button is clicked, so it is sent together with
        // status 83.
        detail.fms_status_meldung.setText("Tanken");
        for (FMSStatusButton b : detail.buttons) if (b.getStatusID() == 83) b.performClick();
        waitFor(() -> vehicle(bestandsdaten, 401).FMSStatusID == 83 && "Tanken".equals(vehicle(bestandsdaten, 401).FMSStatusNote));

        Bundle picked = new Bundle(); // what PositionFragment hands back
        picked.putString("Action", "position_method");
        picked.putString("p_address", "Hauptstr. 1");
        picked.putParcelable("p_latlng", new LatLng(50.2, 8.7));
        // Setting the result under "Result" on the activity's fragment manager reaches the
        // detail's result listener, which sends the position. The check after the wait shows that
        // this leaves the FMS status at 83.
        activity.getSupportFragmentManager().setFragmentResult("Result", picked);
        waitFor(() -> vehicle(bestandsdaten, 401).lat == 50.2 && vehicle(bestandsdaten, 401).lng == 8.7);
        assertEquals(83, vehicle(bestandsdaten, 401).FMSStatusID);
    }

    /** M6: signed in on the vehicle's own device, its status page starts sending the vehicle's position. */
    @Test
    public void vehicleDeviceStartsSendingItsPosition() throws Exception {
        SignedIn.as("hlf20@ff-musterstadt.example", "Florian-1441");
        // Both location permissions are granted before the page opens, so the click below is
        // expected to start the service directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        MainActivity activity = page(statusTab(), 1);
        RecyclerView list = fragment(activity, FMSStatusFragment.class).recyclerView;
        assertEquals(1, list.getAdapter().getItemCount()); // its own vehicle
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> fragment(activity, FMSStatusDetailFragment.class) != null);
        FMSStatusDetailFragment detail = fragment(activity, FMSStatusDetailFragment.class);
        assertEquals(401, detail.mVehicle.id);
        // On the vehicle's own account the hint is hidden and the position button is used, the
        // reverse of the previous test.
        assertEquals(View.GONE, detail.vehicleHint.getVisibility());
        detail.vehiclePosition.performClick();
        // Searches every service started on the application for VehiclePositionService; get()
        // fails the test if none was started.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .filter(i -> VehiclePositionService.class.getName().equals(i.getComponent().getClassName())).findFirst().get();
        assertEquals("start", started.getAction());
        assertEquals(401, started.getIntExtra("vehicleID", 0));
        assertEquals(activity.getString(R.string.vehicleaktiv), detail.vehiclePosition.getText().toString());
    }

    @Test
    public void vehiclePageOpensWithTheVehiclesStatusPull() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as(ANNA, "Florian-112");
        MainActivity activity = statusTab();
        // another device reports vehicle 402 while this one shows the own status page
        new ServiceHandler(activity).makeServicePostCall("https://app.alerting-portal.example/api/fms",
                new JSONObject().put("vehicle_id", 402).put("status_id", 84).put("status_note", "Einsatz Bahnhof"));
        // The posted status has not yet reached this device's store; only opening the vehicle page
        // below pulls it.
        assertTrue(vehicle(bestandsdaten, 402).FMSStatusID != 84);
        page(activity, 1);
        waitFor(() -> vehicle(bestandsdaten, 402).FMSStatusID == 84);
        assertEquals("Einsatz Bahnhof", vehicle(bestandsdaten, 402).FMSStatusNote);
        waitFor(() -> shows(fragment(activity, FMSStatusFragment.class).recyclerView, "Einsatz Bahnhof"));
    }

    /**
     * Collects entry titles from all seven day groups in order. While the adapter is still unset
     * it returns an empty list, so callers can poll before the planner has loaded.
     */
    private static List<String> week(PlannerWeekFragment planner) {
        List<String> titles = new ArrayList<>();
        if (planner.expandableListView.getExpandableListAdapter() == null) return titles;
        for (int d = 0; d < 7; d++)
            for (int i = 0; i < planner.expandableListView.getExpandableListAdapter().getChildrenCount(d); i++)
                titles.add(((Calendarobject.CalendarEntry) planner.expandableListView.getExpandableListAdapter().getChild(d, i)).title);
        return titles;
    }

    /**
     * Waits until an editor fragment is attached, then returns it.
     */
    private static PlannerEditFragment editor(MainActivity activity) throws InterruptedException {
        waitFor(() -> fragment(activity, PlannerEditFragment.class) != null);
        return fragment(activity, PlannerEditFragment.class);
    }

    /**
     * Opens the picker through the clock view and finds it by its TIME_PICKER tag, then sets
     * hour:00 and presses OK. Idling before the lookup lets the picker show; idling after lets its
     * result reach the editor.
     */
    private static void pickTime(MainActivity activity, View clock, int hour) {
        clock.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MaterialTimePicker picker = (MaterialTimePicker) activity.getSupportFragmentManager().findFragmentByTag("TIME_PICKER");
        picker.setHour(hour);
        picker.setMinute(0);
        picker.getView().findViewById(com.google.android.material.R.id.material_timepicker_ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "de-rDE") // the server numbers weeks the ISO way, as the German calendar does
    public void plannerCreatesEditsAndDeletesAPlan() throws Exception {
        SignedIn.as(ANNA, "Florian-112");
        MainActivity activity = page(statusTab(), 2);
        PlannerWeekFragment planner = fragment(activity, PlannerWeekFragment.class);
        // A hidden progress bar means the week's plans have loaded, so the list below reflects the
        // server.
        waitFor(() -> planner.progressBar.getVisibility() == View.GONE);

        planner.getView().findViewById(R.id.messageFab).performClick();
        PlannerEditFragment create = editor(activity);
        create.title.setText("Nachtdienst");
        pickTime(activity, create.beginnclock, 12);
        pickTime(activity, create.endclock, 11); // before the beginning: refused, the end stays after it
        // With a begin of 12:00, an end of 11:00 is rejected with this toast, and the earlier end
        // is kept.
        assertEquals(activity.getString(R.string.pef_date_not_after_beginn), ShadowToast.getTextOfLatestToast());
        assertTrue(create.endCalendar.after(create.beginCalendar));
        create.getView().findViewById(R.id.topfinished).performClick();
        waitFor(() -> week(planner).contains("Nachtdienst"));

        ExpandableListView list = planner.expandableListView;
        // Day groups run from 0 to 6; the first group with a child holds the plan just created.
        int day = 0;
        while (list.getExpandableListAdapter().getChildrenCount(day) == 0) day++;
        list.getExpandableListAdapter().getChildView(day, 0, false, null, list).performClick();
        PlannerEditFragment edit = editor(activity);
        assertEquals("Nachtdienst", edit.title.getText().toString());
        edit.title.setText("Tagdienst");
        edit.getView().findViewById(R.id.topfinished).performClick();
        waitFor(() -> week(planner).contains("Tagdienst") && !week(planner).contains("Nachtdienst"));

        // The editor must be gone before the entry is tapped again; otherwise editor() could
        // return the closing editor instead of the new one.
        waitFor(() -> fragment(activity, PlannerEditFragment.class) == null);
        list.getExpandableListAdapter().getChildView(day, 0, false, null, list).performClick();
        editor(activity).getView().findViewById(R.id.topDelete).performClick();
        // Deleting the only plan leaves no title in any of the seven days.
        waitFor(() -> week(planner).isEmpty());
    }
}
