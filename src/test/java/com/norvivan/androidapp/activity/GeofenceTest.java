/*
 * Drives the geofence features end to end under Robolectric as a signed-in user. It covers the
 * status tab's settings page and checklist, the map activity's create, edit, drag and delete
 * dialogs, the boot and location-provider receivers, and a transition event built in Play
 * services' extras format. Every result is checked against the local Bestandsdaten copy,
 * WorkManager's unique work states, and the server's own pull answer read back through
 * ServiceHandler. Saves and pulls run asynchronously, so the checks poll with SignedIn.waitFor
 * instead of asserting at once.
 */
package com.norvivan.androidapp.activity;

import static com.norvivan.androidapp.activity.SignedIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.status.GFOnboardingActivity;
import com.norvivan.androidapp.activity.status.GeofenceActivity;
import com.norvivan.androidapp.activity.status.GeofenceSettingFragment;
import com.norvivan.androidapp.models.GeoFence;
import com.norvivan.androidapp.models.Statusobject;
import com.norvivan.androidapp.receiver.BootReceiver;
import com.norvivan.androidapp.receiver.GeofenceBroadcastReceiver;
import com.norvivan.androidapp.receiver.LocationProvidersChangedBroadcastReceiver;
import com.norvivan.androidapp.service.GeoFenceManager;
import com.norvivan.androidapp.service.GeoFenceTransistionsIntentService;
import com.norvivan.androidapp.service.ServiceHandler;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Geofences (jobs J1-J4) from the status tab, against the backend stand-in; Play services' side delivered as it would. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    /**
     * The account each test signs in with in setUp.
     */
    private static final String ANNA = "anna.brand@ff-musterstadt.example";
    /**
     * The fence endpoint: a POST here creates a fence directly, and FENCES + "/" + id addresses a
     * single one.
     */
    private static final String FENCES = "https://app.alarm-service.example/api/v2/user-cluster-relation-geofences";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by setUp from the sign-in; the tests read fences and activeUCR from it.
     */
    private Bestandsdaten bestandsdaten;

    /**
     * WorkManager is initialised before signing in, because WorkManager.getInstance throws when it
     * was never initialised.
     */
    @Before
    public void setUp() throws Exception {
        // a device's merged manifest starts WorkManager through androidx.startup
        WorkManager.initialize(app, new Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build());
        bestandsdaten = SignedIn.as(ANNA, "Florian-112");
    }

    @After
    public void tearDown() {
        // Clearing the singleton lets the next test's initialize run again; initialize throws when
        // an instance already exists.
        androidx.work.impl.WorkManagerImpl.setDelegate(null);
    }

    /**
     * Grants all three location permissions; J1 grants only the foreground pair so the checklist
     * still asks for background location.
     */
    private void allowLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /**
     * Opens the status tab and pages to index 4. The looper is idled so the ViewPager attaches its
     * fragments before the search; with no geofence page the test fails with an AssertionError.
     */
    private GeofenceSettingFragment settingsPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        main.bottomNavigationView.setSelectedItemId(R.id.action_status);
        main.mViewPager.setCurrentItem(4);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof GeofenceSettingFragment) return (GeofenceSettingFragment) f;
        throw new AssertionError("no geofence page");
    }

    /**
     * The state of the last WorkInfo under that unique name, or null when the name was never
     * enqueued.
     */
    private WorkInfo.State work(String name) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
        return infos.isEmpty() ? null : infos.get(infos.size() - 1).getState();
    }

    /**
     * Polls until the work has a finished state (SUCCEEDED, FAILED or CANCELLED). A name that was
     * never enqueued keeps the wait going, since work returns null for it.
     */
    private void awaitWork(String name) throws Exception {
        waitFor(() -> {
            try {
                WorkInfo.State state = work(name);
                return state != null && state.isFinished();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** A fence on the server, then pulled, as another device of the user would have made it. */
    private int serverFence(String title, int entryStatus) throws Exception {
        // The fence lies at 50.11/8.68 with radius 100; the caller picks the entry status, and the
        // exit status is 1.
        JSONObject fence = new JSONObject().put("title", title).put("lat", 50.11).put("lng", 8.68).put("radius", 100)
                .put("entry_status_id", entryStatus).put("exit_status_id", 1).put("alarm_skip", false).put("statusplan_skip", false)
                .put("hidden", false).put("address", "Wachstraße 1");
        // The fence is wrapped in "UserClusterRelationGeofence". The pull right after makes the
        // local copy hold it, and the returned id comes from data.id of the POST answer.
        Pair r = new ServiceHandler(app).makeServicePostCall(FENCES, new JSONObject().put("UserClusterRelationGeofence", fence));
        new ServiceHandler(app).pull();
        return new JSONObject((String) r.first).getJSONObject("data").getInt("id");
    }

    /**
     * Full pull (ts=0), reading the geofences of the active UCR's user. It returns null when the
     * id is absent, which is how deletion is checked.
     */
    private JSONObject onServer(int id) throws Exception {
        JSONArray fences = new JSONObject((String) new ServiceHandler(app).makeServiceCall(1, "https://app.alerting.example/api/v2/pull/ucrs?ts=0").first)
                .getJSONObject("data").getJSONObject("ucr").getJSONObject("items").getJSONObject(String.valueOf(bestandsdaten.activeUCR)).getJSONObject("user").getJSONArray("geofences");
        for (int i = 0; i < fences.length(); i++) if (fences.getJSONObject(i).getInt("id") == id) return fences.getJSONObject(i);
        return null;
    }

    private GeoFence fence(String title) {
        // Matches by text and returns the first match, or null.
        for (GeoFence f : bestandsdaten.getCentralUser().geoFences) if (f.text.equals(title)) return f;
        return null;
    }

    /** the fence's marker on the map as the activity drew it */
    private Marker marker(String title) {
        // Compared by reference to the current GeoFence object, so only a marker drawn from the
        // fence as it is now counts; after a pull replaces the objects, the marker has to be drawn
        // again.
        for (Object m : GeofenceActivity.markerMap.keySet()) if (GeofenceActivity.markerMap.get(m) == fence(title)) return (Marker) m;
        return null;
    }

    /**
     * The array index doubles as the list adapter position, so the list must follow the array's
     * order.
     */
    private int position(int id) {
        GeoFence[] fences = bestandsdaten.getCentralUser().geoFences;
        for (int i = 0; i < fences.length; i++) if (fences[i].id == id) return i;
        return -1;
    }

    private AlertDialog dialog(GeofenceActivity activity, String tag) {
        // Idling commits the pending dialog fragment, so findFragmentByTag finds it and its dialog
        // exists.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The map Play services renders, delivered to onMapReady: every delegate call answered, markers keep their position. */
    private static GoogleMap hostMap() {
        // Keyed by proxy identity; holds the last position given to each marker proxy.
        Map<Object, LatLng> positions = new HashMap<>();
        // A one-slot array so the handler can pass itself to the proxies it creates.
        java.lang.reflect.InvocationHandler[] handler = new java.lang.reflect.InvocationHandler[1];
        handler[0] = (proxy, method, args) -> {
            Class<?> type = method.getReturnType();
            // Identity hashCode and equals let proxies serve as HashMap keys, here and in
            // GeofenceActivity.markerMap.
            if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
            if (method.getName().equals("equals")) return proxy == args[0];
            // Any LatLng getter, such as Marker.getPosition, answers with the stored position, or
            // null if none was set.
            if (type == LatLng.class) return positions.get(proxy);
            if (args != null && args.length == 1 && args[0] instanceof LatLng) positions.put(proxy, (LatLng) args[0]);
            // Interface results, such as the marker from addMarker, are new proxies answered by
            // this same handler.
            if (type.isInterface()) {
                Object made = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler[0]);
                // addMarker's options position is stored for the new marker, so getPosition works
                // before any drag.
                if (args != null && args.length == 1 && args[0] instanceof MarkerOptions) positions.put(made, ((MarkerOptions) args[0]).getPosition());
                return made;
            }
            // Primitive return types need a zero or false, because a proxy that returns null for a
            // primitive throws NullPointerException.
            Object none = type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == float.class ? (Object) 0f : null;
            return type == long.class ? (Object) 0L : type == double.class ? (Object) 0d : none;
        };
        // Each factory is handed a proxy of its delegate type, backed by this handler, so camera
        // updates and marker icons made by the activity are proxies too.
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) Proxy.newProxyInstance(GoogleMap.class.getClassLoader(), new Class<?>[] {ICameraUpdateFactoryDelegate.class}, handler[0]));
        BitmapDescriptorFactory.zza((com.google.android.gms.internal.maps.zzk) Proxy.newProxyInstance(GoogleMap.class.getClassLoader(),
                new Class<?>[] {com.google.android.gms.internal.maps.zzk.class}, handler[0]));
        return new GoogleMap((IGoogleMapDelegate) Proxy.newProxyInstance(GoogleMap.class.getClassLoader(), new Class<?>[] {IGoogleMapDelegate.class}, handler[0]));
    }

    /** J1: the checklist's button asks for background location (no rationale due); the switch registers the fences (GeoFenceManager), the reschedule box plans the daily worker; off undoes both. */
    @Test
    public void settingsSwitchAndChecklist() throws Exception {
        // Foreground location only, so the checklist shows its background permission button.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        GeofenceSettingFragment page = settingsPage();
        View view = page.getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.button_permission).getVisibility());
        view.findViewById(R.id.button_permission).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(page.getActivity()).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, request.requestedPermissions[0]);
        allowLocation(); // the user allows it
        // Granting alone does not update the page; the result callback refreshes the checklist.
        page.getActivity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(app.getString(R.string.geofence_checklist_background), ((TextView) view.findViewById(R.id.checklistBackground)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.button_permission).getVisibility());

        ((SwitchCompat) view.findViewById(R.id.geofenceCheck)).setChecked(true);
        assertTrue(bestandsdaten.isGeofenceOn());
        awaitWork(GeoFenceManager.WORK_TAG);
        assertEquals(WorkInfo.State.SUCCEEDED, work(GeoFenceManager.WORK_TAG));
        ((CheckBox) view.findViewById(R.id.geofenceSchedule)).setChecked(true);
        // The schedule box plans "geofence_schedule", which waits as ENQUEUED.
        assertEquals(WorkInfo.State.ENQUEUED, work("geofence_schedule"));

        ((SwitchCompat) view.findViewById(R.id.geofenceCheck)).setChecked(false);
        assertFalse(bestandsdaten.isGeofenceOn());
        assertFalse(((CheckBox) view.findViewById(R.id.geofenceSchedule)).isChecked());
        assertEquals(WorkInfo.State.CANCELLED, work("geofence_schedule"));
    }

    /** J2: onboarding the first time, then the map: create (long press), edit (list), drag (marker), delete. */
    @Test
    public void mapCreatesEditsDragsAndDeletesFences() throws Exception {
        allowLocation();
        GeofenceSettingFragment page = settingsPage();
        // The first visit to the map goes through onboarding.
        page.getView().findViewById(R.id.buttonGeofence).performClick();
        Intent onboarding = shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals(GFOnboardingActivity.class.getName(), onboarding.getComponent().getClassName());
        GFOnboardingActivity intro = Robolectric.buildActivity(GFOnboardingActivity.class, onboarding).setup().get();
        View skip = null;
        // The skip button is found by its label among the touchable views; skipping starts the
        // map.
        for (View v : intro.getWindow().getDecorView().getTouchables())
            if (v instanceof Button && ((Button) v).getText().toString().equals(intro.getString(R.string.gf_onboarding_skip))) skip = v;
        skip.performClick();
        Intent map = shadowOf(intro).getNextStartedActivity();
        ActivityController<GeofenceActivity> controller = Robolectric.buildActivity(GeofenceActivity.class, map).setup();
        GeofenceActivity activity = controller.get();
        // onMapReady gets the proxy map, so markers and camera calls go through hostMap's handler.
        activity.onMapReady(hostMap());

        // Long press at 50.12/8.69, away from any fence, opens the create dialog.
        activity.onMapLongClick(new LatLng(50.12, 8.69)); // far from any fence: a new one
        AlertDialog create = dialog(activity, "GeoFenceDialogFragment");
        ((EditText) create.findViewById(R.id.name)).setText("Wache Nord");
        ((EditText) create.findViewById(R.id.radius)).setText("150");
        ((Spinner) create.findViewById(R.id.status_inside)).setSelection(1);
        ((CheckBox) create.findViewById(R.id.checkBoxStatusplan)).setChecked(true); // respect the status plan
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The save is asynchronous; the fence appears locally once the server answered.
        waitFor(() -> fence("Wache Nord") != null);
        GeoFence fence = fence("Wache Nord");
        assertEquals(4, fence.entryStatusID);
        // The checked box at 934 yields skipStatusplan false: the box and the field are inverses.
        assertFalse(fence.skipStatusplan);
        assertFalse(onServer(fence.id).getBoolean("hidden")); // the "Active" box left as it was: an active fence

        RecyclerView list = activity.findViewById(R.id.bottom_recycler_view);
        // The adapter must list every fence before a position is used.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == bestandsdaten.getCentralUser().geoFences.length);
        // Scrolling makes the RecyclerView bind a holder at that position; without it
        // findViewHolderForAdapterPosition returns null.
        list.scrollToPosition(position(fence.id));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A long press on a list row opens the edit dialog.
        list.findViewHolderForAdapterPosition(position(fence.id)).itemView.performLongClick(); // the list: edit
        AlertDialog edit = dialog(activity, "GeoFenceEditDFragment");
        // The edit dialog shows the saved fence with the box checked again, since skipStatusplan
        // is false.
        assertTrue(((CheckBox) edit.findViewById(R.id.checkBoxStatusplan)).isChecked());
        ((EditText) edit.findViewById(R.id.name)).setText("Wache Nordtor");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> fence("Wache Nordtor") != null);
        assertEquals("Wache Nordtor", onServer(fence.id).getString("title"));

        waitFor(() -> marker("Wache Nordtor") != null);
        Marker marker = marker("Wache Nordtor");
        // A drag runs start, the map moving the marker, then end; the end opens a confirm dialog
        // whose positive button saves the new position.
        activity.onMarkerDragStart(marker);
        marker.setPosition(new LatLng(50.13, 8.70)); // the map moves the marker
        activity.onMarkerDragEnd(marker);
        ((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Exact equality holds because the value the proxy marker reports is stored unchanged.
        waitFor(() -> fence("Wache Nordtor").lat == 50.13);
        assertEquals("Wache Nordtor", onServer(fence.id).getString("title")); // only the position changed

        waitFor(() -> marker("Wache Nordtor") != null && marker("Wache Nordtor").getPosition().latitude == 50.13); // drawn anew
        // The info window opens the same edit dialog; its negative button deletes the fence.
        activity.onInfoWindowClick(marker("Wache Nordtor"), new LatLng(50.13, 8.70)); // the marker's info window: edit, then delete
        dialog(activity, "GeoFenceEditDFragment").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> fence("Wache Nordtor") == null);
        // Deleted on the server, not only locally.
        assertNull(onServer(fence.id));
    }

    /** J2 error path: a fence the server refuses (deleted there meanwhile) is reported, nothing changes. */
    @Test
    public void refusedFenceIsReported() throws Exception {
        allowLocation();
        // A fence the local copy knows, because serverFence pulled after creating it.
        int id = serverFence("Alt", 4);
        GeofenceActivity activity = Robolectric.buildActivity(GeofenceActivity.class).setup().get();
        // Removed on the server with no pull afterwards, so the local copy still holds it.
        new ServiceHandler(app).makeServiceCall(4, FENCES + "/" + id); // gone on the server
        // Opens the edit dialog for that id, as the tag looked up below shows.
        activity.onMethodCallback(892, id);
        AlertDialog edit = dialog(activity, "GeoFenceEditDFragment");
        ((EditText) edit.findViewById(R.id.name)).setText("Neu");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refusal shows in a snackbar with snackbar_geofence_trans_err.
        waitFor(() -> {
            TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
            return text != null && text.getText().toString().equals(app.getString(R.string.snackbar_geofence_trans_err));
        });
        // Neither the old nor the new name changes locally after the refusal.
        assertNotNull(fence("Alt"));
        assertNull(fence("Neu"));
    }

    /** Location permission denied on the map: the permission button stays, the user is told by a notification. */
    @Test
    public void deniedLocationPermission() throws Exception {
        // Without any granted permission, the map asks for fine location on start.
        GeofenceActivity activity = Robolectric.buildActivity(GeofenceActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // After the denial the permission button stays, locationPermission is false, and
        // notification 125 tells the user.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_permission).getVisibility());
        assertFalse(bestandsdaten.locationPermission);
        assertEquals(app.getString(R.string.gps_perm_missing_title),
                shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(125)).getContentTitle());
    }

    /** J3: after boot and when the location service comes back the fences are registered again; location off warns. */
    @Test
    public void fencesRegisteredAfterBootAndLocationBack() throws Exception {
        allowLocation();
        // The state boot needs: a fence, geofencing on, and the scheduler flag in
        // DIVERA_LOCALSETTINGS.
        serverFence("Wache", 4);
        bestandsdaten.setGeofenceOn(true);
        app.getSharedPreferences("DIVERA_LOCALSETTINGS", 0).edit().putBoolean("geofencescheduler", true).apply();
        // The boot receiver enqueues registration under the class's full name and plans
        // "geofence_schedule" again.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        awaitWork(GeoFenceManager.class.getName());
        assertEquals(WorkInfo.State.SUCCEEDED, work(GeoFenceManager.class.getName()));
        assertEquals(WorkInfo.State.ENQUEUED, work("geofence_schedule"));

        // GPS off: the providers-changed receiver posts notification 343.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        new LocationProvidersChangedBroadcastReceiver().onReceive(app, new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertEquals(app.getString(R.string.gps_receiver_title), shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(343)).getContentTitle());
        // GPS back on removes 343 and registers again, this time under the name "GeoFenceManager".
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        new LocationProvidersChangedBroadcastReceiver().onReceive(app, new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(343));
        awaitWork("GeoFenceManager");
        assertEquals(WorkInfo.State.SUCCEEDED, work("GeoFenceManager"));
    }

    /** J4: Play services reports entering a fence; the receiver logs it, the service sets the fence's status on the server. */
    @Test
    public void transitionSetsStatus() throws Exception {
        allowLocation();
        int id = serverFence("Wache", 4);
        bestandsdaten.setGeofenceOn(true);
        // The switch flag stored in the DIVERA preferences, which the receiver's process reads
        // once the instance is reset.
        app.getSharedPreferences("DIVERA", 0).edit().putBoolean("geofenceswitch", true).apply();
        Bestandsdaten.ourInstance = null; // the service's process reads the stored state

        // A parcelled Geofence with request id "DIVERA" + id, marshalled into the byte list that
        // GeofencingEvent.fromIntent reads along with the transition extra.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) new Geofence.Builder().setRequestId("DIVERA" + id).setCircularRegion(50.11, 8.68, 100)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build()).writeToParcel(parcel, 0);
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(parcel.marshall());
        Intent event = new Intent(app, GeofenceBroadcastReceiver.class).putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list);
        // The receiver appends one entry to geofence_log and starts the transition service.
        new GeofenceBroadcastReceiver().onReceive(app, event);
        assertEquals(1, new JSONArray(app.getSharedPreferences("DIVERA_LOCALSETTINGS", 0).getString("geofence_log", "[]")).length());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GeoFenceTransistionsIntentService.class.getName(), started.getComponent().getClassName());

        // The started intent is run through the service's create and startCommand.
        Robolectric.buildService(GeoFenceTransistionsIntentService.class, started).create().startCommand(0, 1);
        int ucr = Bestandsdaten.getMiniInstance(app).activeUCR;
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The notification id is per UCR: 556 + ucr * 1000, for example ucr 3 gives 3556.
        waitFor(() -> manager.getActiveNotifications().length > 0 && shadowOf(manager).getNotification(556 + ucr * 1000) != null);
        assertEquals(app.getString(R.string.geofence_event_msg, "Nicht verfügbar"),
                shadowOf(shadowOf(manager).getNotification(556 + ucr * 1000)).getContentTitle());
        // A pull brings the server's status history, whose last change is read next.
        new ServiceHandler(app).pull();
        Statusobject status = Bestandsdaten.getInstance(app, false).getCentralStatusobject(ucr);
        assertEquals(5, status.statusChanges[status.statusChanges.length - 1].type); // the history's "geofence entered"
        // The status is set back to id 1.
        new ServiceHandler(app).makeServicePostCall("https://app.statusapp.example/api/v2/statusgeber/set-status",
                new JSONObject().put("Status", new JSONObject().put("id", 1))); // the shared stand-in back at the seed's status
    }
}
