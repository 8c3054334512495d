/*
 * Drives the report flow end to end under Robolectric: openReport signs in, switches to the
 * notifications tab, pages to the report section, taps the first report type and returns the
 * detail dialog fragment. Helpers fill form fields found by tag, pick entries in selection
 * dialogs, attach files and read the server's report list, so a test compares list lengths before
 * and after saving to see whether a report was stored. The tests cover a full submission, opening
 * and removing local attachments, an empty required field that blocks sending, and a report the
 * server refuses.
 */
package com.norvivan.androidapp.activity.messages;

import static com.norvivan.androidapp.activity.SignedIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.activity.PositionFragment;
import com.norvivan.androidapp.activity.SignedIn;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.NewFile;
import com.norvivan.androidapp.service.ServiceHandler;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job H1: the reports page of the notifications tab, a report type's form, and its sending to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    /** Signs in, opens the notifications tab's report page and taps the unit's report type. */
    private static ReportDetailFragment openReport(String email, String password) throws Exception {
        // Sign-in and online state are set before the activity is built, so the activity starts
        // from them.
        SignedIn.as(email, password);
        SignedIn.online();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.bottomNavigationView.setSelectedItemId(R.id.action_notifications);
        // The report page is located by where MessageType.REPORT sits in the adapter's fragment
        // array, not by a fixed index.
        activity.mViewPager.setCurrentItem(java.util.Arrays.asList(activity.mMessageSectionsPagerAdapter.fragmentArray)
                .indexOf(MainActivity.MessageType.REPORT));
        // Idling the main looper lets the pager attach its fragments before the fragment manager
        // is searched.
        shadowOf(Looper.getMainLooper()).idle();
        ReportTypeFragment types = null;
        // If more than one ReportTypeFragment is attached, the last one in the list is used.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (f instanceof ReportTypeFragment) types = (ReportTypeFragment) f;
        assertNotNull(types);
        click(types.recyclerView, 0);
        // The detail fragment is shown under "DIALOG_TAG", possibly after queued work, so the
        // helper polls until it is there.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("DIALOG_TAG") instanceof ReportDetailFragment);
        return (ReportDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("DIALOG_TAG");
    }

    /**
     * Measures and lays out the list at a fixed 1000 by 4000 size so view holders exist.
     * findViewHolderForAdapterPosition returns null for a position that was not laid out, which
     * would throw here. The row's materialSelect view is tapped when the row has one, otherwise
     * the whole row.
     */
    private static View click(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        View select = item.findViewById(R.id.materialSelect);
        (select != null ? select : item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return item;
    }

    /** Picks items of a person / vehicle field in its ReportSelectionDialog (position 0 is "nothing selected"). */
    private static void select(ReportDetailFragment report, String fieldId, int... positions) {
        ((View) report.linearLayout.findViewWithTag(fieldId).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ReportSelectionDialog dialog = (ReportSelectionDialog) report.getChildFragmentManager().findFragmentByTag(ReportSelectionDialog.TAG);
        // Each position is tapped in turn, so passing 1 and 2 selects two items. The finish button
        // then commits the choice.
        for (int position : positions) click(dialog.requireView().findViewById(R.id.rv_report_select), position);
        dialog.requireView().findViewById(R.id.bottomFinished).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Attaches a file as the user does through the attachment row. */
    private static NewFile attach(ReportDetailFragment report, String name) throws Exception {
        // The newest file is taken as the last entry of report.files.
        SignedIn.attach(report.requireActivity(), report.attachmentRow, true, name);
        return (NewFile) report.files.get(report.files.size() - 1);
    }

    /** Taps an uploaded file of the form and returns the dialog it opens. */
    private static AlertDialog attachmentDialog(ReportDetailFragment report, int position) {
        // Returns the latest dialog Robolectric recorded, so the tap has to open it during the
        // click.
        click(report.uploadAttachmentsView, position);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Fetches the report list through ServiceHandler with method code 1 and returns data.items
     * from the response body.
     */
    private static JSONArray serverReports() throws Exception {
        Pair<String, Integer> r = new ServiceHandler(RuntimeEnvironment.getApplication()).makeServiceCall(1, "https://app.alerting-portal.example/api/v2/reports");
        return new JSONObject(r.first).getJSONObject("data").getJSONArray("items");
    }

    /**
     * Depth-first search for a TextView whose text equals the given string exactly.
     */
    private static boolean shown(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shown(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void filledReportWithAttachmentReachesTheServer() throws Exception {
        ReportDetailFragment report = openReport("anna.brand@ff-musterstadt.example", "Florian-112");
        // The cluster is kept so the ids of the selected person and vehicles can be checked later.
        Cluster cluster = report.centralCluster;
        // The count taken before saving lets the wait look for exactly one new report.
        int before = serverReports().length();
        ((EditText) report.linearLayout.findViewWithTag("1")).setText("Kleinbrand gelöscht");
        ((EditText) report.linearLayout.findViewWithTag("2")).setText("9");
        ((Spinner) report.linearLayout.findViewWithTag("3")).setSelection(1);
        // Tapping the date field opens a MaterialDatePicker tagged "DATE_PICKER". Confirming
        // without a change keeps its default day.
        report.linearLayout.findViewWithTag("4").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDatePicker<?> date = (MaterialDatePicker<?>) report.getParentFragmentManager().findFragmentByTag("DATE_PICKER");
        date.requireView().findViewById(com.google.android.material.R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Position 1 is the first real entry, because position 0 means nothing selected.
        select(report, "5", 1);
        select(report, "6", 1, 2);
        // After a multi-pick, the field's text shows the number of items chosen, 2 here.
        assertEquals("2", ((TextView) report.linearLayout.findViewWithTag("6")).getText().toString());
        // position: the map picker opens; its done button hands back the result the fragment listens for
        report.requireView().findViewById(R.id.positionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(report.getParentFragmentManager().findFragmentByTag("PositionFragment") instanceof PositionFragment);
        // The bundle copies what the position picker hands back under the "Result" key: an action,
        // an address and coordinates.
        Bundle position = new Bundle();
        position.putString("Action", "position_method");
        position.putString("p_address", "Hauptstraße 1, Musterstadt");
        position.putParcelable("p_latlng", new LatLng(50.11, 8.68));
        report.getParentFragmentManager().setFragmentResult("Result", position);
        NewFile file = attach(report, "lageplan");
        // Saving finishes asynchronously, so the test polls the server list until it has grown by
        // one.
        report.requireView().findViewById(R.id.save_report).performClick();

        waitFor(() -> {
            try {
                return serverReports().length() == before + 1;
            } catch (Exception e) {
                return false;
            }
        });
        JSONArray reports = serverReports();
        JSONObject sent = reports.getJSONObject(reports.length() - 1);
        assertEquals("601", sent.getString("reporttype_id"));
        assertEquals("Hauptstraße 1, Musterstadt", sent.getString("address"));
        assertEquals(50.11, sent.getDouble("lat"), 1e-6);
        // The fields array follows form order: text, number, the spinner's value "31" for
        // selection 1, the date in seconds, one person id and an array of vehicle ids.
        JSONArray fields = sent.getJSONArray("fields");
        assertEquals("Kleinbrand gelöscht", fields.getString(0));
        assertEquals(9, fields.getInt(1));
        assertEquals("31", fields.getString(2));
        Calendar picked = Calendar.getInstance();
        // 23 * 60 + 59 = 1439 minutes, so the stored time of day is 23:59.
        picked.setTimeInMillis(fields.getLong(3) * 1000); // a date-only pick stands for the day's end
        assertEquals(23 * 60 + 59, picked.get(Calendar.HOUR_OF_DAY) * 60 + picked.get(Calendar.MINUTE));
        // Picking position 1 yields consumers[0] and vehicles[0], because position 0 is the empty
        // entry. Position 2 adds a second vehicle id.
        assertEquals(cluster.consumers[0].id, fields.getInt(4));
        assertEquals(cluster.vehicles[0].id, fields.getJSONArray(5).getInt(0));
        assertEquals(2, fields.getJSONArray(5).length());
        assertEquals(file.filename, sent.getJSONArray("attachments").getJSONObject(0).getString("name"));
    }

    @Test
    public void localAttachmentOpensAndIsRemovedThroughItsDialog() throws Exception {
        ReportDetailFragment report = openReport("anna.brand@ff-musterstadt.example", "Florian-112");
        // Two local files are attached, so row 1 of the upload list is the photo.
        attach(report, "lageplan");
        NewFile photo = attach(report, "foto");
        // The positive button opens the file, and the started intent carries the photo's uri.
        attachmentDialog(report, 1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(photo.uri, shadowOf(report.requireActivity()).getNextStartedActivity().getData());
        // The negative button on row 0 removes the first file, leaving only the photo in both the
        // list and the adapter.
        attachmentDialog(report, 0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.List.of(photo), report.files);
        assertEquals(1, report.uploadAttachmentsView.getAdapter().getItemCount());
    }

    @Test
    public void requiredFieldLeftEmptyIsNotSent() throws Exception {
        ReportDetailFragment report = openReport("anna.brand@ff-musterstadt.example", "Florian-112");
        int before = serverReports().length();
        // Nothing is filled in before saving.
        report.requireView().findViewById(R.id.save_report).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(report.getString(R.string.required_fields_must_be_filled), ShadowToast.getTextOfLatestToast());
        assertNotNull(((EditText) report.linearLayout.findViewWithTag("1")).getError());
        // The dialog is still attached, so the failed save did not close it.
        assertTrue(report.isAdded());
        assertEquals(before, serverReports().length());
    }

    @Test
    public void reportTheServerRefusesIsReported() throws Exception {
        // Dora's usergroup may not insert reports
        ReportDetailFragment report = openReport("dora.druck@ff-musterstadt.example", "Druck-4711");
        // The activity is kept because the refusal message appears in its window, not in the
        // fragment.
        MainActivity activity = (MainActivity) report.requireActivity();
        int before = serverReports().length();
        ((EditText) report.linearLayout.findViewWithTag("1")).setText("Ölspur abgestreut");
        ((Spinner) report.linearLayout.findViewWithTag("3")).setSelection(2);
        report.requireView().findViewById(R.id.save_report).performClick();
        String refused = activity.getString(R.string.snackbar_report_response_fail_logout);
        // Polls the whole decor view, which includes snackbars, for the refusal text.
        waitFor(() -> shown(activity.getWindow().getDecorView(), refused));
        // An unchanged count confirms that nothing was stored.
        assertEquals(before, serverReports().length());
    }
}
