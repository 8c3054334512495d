/*
 * Robolectric tests that drive MainActivity's news page. Each test signs in through SignedIn.as,
 * creates or changes news on the server with ServiceHandler.makeServiceCall, opens the page or a
 * detail screen, and then checks both the screen and the records that
 * Backend.start().stored("news") keeps. newsPage keeps the ActivityController it builds in a
 * field, so a test can pause and resume that same activity. open and page only work after newsPage
 * has shown the list. Every wait goes through SignedIn.waitFor with a condition, because pulls,
 * saves and fragment transactions finish after the call that starts them.
 */
package com.norvivan.androidapp.activity;

import static com.norvivan.androidapp.activity.SignedIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.messages.NewsDetailEditFragment;
import com.norvivan.androidapp.activity.messages.NewsDetailFragment;
import com.norvivan.androidapp.activity.messages.NewsFragment;
import com.norvivan.androidapp.adapter.DummyAdapter;
import com.norvivan.androidapp.adapter.NewsAdapter;
import com.norvivan.androidapp.elements.SurveyButton;
import com.norvivan.androidapp.models.Newsitem;
import com.norvivan.androidapp.service.ServiceHandler;
import com.norvivan.backend.Backend;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.timepicker.MaterialTimePicker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The news page of the notifications tab (jobs F1 to F3) through MainActivity, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * Base URL for every news request in this class; paths such as "news", "news/read-all" or
     * "news/" plus an id are appended to it.
     */
    private static final String API = "https://app.alarmserver.example/api/v2/";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates an item with only a title and the fixed text "Text", without a survey, and returns
     * its server id.
     */
    private int news(String title) throws Exception {
        return news(new JSONObject().put("News", new JSONObject().put("title", title).put("text", "Text")));
    }

    /**
     * Sends the body with request code 2 and reads the new item's id from the "data" object of the
     * response, which is the first element of the returned pair. Any failure throws out of the
     * test.
     */
    private int news(JSONObject body) throws Exception {
        return new JSONObject(new ServiceHandler(app).makeServiceCall(2, API + "news", body.toString(), true).first.toString())
                .getJSONObject("data").getInt("id");
    }

    /** Signed in, the detail screen of a new news item with a single-answer survey "Dabei?" (Ja / Nein, custom answers). */
    private NewsDetailFragment openSurvey(String title) throws Exception {
        SignedIn.as("anna.brand@ff-musterstadt.example", "Florian-112");
        // Turns the unread filter off so the new item is listed; open's search needs the id to be
        // in the list.
        app.getSharedPreferences("DIVERA", 0).edit().putBoolean("filternews", false).apply();
        // custom_answers true makes the detail screen offer the free-text answer that
        // surveyAnswerCustomAnswerAndNextItem fills in.
        int id = news(new JSONObject().put("News", new JSONObject().put("title", title).put("text", "Text")).put("NewsSurvey",
                new JSONObject().put("title", "Dabei?").put("answers", new JSONArray().put("Ja").put("Nein")).put("custom_answers", true)));
        return open(newsPage(), id);
    }

    /**
     * Returns the server's current record for an id. get() throws if no record has that id, so
     * callers use it only for items they created.
     */
    private static JSONObject stored(int id) {
        return Backend.start().stored("news").stream().filter(n -> n.optInt("id") == id).findFirst().get();
    }

    /**
     * Set by every newsPage call, so it always holds the most recently built activity.
     */
    private ActivityController<MainActivity> controller;

    /** MainActivity on the news page of the notifications tab, its list shown. */
    private MainActivity newsPage() throws Exception {
        // The page is built from local data, so pulling first brings in the items the test has
        // just created.
        new ServiceHandler(app).pull();
        Intent intent = new Intent(app, MainActivity.class).putExtra("NAVIGATION", R.id.action_notifications);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        activity.mViewPager.setCurrentItem(1); // the news page, after the alarms
        // The list only has an adapter once NewsFragment's view is created and its data is bound.
        waitFor(() -> page(activity) != null && ((RecyclerView) page(activity).findViewById(R.id.recycler_view)).getAdapter() != null);
        return activity;
    }

    /**
     * Returns null until a NewsFragment has a view, which lets waitFor conditions test for the
     * page without throwing.
     */
    private static View page(MainActivity activity) {
        return activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof NewsFragment).map(f -> f.getView())
                .filter(v -> v != null).findFirst().orElse(null);
    }

    /** Taps the list row of the news item id and waits for its detail screen. */
    private static NewsDetailFragment open(MainActivity activity, int id) throws Exception {
        RecyclerView list = page(activity).findViewById(R.id.recycler_view);
        // A RecyclerView creates no view holders without a measure and layout pass; the fixed size
        // of 1000 by 5000 gives it room for many rows.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        Newsitem[] items = ((NewsAdapter) list.getAdapter()).newsitems;
        // A linear search with no bound check, so the id must be in the adapter's array or the
        // loop runs past its end.
        int position = 0;
        while (items[position].id != id) position++;
        // Scrolling and then laying out again binds the row at that position, so the next call
        // finds a holder instead of null.
        list.scrollToPosition(position);
        list.layout(0, 0, 1000, 5000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("DETAIL_TAG") instanceof NewsDetailFragment);
        NewsDetailFragment detail = (NewsDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("DETAIL_TAG");
        // Waits until the detail screen shows this very item and has marked it read. This way
        // callers see the state that exists after the item has been opened.
        waitFor(() -> detail.getView() != null && detail.mNewsitem != null && detail.mNewsitem.id == id && !detail.mNewsitem.unread);
        return detail;
    }

    @Test
    public void newsListFiltersUnreadAndMarksAllRead() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as("anna.brand@ff-musterstadt.example", "Florian-112");
        // Marks every existing item read, so only the items created below can be unread.
        new ServiceHandler(app).makeServiceCall(2, API + "news/read-all", "", true); // earlier tests' news are read
        news("Übung Samstag");
        int read = news("Dienstplan");
        // Of the three items this test creates, only "Dienstplan" is read here. So with the filter
        // on, the list should hold 2 rows: "Übung Samstag" and the later "Atemschutz-Übung".
        new ServiceHandler(app).makeServiceCall(2, API + "news/read?id=" + read, "", true);
        app.getSharedPreferences("DIVERA", 0).edit().putBoolean("filternews", false).apply();
        View page = page(newsPage());
        RecyclerView list = page.findViewById(R.id.recycler_view);
        assertTrue(list.getAdapter() instanceof NewsAdapter);
        int all = list.getAdapter().getItemCount();
        // With the filter off, the list shows every item of the active unit's central news object.
        assertEquals(bestandsdaten.getCentralNewsobject(bestandsdaten.activeUCR).newsitems.length, all);
        news("Atemschutz-Übung");
        // Pausing and resuming makes MainActivity pull again, and the list grows by the one item
        // created after the page was built.
        controller.pause().resume(); // back in front, MainActivity pulls: the page shows what came
        waitFor(() -> list.getAdapter().getItemCount() == all + 1);

        ((CompoundButton) page.findViewById(R.id.filter)).setChecked(true);
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(app.getSharedPreferences("DIVERA", 0).getBoolean("filternews", false));

        assertEquals(View.VISIBLE, page.findViewById(R.id.unreadAll).getVisibility());
        page.findViewById(R.id.unreadAll).performClick();
        // With the filter on and no unread item left, the list swaps to a DummyAdapter.
        waitFor(() -> list.getAdapter() instanceof DummyAdapter);
        assertEquals(app.getString(R.string.unread_all_success), ShadowToast.getTextOfLatestToast());
        for (Newsitem item : bestandsdaten.getCentralNewsobject(bestandsdaten.activeUCR).newsitems) assertFalse(item.unread);
        // Pulling again shows that the server also keeps every item read, not only the local copy.
        new ServiceHandler(app).pull();
        for (Newsitem item : bestandsdaten.getCentralNewsobject(bestandsdaten.activeUCR).newsitems) assertFalse(item.unread);
    }

    @Test
    public void surveyAnswerCustomAnswerAndNextItem() throws Exception {
        NewsDetailFragment detail = openSurvey("Grillfest");
        int id = detail.mNewsitem.id, ucr = detail.mUcr;
        assertEquals("Grillfest", detail.title.getText().toString());

        // The static toggleButtons array holds the buttons of the open survey; [0][0] is the first
        // answer, "Ja".
        SurveyButton ja = NewsDetailFragment.toggleButtons[0][0];
        ja.performClick();
        // The answer counts once the server's answeredlist holds exactly this user's unit relation
        // id.
        waitFor(() -> stored(id).toString().contains("\"answeredlist\":[" + ucr + "]"));
        assertTrue(ja.isChecked());

        ((TextView) detail.getView().findViewById(R.id.customAnswerIT)).setText("komme später");
        detail.getView().findViewById(R.id.customAnswerB).performClick();
        waitFor(() -> stored(id).toString().contains("komme später"));

        // The static nextMsgID is set by the detail screen; a positive value means there is an
        // item to move to.
        int next = NewsDetailFragment.nextMsgID;
        assertTrue(next > 0);
        // The right arrow swaps the shown item in place, so the same fragment now holds the next
        // id and its title.
        detail.rightIB.performClick();
        assertEquals(next, detail.mNewsitem.id);
        assertEquals(detail.mNewsitem.title, detail.title.getText().toString());
    }

    @Test
    public void answerAfterTheSurveyClosedIsRefused() throws Exception {
        NewsDetailFragment detail = openSurvey("Dienstplan Mai");
        int id = detail.mNewsitem.id, ucr = detail.mUcr;
        SurveyButton ja = NewsDetailFragment.toggleButtons[0][0];
        // meanwhile the author closes the survey on the server
        JSONObject closed = new JSONObject().put("News", new JSONObject().put("title", "Dienstplan Mai")).put("NewsSurvey", new JSONObject()
                .put("title", "Dabei?").put("answers", new JSONArray().put("Ja")).put("response_until", true).put("ts_response", 1));
        // Request code 3 rewrites the item on the server with a survey that has a response
        // deadline set, which closes it. The screen still shows the survey as open.
        new ServiceHandler(app).makeServiceCall(3, API + "news/" + id, closed.toString(), true);
        ja.performClick();
        waitFor(() -> app.getString(R.string.snackbar_server_failed).equals(ShadowToast.getTextOfLatestToast()));
        // The refused answer must leave the server's answeredlist without this unit relation.
        assertFalse(stored(id).toString().contains("\"answeredlist\":[" + ucr + "]"));
    }

    @Test
    public void newsNotificationOpensTheItemBeforeItIsPulled() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as("anna.brand@ff-musterstadt.example", "Florian-112");
        // No pull follows, so the item exists only on the server when the activity starts.
        int id = news("Atemschutzübung"); // arrives as a push, not yet pulled: the detail screen asks the server for it
        // ITEMTYPE 2 makes MainActivity open a news detail for ITEMID under the unit UCRID, the
        // way a tapped notification would.
        Intent push = new Intent(app, MainActivity.class).putExtra("ITEMID", id).putExtra("ITEMTYPE", 2).putExtra("UCRID", bestandsdaten.activeUCR);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, push).setup().get();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("DETAIL_TAG") instanceof NewsDetailFragment
                && ((NewsDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("DETAIL_TAG")).mNewsitem != null);
        NewsDetailFragment detail = (NewsDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("DETAIL_TAG");
        assertEquals(id, detail.mNewsitem.id);
        assertEquals("Atemschutzübung", detail.title.getText().toString());
    }

    @Test
    public void createAndEditNewsWithSurveyReceiversAndDates() throws Exception {
        SignedIn.as("dora.druck@ff-musterstadt.example", "Druck-4711"); // a group leader: edits news for her group
        MainActivity activity = newsPage();
        // The editor and the date and time pickers are added to NewsFragment's parent fragment
        // manager, so the test looks them up there.
        FragmentManager fm = activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof NewsFragment).findFirst().get().getParentFragmentManager();
        // The record count before saving lets the test see exactly one new item, and later that
        // editing adds none.
        int before = Backend.start().stored("news").size();
        page(activity).findViewById(R.id.messageFab).performClick();
        NewsDetailEditFragment create = editor(fm);
        View form = create.getView();
        ((EditText) form.findViewById(R.id.type)).setText("Jahreshauptversammlung");
        ((RadioButton) form.findViewById(R.id.rbGroup)).setChecked(true);
        create.groupBoxes[0].setChecked(true);
        ((CheckBox) form.findViewById(R.id.survey)).setChecked(true);
        ((EditText) form.findViewById(R.id.surveyTitle)).setText("Teilnahme?");
        // Each tap adds one empty answer row, so two taps make rows 0 and 1.
        form.findViewById(R.id.plusanswer).performClick();
        form.findViewById(R.id.plusanswer).performClick();
        RecyclerView answers = form.findViewById(R.id.answerPlace);
        // A layout pass makes the answer list create holders for both rows.
        answers.measure(0, 0);
        answers.layout(0, 0, 1000, 1000);
        ((EditText) answers.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text)).setText("Ja");
        ((EditText) answers.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.text)).setText("Nein");
        ((CheckBox) form.findViewById(R.id.archiveCB)).setChecked(true);
        form.findViewById(R.id.longclick_archive).performClick(); // the day, then the time
        // Idling the main looper lets the date picker fragment show before its confirm button is
        // pressed, which keeps the default day.
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) fm.findFragmentByTag("DATE_PICKER")).getDialog().findViewById(com.google.android.material.R.id.confirm_button).performClick();
        form.findViewById(R.id.longclick_archiveclock).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MaterialTimePicker clock = (MaterialTimePicker) fm.findFragmentByTag("TIME_PICKER");
        clock.setHour(18);
        clock.setMinute(30);
        clock.getDialog().findViewById(com.google.android.material.R.id.material_timepicker_ok_button).performClick();
        // The time row shows the picked time as hh:mm after OK.
        assertEquals("18:30", ((TextView) form.findViewById(R.id.longclick_archiveclock)).getText().toString());
        SignedIn.attach(activity, create.attachmentAdd, false, "lageplan");
        // Saving sends the item first; the attachment added above is uploaded afterwards.
        form.findViewById(R.id.topfinished).performClick();

        waitFor(() -> Backend.start().stored("news").size() == before + 1);
        // The newest record is the one with the highest id.
        JSONObject made = Backend.start().stored("news").stream().max((a, b) -> a.optInt("id") - b.optInt("id")).get();
        waitFor(() -> made.optJSONArray("attachments") != null && made.optJSONArray("attachments").length() == 1); // the file is sent after the item
        assertEquals("Jahreshauptversammlung", made.getString("title"));
        // 3 is the type expected for the group receiver choice made in the form.
        assertEquals(3, made.getInt("notification_type"));
        assertEquals("lageplan", made.getJSONArray("attachments").getJSONObject(0).getString("description"));
        assertEquals(create.groupBoxes[0].id, made.getJSONArray("group").getInt(0));
        // ts_archive is stored in seconds, so the form's calendar in milliseconds is divided by
        // 1000.
        assertEquals(create.archiveCalendar.getTimeInMillis() / 1000, made.getLong("ts_archive"));
        // surveys comes back as a JSON string, so the answers are checked as text.
        assertTrue(made.getString("surveys").contains("\"title\":\"Ja\"") && made.getString("surveys").contains("\"title\":\"Nein\""));

        NewsDetailFragment detail = open(newsPage(), made.getInt("id"));
        // The details button opens a bottom sheet, and its edit entry opens the editor under the
        // detail screen's parent fragment manager.
        detail.detailsIB.performClick();
        ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.sheet_item_edit).performClick();
        NewsDetailEditFragment edit = editor(detail.getParentFragmentManager());
        assertEquals("Jahreshauptversammlung", ((EditText) edit.getView().findViewById(R.id.type)).getText().toString());
        ((EditText) edit.getView().findViewById(R.id.type)).setText("JHV 2027");
        edit.getView().findViewById(R.id.bottomfinished).performClick();
        waitFor(() -> stored(made.optInt("id")).optString("title").equals("JHV 2027"));
        // An unchanged count shows that saving the editor updated the item instead of creating a
        // new one.
        assertEquals(before + 1, Backend.start().stored("news").size());
        // The edit keeps the receiver choice, so notification_type stays 3.
        assertEquals(3, stored(made.optInt("id")).getInt("notification_type"));
    }

    /**
     * Waits until the editor under EDIT_TAG exists and has a view, because callers read its form
     * at once.
     */
    private static NewsDetailEditFragment editor(FragmentManager fm) throws Exception {
        waitFor(() -> fm.findFragmentByTag("EDIT_TAG") instanceof NewsDetailEditFragment && fm.findFragmentByTag("EDIT_TAG").getView() != null);
        return (NewsDetailEditFragment) fm.findFragmentByTag("EDIT_TAG");
    }
}
