/*
 * Tests the alarm editor in MainActivity's notification tab, signed in as unit leader. Editors sit
 * in the support fragment manager under the EDIT_TAG tag. They are reached either from the list's
 * floating button or from the bottom sheet of an alarm opened via AlarmTest.openFromList. Each
 * form is sent through its bottomfinished view. Results are checked on the records the Backend
 * keeps under "alarm", selected by title.
 */
package com.norvivan.androidapp.activity.messages;

import static com.norvivan.androidapp.activity.SignedIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.activity.PositionFragment;
import com.norvivan.androidapp.activity.SignedIn;
import com.norvivan.androidapp.elements.IdCheckBox;
import com.norvivan.androidapp.models.NewFile;
import com.norvivan.androidapp.service.ServiceHandler;
import com.norvivan.backend.Backend;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Create, edit, duplicate an alarm (job D4) and close it with a report (D5), as the unit leader from the alarm list of MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlarmEditTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Bestandsdaten bestandsdaten;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Each test signs in anew and so starts from a new store for its own application.
        bestandsdaten = SignedIn.as("frank.funk@ff-musterstadt.example", "Funk-4040");
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        // Selecting the notifications item switches to the alarm list; its fragment and view
        // appear asynchronously, hence the wait.
        activity.bottomNavigationView.setSelectedItemId(R.id.action_notifications);
        waitFor(() -> AlarmTest.alarmFragment(activity) != null && AlarmTest.alarmFragment(activity).getView() != null);
    }

    /** The list's new-alarm button. */
    private AlarmDetailEditFragment create() throws Exception {
        // The floating button opens a blank editor, awaited by tag and type.
        AlarmTest.alarmFragment(activity).messageFab.performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("EDIT_TAG") instanceof AlarmDetailEditFragment);
        return (AlarmDetailEditFragment) activity.getSupportFragmentManager().findFragmentByTag("EDIT_TAG");
    }

    /** The alarm tapped in the list, its details button, then an item of its bottom sheet. */
    @SuppressWarnings("unchecked")
    private static <T extends DialogFragment> T fromSheet(int id, int item) throws Exception {
        AlarmDetailFragment detail = AlarmTest.openFromList(id);
        detail.detailsIB.performClick();
        ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(item).performClick();
        waitFor(() -> detail.getParentFragmentManager().findFragmentByTag("EDIT_TAG") != null);
        return (T) detail.getParentFragmentManager().findFragmentByTag("EDIT_TAG");
    }

    /** The newest alarm on the server with that title (earlier tests may have used it too). */
    private static JSONObject serverAlarm(String title) {
        // Keeps the last match in stored order and returns null when no record has the title,
        // which the waitFor conditions poll for.
        JSONObject newest = null;
        for (JSONObject alarm : Backend.start().stored("alarm")) if (title.equals(alarm.optString("title"))) newest = alarm;
        return newest;
    }

    private static void send(DialogFragment dialog) {
        // Presses the form's bottom done view, the same control for the editor and the report
        // form.
        dialog.requireView().findViewById(R.id.bottomfinished).performClick();
    }

    @Test
    public void createWithGroupAndAttachmentThenDuplicateAndEditWithPosition() throws Exception {
        AlarmDetailEditFragment editor = create();
        editor.type.setText("Brand Lagerhalle");
        // The group radio is chosen first, so the group, vehicle and status boxes below apply to a
        // group alarm.
        editor.rbGroup.performClick();
        IdCheckBox group = editor.groupBoxes[0];
        group.performClick();
        editor.vehicleBoxes[0].performClick();
        editor.cBstatusFilter.performClick(); // only to those in the first status
        editor.statusBoxes[0].performClick();
        File file = File.createTempFile("lageplan", ".txt");
        Files.writeString(file.toPath(), "Lageplan Halle 2");
        editor.onPositiveButtonClick(new NewFile(Uri.fromFile(file), activity), "Lageplan"); // what the attachment dialog hands over
        send(editor);
        // Waits for both the record and its one attachment, so the assertions below see the
        // finished record.
        waitFor(() -> serverAlarm("Brand Lagerhalle") != null && serverAlarm("Brand Lagerhalle").optJSONArray("attachments").length() == 1);
        JSONObject created = serverAlarm("Brand Lagerhalle");
        assertEquals(3, created.getInt("notification_type"));
        assertEquals(group.id, created.getJSONArray("group").getInt(0));
        assertEquals(editor.vehicleBoxes[0].id, created.getJSONArray("vehicle").getInt(0));
        assertEquals(editor.statusBoxes[0].id, created.getJSONArray("notification_filter_status_ids").getInt(0));
        int id = created.getInt("id");

        // The duplicate opens a prefilled editor; the new title makes the copy findable apart from
        // the original, and it gets its own id.
        editor = fromSheet(id, R.id.sheet_item_duplicate);
        assertEquals("Brand Lagerhalle", editor.type.getText().toString());
        assertTrue(editor.rbGroup.isChecked());
        editor.type.setText("Brand Lagerhalle, Nachalarm");
        send(editor);
        waitFor(() -> serverAlarm("Brand Lagerhalle, Nachalarm") != null);
        JSONObject copy = serverAlarm("Brand Lagerhalle, Nachalarm");
        assertTrue(copy.getInt("id") != id);
        assertEquals(3, copy.getInt("notification_type"));
        assertEquals(group.id, copy.getJSONArray("group").getInt(0));

        // Editing the original must keep its id and group while adding the picked address and
        // coordinates.
        editor = fromSheet(id, R.id.sheet_item_edit);
        assertTrue(editor.rbGroup.isChecked());
        editor.requireView().findViewById(R.id.positionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fragments = editor.getParentFragmentManager();
        assertTrue(fragments.findFragmentByTag("PositionFragment") instanceof PositionFragment);
        Bundle position = new Bundle(); // what PositionFragment's done button hands back
        position.putString("Action", "position_method");
        position.putString("p_address", "Industriestraße 4, Musterstadt");
        position.putParcelable("p_latlng", new LatLng(50.12, 8.69));
        // The result is set on the editor's parent manager, the one the editor listens on.
        fragments.setFragmentResult("Result", position);
        assertTrue(editor.isAdded()); // the pick fills the editor, it does not close it
        send(editor);
        waitFor(() -> "Industriestraße 4, Musterstadt".equals(serverAlarm("Brand Lagerhalle").optString("address")));
        JSONObject edited = serverAlarm("Brand Lagerhalle");
        assertEquals(id, edited.getInt("id"));
        assertEquals(group.id, edited.getJSONArray("group").getInt(0));
        assertEquals(50.12, edited.getDouble("lat"), 1e-9);
        assertEquals(8.69, edited.getDouble("lng"), 1e-9);
    }

    @Test
    public void alarmCodeFillsTheForm() throws Exception {
        AlarmDetailEditFragment editor = create();
        editor.alarmcode.setSelection(1); // the unit's alarm code 501 after the empty one
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("B2 Zimmerbrand", editor.type.getText().toString());
        assertEquals("Brand in Wohnung", editor.message.getText().toString());
        // The alarm code also selects the group radio and priority; the record below gets group 1,
        // vehicle 401 and priority from it.
        assertTrue(editor.rbGroup.isChecked() && editor.prio.isChecked());
        send(editor);
        waitFor(() -> serverAlarm("B2 Zimmerbrand") != null);
        JSONObject alarm = serverAlarm("B2 Zimmerbrand");
        assertEquals(501, alarm.getInt("alarmcode_id"));
        assertEquals(1, alarm.getJSONArray("group").getInt(0));
        assertEquals(401, alarm.getJSONArray("vehicle").getInt(0));
        assertTrue(alarm.getBoolean("priority"));
    }

    /** The unit leader sends to his group or its members, not to everyone; the editor checks the receivers, the server refuses an untitled alarm. */
    @Test
    public void editorChecksReceiversAndServerRefusesAnUntitledAlarm() throws Exception {
        AlarmDetailEditFragment editor = create();
        // The all-recipients radio is disabled for this account; only group or user recipients are
        // possible.
        assertFalse(editor.rbAll.isEnabled());
        editor.rbGroup.performClick();
        // Group recipients with no group box checked: the editor shows adf_error_group and stays
        // open.
        send(editor);
        assertEquals(app.getString(R.string.adf_error_group), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isAdded());
        editor.rbUser.performClick();
        send(editor);
        assertEquals(app.getString(R.string.adf_error_nouser), ShadowToast.getTextOfLatestToast());
        editor.userBoxes[0].performClick();
        // Counted before sending, so the final check proves the refused alarm added no record.
        int alarms = Backend.start().stored("alarm").size();
        send(editor); // no title: the editor sends it, the server refuses it
        shadowOf(Looper.getMainLooper()).idle();
        // The editor closes as soon as it sends, before the server answers; the refusal arrives
        // later as a toast.
        assertFalse(editor.isAdded());
        waitFor(() -> app.getString(R.string.snackbar_server_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(alarms, Backend.start().stored("alarm").size());
    }

    /** D5: closed with a report from the alarm's sheet, the report reaches the server. */
    @Test
    public void closeWithReport() throws Exception {
        // Creates the alarm directly through the service call, request type 2 with authentication,
        // and reads its id from the response's data object.
        int id = new JSONObject((String) new ServiceHandler(app).makeServiceCall(2, "https://app.alarm-platform.example/api/v2/alarms",
                new JSONObject().put("Alarm", new JSONObject().put("title", "THL Ölspur")).toString(), true).first).getJSONObject("data").getInt("id");
        AlarmReportFragment report = fromSheet(id, R.id.sheet_item_close);
        assertFalse(report.closed.isChecked());
        report.report.setText("Ölspur abgestreut, Straße frei");
        report.closed.performClick();
        report.clock.performClick(); // the close time: 03:30 on the time picker
        shadowOf(Looper.getMainLooper()).idle();
        MaterialTimePicker time = (MaterialTimePicker) report.getParentFragmentManager().findFragmentByTag("TIME_PICKER");
        time.setHour(3);
        time.setMinute(30);
        // The picker is shown as a dialog, so its OK button is found in requireDialog rather than
        // in a fragment view.
        time.requireDialog().findViewById(com.google.android.material.R.id.material_timepicker_ok_button).performClick();
        assertEquals("03:30", report.clock.getText().toString());
        send(report);
        waitFor(() -> serverAlarm("THL Ölspur").optBoolean("closed"));
        JSONObject closed = serverAlarm("THL Ölspur");
        assertEquals("Ölspur abgestreut, Straße frei", closed.getString("report"));
        assertTrue(closed.getLong("ts_close") > 0);
        // ts is in seconds, hence ×1000; Calendar.getInstance reads it in the local time zone, the
        // same zone the picker's 03:30 was entered in.
        Calendar reported = Calendar.getInstance();
        reported.setTimeInMillis(closed.getLong("ts") * 1000);
        assertEquals(3, reported.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, reported.get(Calendar.MINUTE));
        waitFor(() -> bestandsdaten.getCentralAlarmobject(bestandsdaten.activeUCR).getAlarm(id).closed); // pulled after success
    }
}
