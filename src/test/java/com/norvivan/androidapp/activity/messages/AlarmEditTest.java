package com.norvivan.androidapp.activity.messages;

import static com.norvivan.androidapp.activity.SignedIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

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
import org.robolectric.shadows.ShadowToast;

/** Create, edit, duplicate an alarm (job D4) and close it with a report (D5), from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlarmEditTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Bestandsdaten bestandsdaten;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        bestandsdaten = SignedIn.as("anna.brand@ff-musterstadt.example", "Florian-112");
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
    }

    /** Opened the way the alarms tab and the detail's bottom sheet open them. */
    private <T extends DialogFragment> T show(T dialog) {
        dialog.show(activity.getSupportFragmentManager(), "EDIT_TAG");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private AlarmDetailEditFragment editor(int id, boolean duplicate) {
        return show(AlarmDetailEditFragment.newInstance(id, duplicate, bestandsdaten.activeUCR));
    }

    /** The newest alarm on the server with that title (earlier tests may have used it too). */
    private static JSONObject serverAlarm(String title) {
        JSONObject newest = null;
        for (JSONObject alarm : Backend.start().stored("alarm")) if (title.equals(alarm.optString("title"))) newest = alarm;
        return newest;
    }

    private static void send(DialogFragment dialog) {
        dialog.requireView().findViewById(R.id.bottomfinished).performClick();
    }

    @Test
    public void createWithGroupAndAttachmentThenDuplicateAndEditWithPosition() throws Exception {
        AlarmDetailEditFragment editor = editor(0, false);
        editor.type.setText("Brand Lagerhalle");
        editor.rbGroup.setChecked(true);
        IdCheckBox group = editor.groupBoxes[0];
        group.setChecked(true);
        editor.vehicleBoxes[0].setChecked(true);
        editor.cBstatusFilter.setChecked(true); // only to those in the first status
        editor.statusBoxes[0].setChecked(true);
        File file = File.createTempFile("lageplan", ".txt");
        Files.writeString(file.toPath(), "Lageplan Halle 2");
        editor.onPositiveButtonClick(new NewFile(Uri.fromFile(file), activity), "Lageplan"); // what the attachment dialog hands over
        send(editor);
        waitFor(() -> serverAlarm("Brand Lagerhalle") != null && serverAlarm("Brand Lagerhalle").optJSONArray("attachments").length() == 1);
        JSONObject created = serverAlarm("Brand Lagerhalle");
        assertEquals(3, created.getInt("notification_type"));
        assertEquals(group.id, created.getJSONArray("group").getInt(0));
        assertEquals(editor.vehicleBoxes[0].id, created.getJSONArray("vehicle").getInt(0));
        assertEquals(editor.statusBoxes[0].id, created.getJSONArray("notification_filter_status_ids").getInt(0));
        int id = created.getInt("id");

        new ServiceHandler(app).pull();
        editor = editor(id, true);
        assertEquals("Brand Lagerhalle", editor.type.getText().toString());
        editor.type.setText("Brand Lagerhalle, Nachalarm");
        editor.rbUser.setChecked(true); // the copy goes to one member
        IdCheckBox member = editor.userBoxes[0];
        member.setChecked(true);
        send(editor);
        waitFor(() -> serverAlarm("Brand Lagerhalle, Nachalarm") != null);
        JSONObject copy = serverAlarm("Brand Lagerhalle, Nachalarm");
        assertTrue(copy.getInt("id") != id);
        assertEquals(4, copy.getInt("notification_type"));
        assertEquals(member.id, copy.getJSONArray("user_cluster_relation").getInt(0));

        editor = editor(id, false);
        assertTrue(editor.rbGroup.isChecked());
        editor.requireView().findViewById(R.id.positionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("PositionFragment") instanceof PositionFragment);
        Bundle position = new Bundle(); // what PositionFragment's done button hands back
        position.putString("Action", "position_method");
        position.putString("p_address", "Industriestraße 4, Musterstadt");
        position.putParcelable("p_latlng", new LatLng(50.12, 8.69));
        activity.getSupportFragmentManager().setFragmentResult("Result", position);
        assertTrue(editor.isAdded()); // the pick fills the editor, it does not close it
        send(editor);
        waitFor(() -> "Industriestraße 4, Musterstadt".equals(serverAlarm("Brand Lagerhalle").optString("address")));
        JSONObject edited = serverAlarm("Brand Lagerhalle");
        assertEquals(id, edited.getInt("id"));
        assertEquals(50.12, edited.getDouble("lat"), 1e-9);
        assertEquals(8.69, edited.getDouble("lng"), 1e-9);
    }

    @Test
    public void alarmCodeFillsTheForm() throws Exception {
        AlarmDetailEditFragment editor = editor(0, false);
        editor.alarmcode.setSelection(1); // the unit's alarm code 501 after the empty one
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("B2 Zimmerbrand", editor.type.getText().toString());
        assertEquals("Brand in Wohnung", editor.message.getText().toString());
        assertTrue(editor.rbGroup.isChecked() && editor.prio.isChecked());
        send(editor);
        waitFor(() -> serverAlarm("B2 Zimmerbrand") != null);
        JSONObject alarm = serverAlarm("B2 Zimmerbrand");
        assertEquals(501, alarm.getInt("alarmcode_id"));
        assertEquals(1, alarm.getJSONArray("group").getInt(0));
        assertEquals(401, alarm.getJSONArray("vehicle").getInt(0));
        assertTrue(alarm.getBoolean("priority"));
    }

    @Test
    public void editorChecksReceiversServerRefusesAnUntitledAlarmAndEditorLacksAnUnknownOne() throws Exception {
        AlarmDetailEditFragment editor = editor(0, false);
        editor.rbGroup.setChecked(true);
        send(editor);
        assertEquals(app.getString(R.string.adf_error_group), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isAdded());
        editor.rbUser.setChecked(true);
        send(editor);
        assertEquals(app.getString(R.string.adf_error_nouser), ShadowToast.getTextOfLatestToast());
        editor.rbAll.setChecked(true);
        int alarms = Backend.start().stored("alarm").size();
        send(editor); // no title: the editor sends it, the server refuses it
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.isAdded());
        waitFor(() -> app.getString(R.string.snackbar_server_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(alarms, Backend.start().stored("alarm").size());

        editor(999999, false);
        assertEquals(app.getString(R.string.adf_errortoast_item), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("EDIT_TAG"));
    }

    /** D5: the report with the alarm closed reaches the server. */
    @Test
    public void closeWithReport() throws Exception {
        int id = new JSONObject((String) new ServiceHandler(app).makeServiceCall(2, "https://app.alarm-platform.example/api/v2/alarms",
                new JSONObject().put("Alarm", new JSONObject().put("title", "THL Ölspur")).toString(), true).first).getJSONObject("data").getInt("id");
        new ServiceHandler(app).pull();
        AlarmReportFragment report = new AlarmReportFragment();
        Bundle args = new Bundle();
        args.putInt("alarmID", id);
        args.putInt("ucr", bestandsdaten.activeUCR);
        report.setArguments(args);
        show(report);
        assertFalse(report.closed.isChecked());
        report.report.setText("Ölspur abgestreut, Straße frei");
        report.closed.setChecked(true);
        report.clock.performClick(); // the close time: 03:30 on the time picker
        shadowOf(Looper.getMainLooper()).idle();
        MaterialTimePicker time = (MaterialTimePicker) activity.getSupportFragmentManager().findFragmentByTag("TIME_PICKER");
        time.setHour(3);
        time.setMinute(30);
        time.requireDialog().findViewById(com.google.android.material.R.id.material_timepicker_ok_button).performClick();
        assertEquals("03:30", report.clock.getText().toString());
        send(report);
        waitFor(() -> serverAlarm("THL Ölspur").optBoolean("closed"));
        JSONObject closed = serverAlarm("THL Ölspur");
        assertEquals("Ölspur abgestreut, Straße frei", closed.getString("report"));
        assertTrue(closed.getLong("ts_close") > 0);
        Calendar reported = Calendar.getInstance();
        reported.setTimeInMillis(closed.getLong("ts") * 1000);
        assertEquals(3, reported.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, reported.get(Calendar.MINUTE));
        waitFor(() -> bestandsdaten.getCentralAlarmobject(bestandsdaten.activeUCR).getAlarm(id).closed); // pulled after success
    }
}
