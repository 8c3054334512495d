package com.norvivan.androidapp.activity.messages;

import static com.norvivan.androidapp.activity.SignedIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Pair;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.activity.SignedIn;
import com.norvivan.androidapp.adapter.MessageChannelAdapter;
import com.norvivan.androidapp.models.Messengerchannel;
import com.norvivan.androidapp.models.Messengerchannelobject;
import com.norvivan.androidapp.service.ServiceHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The messenger (jobs G1, G2) from the notifications tab of MainActivity, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessengerTest {
    private static final String API = "https://app.messaging.example/api/v2/";
    private final Application app = RuntimeEnvironment.getApplication();

    private static <T extends Fragment> T fragment(MainActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** A channel made by someone else on the server; the app learns of it on its next pull. */
    private int channelOnServer(Bestandsdaten bestandsdaten, String title) throws Exception {
        Pair<String, Integer> res = new ServiceHandler(app).makeServiceCall(2, API + "message-channels?ucr=" + bestandsdaten.activeUCR,
                new JSONObject().put("MessageChannel", new JSONObject().put("title", title)).toString(), true);
        return new JSONObject(res.first).getJSONObject("data").getInt("id");
    }

    private MainActivity notificationsTab() {
        Intent intent = new Intent(app, MainActivity.class).putExtra("NAVIGATION", R.id.action_notifications);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        activity.mViewPager.setCurrentItem(java.util.Arrays.asList(activity.mMessageSectionsPagerAdapter.fragmentArray).indexOf(MainActivity.MessageType.MC));
        shadowOf(activity.getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView channelList(MainActivity activity) {
        return fragment(activity, MessagechannelFragment.class).recyclerView;
    }

    private static List<String> titles(RecyclerView list) {
        list.measure(1080, 20000);
        list.layout(0, 0, 1080, 20000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.type)).getText().toString());
        return titles;
    }

    /** Taps the channel in the list: the chat opens over the tab. */
    private static MessageDetailFragment openChat(MainActivity activity, String title) {
        RecyclerView list = channelList(activity);
        list.findViewHolderForAdapterPosition(titles(list).indexOf(title)).itemView.performClick();
        shadowOf(activity.getMainLooper()).idle();
        return (MessageDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("MESSENGER_TAG");
    }

    private static boolean hasChannel(Bestandsdaten bestandsdaten, String title) {
        Messengerchannelobject mco = bestandsdaten.getCentralMCobject(bestandsdaten.activeUCR);
        if (mco != null) for (Messengerchannel mc : mco.messengerchannels) if (title.equals(mc.title)) return true;
        return false;
    }

    @Test
    public void channelListShowsANewChannelAfterRefresh() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as("anna.brand@ff-musterstadt.example", "Florian-112");
        channelOnServer(bestandsdaten, "Atemschutz");
        MainActivity activity = notificationsTab();
        MessagechannelFragment channels = fragment(activity, MessagechannelFragment.class);
        RecyclerView list = channelList(activity);
        assertTrue(list.getAdapter() instanceof MessageChannelAdapter);
        assertTrue(titles(list).contains("Atemschutz"));
        int before = list.getAdapter().getItemCount();

        channelOnServer(bestandsdaten, "Maschinisten");
        new Thread(new RefreshTask(channels, 0)).start();
        waitFor(() -> list.getAdapter().getItemCount() == before + 1);
        assertTrue(titles(list).contains("Maschinisten"));
    }

    @Test
    public void chatSendsAMessageAndArchivesTheChannel() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as("anna.brand@ff-musterstadt.example", "Florian-112");
        int id = channelOnServer(bestandsdaten, "Zugführer");
        new ServiceHandler(app).pull();
        MainActivity activity = notificationsTab();
        MessageDetailFragment chat = openChat(activity, "Zugführer");
        waitFor(() -> chat.writable);

        chat.messageET.setText("Treffpunkt Wache");
        chat.doneIB.performClick();
        waitFor(() -> !bestandsdaten.getMessages(id, 0).first.isEmpty());
        assertEquals("Treffpunkt Wache", bestandsdaten.getMessages(id, 0).first.get(0).text);
        Pair<String, Integer> onServer = new ServiceHandler(app).makeServiceCall(1, API + "message-channels/messages/" + id + "?ucr=" + bestandsdaten.activeUCR);
        assertTrue(onServer.first.contains("Treffpunkt Wache"));

        chat.archive.performClick();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> String.valueOf(new ServiceHandler(app).makeServiceCall(1, API + "message-channels/" + id + "?ucr=" + bestandsdaten.activeUCR).first)
                .contains("\"archived\":true"));
    }

    @Test
    public void chatEditButtonRenamesTheChannel() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as("anna.brand@ff-musterstadt.example", "Florian-112");
        channelOnServer(bestandsdaten, "Jugend");
        new ServiceHandler(app).pull();
        MainActivity activity = notificationsTab();
        MessageDetailFragment chat = openChat(activity, "Jugend");
        waitFor(() -> chat.editable);

        chat.edit.performClick();
        shadowOf(activity.getMainLooper()).idle();
        MCEditFragment editor = (MCEditFragment) activity.getSupportFragmentManager().findFragmentByTag("EDIT_TAG");
        editor.type.setText("Jugendfeuerwehr");
        editor.getView().findViewById(R.id.topfinished).performClick();
        waitFor(() -> hasChannel(bestandsdaten, "Jugendfeuerwehr"));
    }
}
