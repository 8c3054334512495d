package com.norvivan.androidapp.activity.messages;

import static com.norvivan.androidapp.activity.SignedIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.util.Pair;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.activity.SignedIn;
import com.norvivan.androidapp.adapter.AlarmAdapter;
import com.norvivan.androidapp.adapter.DummyAdapter;
import com.norvivan.androidapp.service.ServiceHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Alarms (jobs D1-D6) from the notifications tab of MainActivity, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private int createAlarm(String title) throws Exception {
        Pair<String, Integer> r = new ServiceHandler(app).makeServiceCall(2, "https://app.alarm-platform.example/api/v2/alarms",
                new JSONObject().put("Alarm", new JSONObject().put("title", title)).toString(), true);
        return new JSONObject(r.first).getJSONObject("data").getInt("id");
    }

    private static AlarmFragment alarmFragment(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (f instanceof AlarmFragment) return (AlarmFragment) f;
        return null;
    }

    /** D1: the list of the unit's alarms, the unread filter, pull-to-refresh and "mark all read". */
    @Test
    public void listFilterRefreshAndMarkAllRead() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as("anna.brand@ff-musterstadt.example", "Florian-112");
        createAlarm("Brand Scheune");
        createAlarm("THL Verkehrsunfall");
        new ServiceHandler(app).pull();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        activity.bottomNavigationView.setSelectedItemId(R.id.action_notifications);
        waitFor(() -> alarmFragment(activity) != null && alarmFragment(activity).getView() != null);
        AlarmFragment fragment = alarmFragment(activity);
        RecyclerView list = fragment.recyclerView;
        int shown = list.getAdapter().getItemCount(); // alarms earlier tests of this JVM left on the stand-in count too
        assertTrue(list.getAdapter() instanceof AlarmAdapter);
        assertEquals(bestandsdaten.getCentralAlarmobject(bestandsdaten.activeUCR).alarmitems.length, shown);
        assertTrue(shown >= 2);

        createAlarm("Brand Wohnhaus");
        new Thread(new RefreshRunnable(fragment, 0)).start(); // the swipe-refresh listener
        waitFor(() -> list.getAdapter().getItemCount() == shown + 1);

        ((SwitchCompat) fragment.getView().findViewById(R.id.filter)).setChecked(true);
        assertEquals(bestandsdaten.getCentralAlarmobject(bestandsdaten.activeUCR).filter().length, list.getAdapter().getItemCount());
        assertTrue(list.getAdapter().getItemCount() >= 3);
        fragment.unreadAll.performClick();
        waitFor(() -> bestandsdaten.getCentralAlarmobject(bestandsdaten.activeUCR).unread == 0);
        assertTrue(list.getAdapter() instanceof DummyAdapter);
        new ServiceHandler(app).pull(); // the server keeps them read
        assertEquals(0, bestandsdaten.getCentralAlarmobject(bestandsdaten.activeUCR).filter().length);
    }
}
