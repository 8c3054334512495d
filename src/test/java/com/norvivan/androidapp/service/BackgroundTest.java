/*
 * Drives four background parts of the app the way Android would start them: the quick-settings
 * tile, the websocket bound by the main screen, the vehicle position service and the manifest
 * broadcast receivers. Each test reaches the component through Robolectric (setupService,
 * buildService, buildActivity or sendBroadcast) and checks the result in shared preferences,
 * shadowed notifications, the log, or the server's data read back over the app's own
 * ServiceHandler. The tests that talk to the server sign in first through SignedIn.as and then
 * poll with SignedIn.waitFor, because those calls finish on other threads.
 */
package com.norvivan.androidapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.service.quicksettings.Tile;
import android.util.Pair;

import com.google.android.gms.location.LocationResult;
import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.activity.SignedIn;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** The quick tile, the websocket, vehicle positions and the system receivers (jobs M4-M7), as the platform starts them. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void loudTileTogglesAlwaysLoud() {
        LoudTileService tile = Robolectric.setupService(LoudTileService.class);
        // The tile shows active before any click, so the stored setting counts as on when it has
        // not been written yet.
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        assertFalse(app.getSharedPreferences("DIVERA_LOCALSETTINGS", Context.MODE_PRIVATE).getBoolean("alarmbehaviourtile", true));
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertEquals(app.getString(R.string.loud_tile_off), tile.getQsTile().getLabel());
        tile.onClick();
        assertTrue(app.getSharedPreferences("DIVERA_LOCALSETTINGS", Context.MODE_PRIVATE).getBoolean("alarmbehaviourtile", false));
    }

    @Test
    public void websocketOfTheMainScreenPullsWhatChangedOnTheServer() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as("anna.brand@ff-musterstadt.example", "Florian-112");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric records the binding but does not create the bound service itself, so the
        // test builds SocketService and binds it by hand.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size()); // MainActivity.onStart binds SocketService
        ServiceController<SocketService> socket = Robolectric.buildService(SocketService.class).create(); // BIND_AUTO_CREATE
        socket.bind();
        // Polls the log until the socket reports that its subscription went through; a change
        // pushed before that point could be missed.
        SignedIn.waitFor(() -> ShadowLog.getLogsForTag("SocketService").stream().anyMatch(l -> l.msg.equals("subscribed!")));

        // another member writes news: the server tells the socket to pull
        Pair<String, Integer> created = new ServiceHandler(app).makeServiceCall(2, "https://app.alarmserver.example/api/v2/news",
                new JSONObject().put("News", new JSONObject().put("title", "Neue Mitteilung").put("text", "live")).toString(), true);
        // created.first holds the response body; the new item's id is under data.id.
        int id = new JSONObject(created.first).getJSONObject("data").getInt("id");
        // Both conditions are needed: the log shows that the server's pull request arrived, and
        // the lookup shows that the pulled news item was stored under the active relation.
        SignedIn.waitFor(() -> ShadowLog.getLogsForTag("SocketService").stream().anyMatch(l -> l.msg.equals("cluster_pull"))
                && bestandsdaten.getItemObject(Bestandsdaten.Itemtype.NEWS, id, bestandsdaten.activeUCR) != null);
        // Unbinding and destroying stops the socket so that it does not keep running into later
        // tests.
        socket.unbind().destroy();
    }

    @Test
    public void vehiclePositionsAreSentUntilStopped() throws Exception {
        SignedIn.as("anna.brand@ff-musterstadt.example", "Florian-112");
        Intent start = new Intent(app, VehiclePositionService.class).setAction("start").putExtra("vehicleID", 401);
        VehiclePositionService service = Robolectric.buildService(VehiclePositionService.class, start).create().startCommand(0, 1).get();
        assertEquals(401, app.getSharedPreferences("DIVERA", Context.MODE_PRIVATE).getInt("vehicle_position_id", 0));
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.vehicle_position_push_title), ongoing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        Location here = new Location("fused");
        here.setLatitude(51.2345);
        here.setLongitude(7.6543);
        // No location provider runs under Robolectric, so the test feeds one fix straight into the
        // service's callback.
        service.mLocationCallback.onLocationResult(LocationResult.create(Collections.singletonList(here))); // the fused provider's update
        SignedIn.waitFor(() -> {
            Pair<String, Integer> vehicles = new ServiceHandler(app).makeServiceCall(1, "https://app.alarmserver.example/api/v2/pull/vehicle-status", null, true);
            try {
                JSONArray list = new JSONObject(vehicles.first).getJSONArray("data");
                // Returns true only once vehicle 401 reports the sent latitude. A list without 401
                // falls through to false, so polling goes on.
                for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getInt("id") == 401) return list.getJSONObject(i).optDouble("lat") == 51.2345;
            } catch (Exception e) {
                // A body that cannot be parsed fails the test at once instead of being taken as
                // "not yet".
                throw new IllegalStateException(e);
            }
            return false;
        });

        service.onStartCommand(new Intent(app, VehiclePositionService.class).setAction("stop"), 0, 2);
        // The default -1 is not what the stop should leave, so the assertion proves that 0 was
        // written, not that the key is missing.
        assertEquals(0, app.getSharedPreferences("DIVERA", Context.MODE_PRIVATE).getInt("vehicle_position_id", -1));
    }

    @Test
    public void packageReplacedAndDownloadCompleteReachTheirReceivers() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // commit() writes synchronously, so the receiver reads the new value when the broadcast is
        // delivered.
        app.getSharedPreferences("DIVERA_LOCALSETTINGS", Context.MODE_PRIVATE).edit().putInt("Onboarding", 1100).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // Receivers run on the main looper; idling it delivers the broadcast before the assertions
        // run.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // With Onboarding at 1100 no update notification is posted; lowering it to 1000 below
        // makes the receiver post one under tag UpdateReceiver, id 461327.
        assertNull(shadowOf(notifications).getNotification("UpdateReceiver", 461327)); // onboarding is current

        app.getSharedPreferences("DIVERA_LOCALSETTINGS", Context.MODE_PRIVATE).edit().putInt("Onboarding", 1000).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Notification update = shadowOf(notifications).getNotification("UpdateReceiver", 461327);
        assertNotNull(update);
        assertEquals(app.getString(R.string.push_update_title), update.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("DownloadReceiver").stream().anyMatch(l -> l.msg.equals("DOWNLOAD COMPLETE")));
    }
}
