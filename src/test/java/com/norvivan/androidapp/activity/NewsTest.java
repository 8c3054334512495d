package com.norvivan.androidapp.activity;

import static com.norvivan.androidapp.activity.SignedIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.messages.NewsFragment;
import com.norvivan.androidapp.adapter.DummyAdapter;
import com.norvivan.androidapp.adapter.NewsAdapter;
import com.norvivan.androidapp.models.Newsitem;
import com.norvivan.androidapp.service.ServiceHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The news page of the notifications tab (job F1) through MainActivity, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    private static final String API = "https://app.alarmserver.example/api/v2/";
    private final Application app = RuntimeEnvironment.getApplication();

    private int news(String title) throws Exception {
        String body = new JSONObject().put("News", new JSONObject().put("title", title).put("text", "Text")).toString();
        return new JSONObject(new ServiceHandler(app).makeServiceCall(2, API + "news", body, true).first.toString())
                .getJSONObject("data").getInt("id");
    }

    @Test
    public void newsListFiltersUnreadAndMarksAllRead() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as("anna.brand@ff-musterstadt.example", "Florian-112");
        news("Übung Samstag");
        int read = news("Dienstplan");
        new ServiceHandler(app).makeServiceCall(2, API + "news/read?id=" + read, "", true);
        new ServiceHandler(app).pull();
        app.getSharedPreferences("DIVERA", 0).edit().putBoolean("filternews", false).apply();

        Intent intent = new Intent(app, MainActivity.class).putExtra("NAVIGATION", R.id.action_notifications);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        activity.mViewPager.setCurrentItem(1); // the news page, after the alarms
        waitFor(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof NewsFragment && f.getView() != null));
        View page = activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof NewsFragment).findFirst().get().getView();
        RecyclerView list = page.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter() instanceof NewsAdapter);
        assertEquals(2, list.getAdapter().getItemCount());

        ((CompoundButton) page.findViewById(R.id.filter)).setChecked(true);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(app.getSharedPreferences("DIVERA", 0).getBoolean("filternews", false));

        page.findViewById(R.id.unreadAll).performClick();
        waitFor(() -> list.getAdapter() instanceof DummyAdapter);
        assertEquals(app.getString(R.string.unread_all_success), ShadowToast.getTextOfLatestToast());
        for (Newsitem item : bestandsdaten.getCentralNewsobject(bestandsdaten.activeUCR).newsitems) assertFalse(item.unread);
        new ServiceHandler(app).pull();
        for (Newsitem item : bestandsdaten.getCentralNewsobject(bestandsdaten.activeUCR).newsitems) assertFalse(item.unread);
    }
}
