/*
 * Drives the alarm screens of MainActivity under Robolectric against the test server reached
 * through ServiceHandler. Each test signs in with SignedIn.as, creates alarms on the server, then
 * opens the notifications tab and works on the fragments' views and fields directly. The helpers
 * createAlarm and onServer talk to the server, while openFromList, detail, alarmFragment,
 * firstResponseButton and snackbar find the fragment or view a test needs next. Alarms made by
 * earlier tests in the same JVM stay on the server, so list checks compare counts against a
 * baseline taken at the start. Results that arrive asynchronously, such as refreshes, answers,
 * reads and archiving, are checked through waitFor conditions.
 */
package com.norvivan.androidapp.activity.messages;

import static com.norvivan.androidapp.activity.SignedIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.activity.SignedIn;
import com.norvivan.androidapp.adapter.AlarmAdapter;
import com.norvivan.androidapp.adapter.DummyAdapter;
import com.norvivan.androidapp.elements.ResponseButton;
import com.norvivan.androidapp.service.ServiceHandler;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Alarms (jobs D1-D6) from the notifications tab of MainActivity, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * Robolectric's application for this test class; every helper builds a fresh ServiceHandler on
     * it instead of keeping one.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Shortcut for an alarm that has only a title; the JSONObject overload below does the request.
     */
    private int createAlarm(String title) throws Exception {
        return createAlarm(new JSONObject().put("title", title));
    }

    /**
     * Wraps the given fields under the key Alarm, sends them with method code 2, and reads the new
     * alarm's id from data.id in the response body r.first.
     */
    private int createAlarm(JSONObject alarm) throws Exception {
        Pair<String, Integer> r = new ServiceHandler(app).makeServiceCall(2, "https://app.alarm-platform.example/api/v2/alarms",
                new JSONObject().put("Alarm", alarm).toString(), true);
        // r.second is not checked, so a failed call shows up only as a JSONException while parsing
        // r.first.
        return new JSONObject(r.first).getJSONObject("data").getInt("id");
    }

    /** The alarm as the server shows it to the signed-in relation. */
    private JSONObject onServer(int id) {
        // Reads one alarm with method code 1 and returns its data object. Any exception is
        // rethrown unchecked, so the waitFor conditions that call this need no checked-exception
        // handling.
        try {
            return new JSONObject((String) new ServiceHandler(app).makeServiceCall(1, "https://app.alarm-platform.example/api/v2/alarms/" + id).first).getJSONObject("data");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts MainActivity and taps the alarm in the notifications tab's alarm list (also for AlarmEditTest). */
    static AlarmDetailFragment openFromList(int id) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Pulling before setup puts the freshly created alarm into local data, so the list built
        // when the activity starts already holds it.
        new ServiceHandler(app).pull();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        // Selecting the bottom navigation item attaches AlarmFragment, but its view exists only
        // once the waitFor condition on the next line holds.
        activity.bottomNavigationView.setSelectedItemId(R.id.action_notifications);
        waitFor(() -> alarmFragment(activity) != null && alarmFragment(activity).getView() != null);
        RecyclerView list = alarmFragment(activity).recyclerView;
        AlarmAdapter adapter = (AlarmAdapter) list.getAdapter();
        // Scans alarmitems for the adapter position of the id. The id must be present, or the loop
        // runs past the end of the array and throws ArrayIndexOutOfBoundsException.
        int position = 0;
        while (adapter.alarmitems[position].id != id) position++;
        // Creates and binds a holder by hand instead of laying the RecyclerView out, so the click
        // goes through the adapter's own click handling.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        holder.itemView.performClick();
        // The detail screen counts as open only once the fragment under DETAIL_TAG exists and its
        // view has been created.
        waitFor(() -> detail(activity) != null && detail(activity).getView() != null);
        return detail(activity);
    }

    private static AlarmDetailFragment detail(MainActivity activity) {
        // Returns null both when no fragment carries the tag and when the tagged fragment is some
        // other type.
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("DETAIL_TAG");
        return f instanceof AlarmDetailFragment ? (AlarmDetailFragment) f : null;
    }

    private static ResponseButton firstResponseButton(AlarmDetailFragment detail) {
        // Skips children of responseButtonView that are not ResponseButton and returns the first
        // one in child order, or null if there is none.
        for (int i = 0; i < detail.responseButtonView.getChildCount(); i++) if (detail.responseButtonView.getChildAt(i) instanceof ResponseButton) return (ResponseButton) detail.responseButtonView.getChildAt(i);
        return null;
    }

    private static String snackbar(AlarmDetailFragment detail) {
        // Looks up the Snackbar's text view from the window's decor view. A null result means no
        // snackbar is shown.
        TextView text = detail.requireActivity().getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    static AlarmFragment alarmFragment(MainActivity activity) {
        // Returns the first AlarmFragment among the fragments the activity's manager holds, or
        // null while none is attached.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (f instanceof AlarmFragment) return (AlarmFragment) f;
        return null;
    }

    /** D1: the list of the unit's alarms, the unread filter, pull-to-refresh and "mark all read". */
    @Test
    public void listFilterRefreshAndMarkAllRead() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as("anna.brand@ff-musterstadt.example", "Florian-112");
        createAlarm("Brand Scheune");
        createAlarm("THL Verkehrsunfall");
        // Pulling first means the list's first fill already contains both alarms created above.
        new ServiceHandler(app).pull();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        MainActivity activity = controller.get();
        activity.bottomNavigationView.setSelectedItemId(R.id.action_notifications);
        waitFor(() -> alarmFragment(activity) != null && alarmFragment(activity).getView() != null);
        AlarmFragment fragment = alarmFragment(activity);
        RecyclerView list = fragment.recyclerView;
        int shown = list.getAdapter().getItemCount(); // alarms earlier tests of this JVM left on the stand-in count too
        assertTrue(list.getAdapter() instanceof AlarmAdapter);
        // The list must show exactly the alarms of the central alarm object for the active
        // relation, activeUCR.
        assertEquals(bestandsdaten.getCentralAlarmobject(bestandsdaten.activeUCR).alarmitems.length, shown);
        assertTrue(shown >= 2);

        createAlarm("Brand Wohnhaus");
        // RefreshRunnable runs on its own thread, as it would when the user swipes. The list must
        // grow by exactly one, the alarm created just before.
        new Thread(new RefreshRunnable(fragment, 0)).start(); // the swipe-refresh listener
        waitFor(() -> list.getAdapter().getItemCount() == shown + 1);
        createAlarm("Brand Garage");
        controller.pause().resume(); // back in front, MainActivity pulls: the page shows what came
        waitFor(() -> list.getAdapter().getItemCount() == shown + 2);

        ((SwitchCompat) fragment.getView().findViewById(R.id.filter)).setChecked(true);
        // With the unread filter on, the list must match filter() of the central alarm object. The
        // alarms created in this test are still unread, so at least three rows remain.
        assertEquals(bestandsdaten.getCentralAlarmobject(bestandsdaten.activeUCR).filter().length, list.getAdapter().getItemCount());
        assertTrue(list.getAdapter().getItemCount() >= 3);
        assertEquals(View.VISIBLE, fragment.unreadAll.getVisibility());
        fragment.unreadAll.performClick();
        // Marking everything read brings unread to 0. With the filter still on, the emptied list
        // then holds a DummyAdapter instead of an AlarmAdapter.
        waitFor(() -> bestandsdaten.getCentralAlarmobject(bestandsdaten.activeUCR).unread == 0);
        assertTrue(list.getAdapter() instanceof DummyAdapter);
        new ServiceHandler(app).pull(); // the server keeps them read
        // A fresh pull still yields no unread alarms, which shows that the read state is stored on
        // the server and not only in local data.
        assertEquals(0, bestandsdaten.getCentralAlarmobject(bestandsdaten.activeUCR).filter().length);
    }

    /** D2: an alarm tapped in the list opens (and is read on the server), is answered with a button and a note, shows its recipients. */
    @Test
    public void openReadAndAnswer() throws Exception {
        SignedIn.as("anna.brand@ff-musterstadt.example", "Florian-112");
        // The older alarm is created first, so the right arrow leads from the newer alarm to it at
        // the end of the test.
        int older = createAlarm("THL Ölspur");
        // custom_answers is set because the test also answers with a typed note.
        int id = createAlarm(new JSONObject().put("title", "Brand Garage").put("custom_answers", true));
        AlarmDetailFragment detail = openFromList(id);
        assertEquals("Brand Garage", detail.title.getText().toString());
        // Opening the alarm clears its new flag on the server. optBoolean defaults to true, so a
        // missing flag also counts as unread.
        waitFor(() -> !onServer(id).optBoolean("new", true));

        ResponseButton button = firstResponseButton(detail);
        button.performClick();
        // The relation's status on the server must equal the status id of the clicked button.
        waitFor(() -> onServer(id).optInt("ucr_self_status_id") == button.getStatusID());
        waitFor(() -> detail.mAlarmitem.ucrSelfStatusId == button.getStatusID()); // the pull after the answer refills the screen
        detail.customAnswerET.setText("Komme in 5 min");
        detail.customAnswerB.performClick();
        waitFor(() -> onServer(id).optString("ucr_self_note").equals("Komme in 5 min"));
        // Sending the note keeps the status the button set earlier.
        assertEquals(button.getStatusID(), onServer(id).getInt("ucr_self_status_id"));

        // The addressed-users row opens ConsumerListFragment under EDIT_TAG, and the test
        // dismisses it before moving on.
        detail.getView().findViewById(R.id.trAddressedUser).performClick();
        waitFor(() -> detail.getParentFragmentManager().findFragmentByTag("EDIT_TAG") instanceof ConsumerListFragment);
        ((ConsumerListFragment) detail.getParentFragmentManager().findFragmentByTag("EDIT_TAG")).dismiss();

        detail.rightTV.performClick(); // the next (older) alarm of the list
        assertEquals("THL Ölspur", detail.title.getText().toString());
        // Showing the older alarm also marks that alarm read on the server.
        waitFor(() -> !onServer(older).optBoolean("new", true));
    }

    /** D2 error paths: a pushed alarm the server no longer has closes with a notice; an answer the server refuses (closed meanwhile) is reported. */
    @Test
    public void missingAlarmAndRefusedAnswer() throws Exception {
        SignedIn.as("anna.brand@ff-musterstadt.example", "Florian-112");
        // Starts MainActivity with ITEMID set to an alarm id the server does not have, the same
        // way a push would open it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("ITEMID", 987654).putExtra("ITEMTYPE", 1)).setup().get();
        // The missing alarm is reported with the item-error toast, and no detail fragment is
        // opened.
        waitFor(() -> app.getString(R.string.adf_errortoast_item).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(detail(activity));

        int id = createAlarm("Brand Dachstuhl");
        AlarmDetailFragment detail = openFromList(id);
        // Closes the alarm on the server (method code 3 with closed set to true) while the screen
        // still shows it with its answer buttons.
        new ServiceHandler(app).makeServiceCall(3, "https://app.alarm-platform.example/api/v2/alarms/" + id,
                new JSONObject().put("Alarm", new JSONObject().put("closed", true)).toString(), true);
        firstResponseButton(detail).performClick();
        // The refusal appears as the status-failure snackbar, and the relation's status id on the
        // server stays 0.
        waitFor(() -> app.getString(R.string.snackbar_statusrm_response_fail_status).equals(snackbar(detail)));
        assertEquals(0, onServer(id).getInt("ucr_self_status_id"));
    }

    /** D6 and the sheet of D5, as a unit leader with cross-unit rights: the answers by unit, the report in full, archive from the sheet. */
    @Test
    public void crossUnitFullTextAndArchive() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as("frank.funk@ff-musterstadt.example", "Funk-4040");
        // The report text is later compared word for word with what the full-screen dialog shows.
        int id = createAlarm(new JSONObject().put("title", "Brand Lagerhalle").put("report", "Feuer aus, Brandwache bis 18 Uhr"));
        AlarmDetailFragment detail = openFromList(id);
        firstResponseButton(detail).performClick();
        waitFor(() -> detail.crossRM.getChildCount() == 2); // after the answer: its status' count and the total
        // The second child opens CrossResponseDialog, which must show exactly one unit group.
        detail.crossRM.getChildAt(1).performClick();
        waitFor(() -> detail.getParentFragmentManager().findFragmentByTag("CrossResponseDialog") instanceof CrossResponseDialog);
        CrossResponseDialog cross = (CrossResponseDialog) detail.getParentFragmentManager().findFragmentByTag("CrossResponseDialog");
        assertEquals(1, cross.adapter.getGroupCount());
        cross.dismiss();

        // Tapping the report opens FullscreenDialog, and its mMessage field must hold the full
        // report.
        detail.reportingTV.performClick();
        waitFor(() -> detail.getParentFragmentManager().findFragmentByTag("FullscreenDialog") instanceof FullscreenDialog);
        assertEquals("Feuer aus, Brandwache bis 18 Uhr", ((FullscreenDialog) detail.getParentFragmentManager().findFragmentByTag("FullscreenDialog")).mMessage);

        MainActivity activity = (MainActivity) detail.requireActivity();
        detail.detailsIB.performClick();
        // The sheet is taken as Robolectric's latest dialog, so no other dialog may open between
        // the click and this line.
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.sheet_archive).performClick();
        // Archiving is checked first on the server, then in local data, where getAlarm returns
        // null for the archived id. By then the sheet must be closed.
        waitFor(() -> onServer(id).optBoolean("archived"));
        waitFor(() -> bestandsdaten.getCentralAlarmobject(bestandsdaten.activeUCR).getAlarm(id) == null);
        assertFalse(sheet.isShowing());

        waitFor(() -> detail(activity) == null); // the sheet closed the alarm: back on the list, its new-alarm button
        // The list's messageFab opens AlarmDetailEditFragment under EDIT_TAG.
        alarmFragment(activity).messageFab.performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("EDIT_TAG") instanceof AlarmDetailEditFragment);
    }

    /** D2 attachments: a tapped file goes to the platform's download manager with the user's token; once downloaded, a tap opens it. */
    @Test
    public void attachmentDownloadsAndOpens() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as("anna.brand@ff-musterstadt.example", "Florian-112");
        // The alarm with an attachment is uploaded with OkHttp directly, as a multipart form with
        // a JSON data part and a text file part.
        OkHttpClient client = new OkHttpClient();
        RequestBody upload = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("data", new JSONObject().put("Alarm", new JSONObject().put("title", "Brand Silo")).toString())
                .addFormDataPart("file", "lageplan.txt", RequestBody.create("Lageplan Silo".getBytes(), MediaType.get("text/plain"))).build();
        // The request carries the bearer token from getJWT(false), and the new id is read from
        // data.id, the same shape createAlarm expects.
        int id = new JSONObject(client.newCall(new Request.Builder().url("https://app.alarm-platform.example/api/v2/alarms")
                .header("Authorization", "Bearer " + bestandsdaten.getJWT(false)).post(upload).build()).execute().body().string()).getJSONObject("data").getInt("id");
        AlarmDetailFragment detail = openFromList(id);
        RecyclerView files = detail.attachmentView;
        // Binding position 0 gives the row of the single attachment. Clicking it hands a request
        // to the DownloadManager.
        RecyclerView.ViewHolder holder = files.getAdapter().createViewHolder(files, 0);
        files.getAdapter().bindViewHolder(holder, 0);
        holder.itemView.performClick();

        // the platform's part: fetch with the request's headers into its destination, then report it complete
        ShadowDownloadManager manager = shadowOf(app.getSystemService(DownloadManager.class));
        // Exactly one download request must be queued.
        assertEquals(1, manager.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(0)); // the first id the platform gives
        // The test performs the download itself: it copies the request's headers onto an OkHttp
        // request and writes the response body to the request's destination path.
        Request.Builder fetch = new Request.Builder().url(request.getUri().toString());
        for (Pair<String, String> header : request.getRequestHeaders()) fetch.header(header.first, header.second);
        Files.write(new File(request.getDestination().getPath()).toPath(), client.newCall(fetch.build()).execute().body().bytes());
        // Marks the request successful and broadcasts ACTION_DOWNLOAD_COMPLETE with id 0L, the
        // request read above. Idling the main looper then delivers the broadcast to the app's
        // receiver.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();

        Field roots = FileProvider.class.getDeclaredField("sCache"); // a fresh process: the provider's roots in this test's storage
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The second tap finds the downloaded file and starts ACTION_VIEW. The checks cover the
        // action, the MIME type, the authority of the app's provider and the file name at the end
        // of the path.
        holder.itemView.performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals(app.getPackageName() + ".provider", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("/lageplan.txt"));
    }
}
