/*
 * Opens MainActivity on the monitor navigation item and checks the dashboard list, the keyguard
 * gate before a dashboard opens, the refetch of a stale dashboard list, and the local monitor's
 * alarm answers and refresh. The helper list() waits for fresh dashboard data and lays out the
 * RecyclerView so its rows exist. tapBehindKeyguard makes the device report a secure keyguard
 * before tapping a row, so opening waits on the biometric prompt. The local-monitor test creates
 * an alarm and answers it through ServiceHandler, then reads the compact table with count.
 */
package com.norvivan.androidapp.activity;

import static com.norvivan.androidapp.activity.SignedIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.messages.WebviewFragment;
import com.norvivan.androidapp.activity.monitor.MonitorFragment;
import com.norvivan.androidapp.service.ServiceHandler;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

/** The monitor tab (jobs K1, K2) through MainActivity, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
    private static final String ANNA = "anna.brand@ff-musterstadt.example";
    /**
     * Base for the alarm calls in the local-monitor test.
     */
    private static final String API = "https://app.alarmserver.example/api/v2/";
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity monitorTab() {
        // The NAVIGATION extra selects the monitor item when the activity starts.
        Intent intent = new Intent(app, MainActivity.class).putExtra("NAVIGATION", R.id.action_monitor);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static <T extends Fragment> T fragment(MainActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** The monitor list once the dashboards are fetched: dashboard, central monitor, dashboard summary. */
    private RecyclerView list(MainActivity activity, Bestandsdaten bestandsdaten) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // dashboard_ts is in seconds, and fresh means fetched within the last 60 s, so a stale
        // stored list does not pass; the list must also show three rows.
        waitFor(() -> bestandsdaten.dashboard_ts > System.currentTimeMillis() / 1000 - 60 && list.getAdapter().getItemCount() == 3);
        // Measure and layout make the RecyclerView bind its rows, so
        // findViewHolderForAdapterPosition can return them.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private void tapBehindKeyguard(MainActivity activity, RecyclerView list, int position) {
        // Reset so no prompt session left over from earlier remains current.
        ShadowBiometricPrompt.reset();
        // A secure keyguard and a secure device make the tap go through authentication instead of
        // opening the dashboard directly.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void monitorListOpensADashboardWithItsTokenAfterTheKeyguard() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as(ANNA, "Florian-112");
        MainActivity activity = monitorTab();
        assertEquals("Wache", activity.mTabLayout.getTabAt(1).getText().toString());
        RecyclerView list = list(activity, bestandsdaten);
        assertEquals("Einsatzübersicht", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name)).getText().toString());
        assertEquals("Kreisübersicht", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.name)).getText().toString());

        tapBehindKeyguard(activity, list, 0);
        // Nothing opens before authentication succeeds.
        assertNull(fragment(activity, WebviewFragment.class));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitFor(() -> fragment(activity, WebviewFragment.class) != null);
        Bundle args = fragment(activity, WebviewFragment.class).getArguments();
        assertEquals("https://app.vendor.example/spa-next/dashboard/a1b2c3", args.getString("A_URL"));
        // The query carries unit 11, read-only mode and the dark theme, with the current JWT after
        // the '#'.
        assertEquals("ucr=11&editable=0&theme=dark#jwt=" + bestandsdaten.getJWT(false), args.getString("A_QUERY"));
    }

    @Test
    public void refusedKeyguardKeepsTheCentralMonitorClosed() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as(ANNA, "Florian-112");
        MainActivity activity = monitorTab();
        RecyclerView list = list(activity, bestandsdaten);
        tapBehindKeyguard(activity, list, 1);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "canceled"); // the prompt falls back to the device credential
        shadowOf(activity.getMainLooper()).idle();
        // After the biometric prompt is cancelled, the activity starts a credential check for a
        // result, which the test answers with RESULT_CANCELED.
        Intent confirm = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(confirm, Activity.RESULT_CANCELED, null);
        shadowOf(activity.getMainLooper()).idle();
        // A refused check shows the failure toast and opens nothing.
        assertEquals(app.getString(R.string.keyguard_failed_toast), ShadowToast.getTextOfLatestToast());
        assertNull(fragment(activity, WebviewFragment.class));
    }

    @Test
    public void dashboardListOlderThanTwoWeeksIsFetchedAgain() throws Exception {
        Calendar now = Calendar.getInstance(); // no refresh on Saturdays 11-13 h: move the clock's zone out of that window
        // Only when the default zone's clock reads Saturday from 10:00 up to 13:00 is the default
        // zone switched to GMT-6; TimeZone.setDefault applies to the whole process.
        if (now.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY && now.get(Calendar.HOUR_OF_DAY) >= 10 && now.get(Calendar.HOUR_OF_DAY) < 13) TimeZone.setDefault(TimeZone.getTimeZone("GMT-6"));
        Bestandsdaten bestandsdaten = SignedIn.as(ANNA, "Florian-112");
        // 15 days in seconds is 1,296,000, more than the two weeks of 1,209,600.
        long old = System.currentTimeMillis() / 1000 - 15 * 24 * 3600;
        JSONObject item = new JSONObject().put("id", 900).put("name", "Alte Übersicht").put("config", new JSONObject().put("id", "old"));
        String stored = new JSONObject().put("success", true).put("ucr", 11).put("ts", old)
                .put("data", new JSONObject().put("sorting", new JSONArray().put(900)).put("items", new JSONObject().put("900", item))).toString();
        // Stores for unit 11 a list holding only item 900 with the old timestamp; clearing
        // dashboards forces the activity to read it from storage.
        bestandsdaten.updateString(Bestandsdaten.Objecttype.DASHBOARD, stored, "11");
        bestandsdaten.dashboards = null;

        MainActivity activity = monitorTab();
        RecyclerView list = list(activity, bestandsdaten);
        // The first dashboard is now the fetched one, not the stored item 900.
        assertEquals("Einsatzübersicht", bestandsdaten.getDashboards(11).get(0).name);
        assertEquals("Einsatzübersicht", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void localMonitorShowsAlarmCountsCrewAndVehiclesAndRefreshes() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as(ANNA, "Florian-112");
        ServiceHandler sh = new ServiceHandler(app);
        // Creates an alarm in unit 11 and takes its id from the response's "data" object.
        int alarm = new JSONObject((String) sh.makeServiceCall(2, API + "alarms?ucr=11", "{\"Alarm\":{\"title\":\"Brand Scheune\"}}", true).first).getJSONObject("data").getInt("id");
        // Answering before the pull makes the pulled data include the answer.
        answer(sh, alarm, 1);
        sh.pull();
        MainActivity activity = monitorTab();
        // Page 1 of the monitor pager holds the local monitor.
        activity.mViewPager.setCurrentItem(1);
        shadowOf(activity.getMainLooper()).idle();
        MonitorFragment monitor = fragment(activity, MonitorFragment.class);
        // Waits until the compact table shows one answer in status 1's colour.
        waitFor(() -> count(monitor.tableCompactRm, bestandsdaten.getStatusWithID(1).colorHex));
        // The current-alarm line ends with the title and the answer count, here (1/1).
        assertTrue(monitor.currentAlarm.getText().toString().endsWith("Brand Scheune (1/1)"));
        assertTrue(monitor.tableVehicle.getChildCount() > 2); // crew targets and vehicles
        assertTrue(monitor.tableLayoutRMNamen.getChildCount() > 0);

        answer(sh, alarm, 2);
        // setPackage limits the broadcast to this app's receivers; the monitor flag should refresh
        // the local monitor.
        app.sendBroadcast(new Intent("ACTION_NEW_DATA").putExtra("monitor", true).setPackage(app.getPackageName())); // the socket's cluster-monitor
        waitFor(() -> count(monitor.tableCompactRm, bestandsdaten.getStatusWithID(2).colorHex));
    }

    /**
     * Confirms the alarm on the server with the given status id.
     */
    private static void answer(ServiceHandler sh, int alarm, int status) {
        sh.makeServiceCall(2, "https://app.alerting-portal.example/api/v2/alarms/confirm?id=" + alarm, "{\"Status\":{\"id\":" + status + "}}", true);
    }

    /** The compact area shows one answer, in the colour of the status answered. */
    private static boolean count(TableLayout table, int color) {
        // Any row count other than exactly one means the table is not there yet.
        if (table.getChildCount() != 1 || !(table.getChildAt(0) instanceof TableRow)) return false;
        View cell = ((TableRow) table.getChildAt(0)).getChildAt(0);
        // The cell is either the count view itself or a group whose first child is the count.
        TextView count = (TextView) (cell instanceof ViewGroup ? ((ViewGroup) cell).getChildAt(0) : cell);
        // Passes only when the count reads "1" and its background is a ColorDrawable in the
        // expected colour.
        return count.getText().toString().equals("1") && ((ColorDrawable) count.getBackground()).getColor() == color;
    }
}
