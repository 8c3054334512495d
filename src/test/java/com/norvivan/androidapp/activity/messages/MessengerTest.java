/*
 * Drives the messenger in MainActivity's notifications tab under Robolectric against the test
 * server. It covers the channel list, the chat, the channel editor, the settings dialog and
 * attachments, plus a reply typed into a chat notification. Helpers create channels and messages
 * on the server through ServiceHandler, always with the active relation as the ucr query
 * parameter. A pull together with notificationsTab then brings them into the app, and openChat,
 * row and titles reach views by laying RecyclerViews out on a fixed 1080 by 20000 area. Ids
 * returned by the server are used to check both the local Bestandsdaten and the server's JSON.
 * Lookups go by title, and each test uses titles no other test uses.
 */
package com.norvivan.androidapp.activity.messages;

import static com.norvivan.androidapp.activity.SignedIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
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
import com.norvivan.androidapp.models.NewFile;
import com.norvivan.androidapp.service.ServiceHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

/** The messenger (jobs G1 to G5) from the notifications tab of MainActivity, and a reply from a chat push (G6), against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessengerTest {
    /**
     * Base of every messenger endpoint. The path and the ucr query are appended on each call.
     */
    private static final String API = "https://app.messaging.example/api/v2/";
    private final Application app = RuntimeEnvironment.getApplication();

    private static <T extends Fragment> T fragment(MainActivity activity, Class<T> type) {
        // Returns the first attached fragment of the given class, or null if there is none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** A channel made by someone else on the server; the app learns of it on its next pull. */
    private int channelOnServer(Bestandsdaten bestandsdaten, String title) throws Exception {
        return channelOnServer(bestandsdaten, new JSONObject().put("title", title));
    }

    private int channelOnServer(Bestandsdaten bestandsdaten, JSONObject channel) throws Exception {
        // Wraps the channel under MessageChannel, creates it for the active relation and reads the
        // new id from data.id.
        Pair<String, Integer> res = new ServiceHandler(app).makeServiceCall(2, API + "message-channels?ucr=" + bestandsdaten.activeUCR,
                new JSONObject().put("MessageChannel", channel).toString(), true);
        return new JSONObject(res.first).getJSONObject("data").getInt("id");
    }

    /** The chat of a channel the app has pulled, opened from the messenger tab. */
    private MessageDetailFragment pulledChat(String title) throws Exception {
        // Pulls so the server-side channel reaches local data, then opens a fresh MainActivity on
        // the messenger page and taps the channel.
        new ServiceHandler(app).pull();
        return openChat(notificationsTab(), title);
    }

    /** A message posted to the channel on the server as the signed-in relation; its id. */
    private int messageOnServer(Bestandsdaten bestandsdaten, int channel, String text) throws Exception {
        // Posts the text to the channel under the Message key and returns the new message id from
        // data.id.
        Pair<String, Integer> res = new ServiceHandler(app).makeServiceCall(2, API + "messages?ucr=" + bestandsdaten.activeUCR,
                new JSONObject().put("Message", new JSONObject().put("message_channel_id", channel).put("text", text)).toString(), true);
        return new JSONObject(res.first).getJSONObject("data").getInt("id");
    }

    private JSONObject onServer(Bestandsdaten bestandsdaten, String path) throws Exception {
        // String.valueOf turns a null body into the text "null", which then fails to parse as a
        // JSON object.
        return new JSONObject(String.valueOf(new ServiceHandler(app).makeServiceCall(1, API + path + "?ucr=" + bestandsdaten.activeUCR).first));
    }

    /** The chat's row of the message with that text (laid out), tapped or long-pressed by the test. */
    private static android.view.View row(MessageDetailFragment chat, String text) throws InterruptedException {
        // A one-element array lets the waitFor lambda hand the found row back out, because a
        // lambda can only assign through effectively final references.
        android.view.View[] row = new android.view.View[1];
        waitFor(() -> (row[0] = laidOutRow(chat, text)) != null);
        return row[0];
    }

    private static android.view.View laidOutRow(MessageDetailFragment chat, String text) {
        if (chat.messageAdapter == null) return null;
        // Measuring and laying the list out on a tall fixed area binds holders for the messages.
        // findViewHolderForAdapterPosition returns only holders that have been laid out.
        chat.recyclerView.measure(1080, 20000);
        chat.recyclerView.layout(0, 0, 1080, 20000);
        for (int i = 0; i < chat.messageAdapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = chat.recyclerView.findViewHolderForAdapterPosition(i);
            // Rows are matched on the text of the message bound to each holder, and the first
            // match in adapter order wins.
            if (holder != null && text.equals(((com.norvivan.androidapp.adapter.MessageAdapter.MessageHolder) holder).message.text)) return holder.itemView;
        }
        return null;
    }

    /**
     * Clicks the positive button of the latest AlertDialog, so it must run straight after the
     * click that opens the confirmation.
     */
    private static void confirm() {
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private MainActivity notificationsTab() {
        // The NAVIGATION extra makes MainActivity start on the notifications tab.
        Intent intent = new Intent(app, MainActivity.class).putExtra("NAVIGATION", R.id.action_notifications);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Selects the pager page whose entry in fragmentArray is MessageType.MC, then idles the
        // main looper so that page's fragment gets created.
        activity.mViewPager.setCurrentItem(java.util.Arrays.asList(activity.mMessageSectionsPagerAdapter.fragmentArray).indexOf(MainActivity.MessageType.MC));
        shadowOf(activity.getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView channelList(MainActivity activity) {
        // Throws NullPointerException if no MessagechannelFragment is attached yet.
        return fragment(activity, MessagechannelFragment.class).recyclerView;
    }

    private static List<String> titles(RecyclerView list) {
        // Lays the list out so every row has a holder, then reads each row's type TextView in
        // adapter order.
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
        // The row is found by the index of its title. A title that is not shown gives index -1,
        // for which there is no holder.
        list.findViewHolderForAdapterPosition(titles(list).indexOf(title)).itemView.performClick();
        shadowOf(activity.getMainLooper()).idle();
        // After idling, the chat is looked up under MESSENGER_TAG.
        return (MessageDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("MESSENGER_TAG");
    }

    private static int channelId(Bestandsdaten bestandsdaten, String title) {
        // Returns 0 when no channel of the active relation has that title.
        for (Messengerchannel mc : bestandsdaten.getCentralMCobject(bestandsdaten.activeUCR).messengerchannels) if (title.equals(mc.title)) return mc.id;
        return 0;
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
        // The count before the second channel serves as the baseline, so channels left by earlier
        // tests do not affect the check.
        int before = list.getAdapter().getItemCount();

        channelOnServer(bestandsdaten, "Maschinisten");
        // RefreshTask runs on its own thread, as the refresh gesture would run it. The list must
        // grow by exactly one.
        new Thread(new RefreshTask(channels, 0)).start();
        waitFor(() -> list.getAdapter().getItemCount() == before + 1);
        assertTrue(titles(list).contains("Maschinisten"));
    }

    @Test
    public void chatSendsAMessage() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as("anna.brand@ff-musterstadt.example", "Florian-112");
        int id = channelOnServer(bestandsdaten, "Zugführer");
        MessageDetailFragment chat = pulledChat("Zugführer");
        // The test waits for writable before it types.
        waitFor(() -> chat.writable);

        chat.messageET.setText("Treffpunkt Wache");
        chat.doneIB.performClick();
        // getMessages(id, 0) yields the channel's top-level messages, and the first entry must be
        // the one just sent.
        waitFor(() -> !bestandsdaten.getMessages(id, 0).first.isEmpty());
        assertEquals("Treffpunkt Wache", bestandsdaten.getMessages(id, 0).first.get(0).text);
        // The server's copy is checked as raw text from the channel's messages endpoint.
        Pair<String, Integer> onServer = new ServiceHandler(app).makeServiceCall(1, API + "message-channels/messages/" + id + "?ucr=" + bestandsdaten.activeUCR);
        assertTrue(onServer.first.contains("Treffpunkt Wache"));
    }

    /** The channel editor on the chosen title, saved. */
    private static MCEditFragment editor(MainActivity activity, String title) {
        // Idles the looper so the editor opened by the previous click is attached under EDIT_TAG,
        // then puts the title into its type field. Saving is left to the caller.
        shadowOf(activity.getMainLooper()).idle();
        MCEditFragment editor = (MCEditFragment) activity.getSupportFragmentManager().findFragmentByTag("EDIT_TAG");
        editor.type.setText(title);
        return editor;
    }

    @Test
    public void aWriterCreatesAChannelWithPickedMembersReadsRenamesAndArchivesIt() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as("dora.druck@ff-musterstadt.example", "Druck-4711");
        MainActivity activity = notificationsTab();
        MessagechannelFragment channels = fragment(activity, MessagechannelFragment.class);
        assertEquals(android.view.View.VISIBLE, channels.messageFab.getVisibility());
        channels.messageFab.performClick();
        MCEditFragment editor = editor(activity, "Atemschutzwerkstatt");
        // tbAll is cleared first so that only the picked members are addressed.
        if (editor.tbAll.isChecked()) editor.tbAll.performClick();
        // tbCustomU opens ConsumerDialog, and its group list is laid out so each person's checkbox
        // has a view to click.
        editor.tbCustomU.performClick();
        shadowOf(activity.getMainLooper()).idle();
        android.view.View members = ((ConsumerDialog) activity.getSupportFragmentManager().findFragmentByTag("ConsumerDialog")).getView();
        RecyclerView people = members.findViewById(R.id.recycler_view_group);
        people.measure(1080, 20000);
        people.layout(0, 0, 1080, 20000);
        for (int i = 0; i < people.getAdapter().getItemCount(); i++) {
            android.widget.CheckBox box = people.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.checkbox);
            // Only the checkboxes whose text matches the regular expression are ticked.
            if (box.getText().toString().matches("(Carla|Emil) .*")) box.performClick();
        }
        members.findViewById(R.id.bottomfinished).performClick();
        editor.getView().findViewById(R.id.topfinished).performClick();
        waitFor(() -> titles(channelList(activity)).contains("Atemschutzwerkstatt")); // the writer sees it
        int id = channelId(bestandsdaten, "Atemschutzwerkstatt");
        // The server must list exactly these two relation ids, in this order, under
        // entities.user_cluster_relation.
        assertEquals("[31,51]", onServer(bestandsdaten, "message-channels/" + id).getJSONObject("data").getJSONObject("entities")
                .getJSONArray("user_cluster_relation").toString());

        // a new message: unread until the chat is opened, which shows the writer's buttons and marks it read
        int message = messageOnServer(bestandsdaten, id, "Masken geprüft");
        new ServiceHandler(app).pull();
        // After the pull, the message posted on the server counts as one unread.
        assertEquals(1, bestandsdaten.getCentralMCobject(bestandsdaten.activeUCR).getMessengerchannel(id).unread);
        MessageDetailFragment chat = openChat(activity, "Atemschutzwerkstatt");
        waitFor(() -> chat.edit.getVisibility() == android.view.View.VISIBLE && chat.archive.getVisibility() == android.view.View.VISIBLE);
        waitFor(() -> bestandsdaten.getCentralMCobject(bestandsdaten.activeUCR).getMessengerchannel(id).unread == 0);
        // The server keeps the read state as self_access.last_message_id, which must equal the new
        // message's id.
        assertEquals(message, onServer(bestandsdaten, "message-channels/" + id).getJSONObject("data").getJSONObject("self_access").getInt("last_message_id"));

        // renamed in the chat's editor: the list and the open chat show the new title
        chat.edit.performClick();
        // editor() again targets EDIT_TAG, which now holds the editor opened from the chat.
        editor(activity, "Atemschutz-Werkstatt").getView().findViewById(R.id.topfinished).performClick();
        waitFor(() -> titles(channelList(activity)).contains("Atemschutz-Werkstatt") && chat.headerTV.getText().toString().equals("Atemschutz-Werkstatt"));

        chat.archive.performClick();
        // Archiving goes through a confirmation dialog.
        confirm();
        // A failed read counts as not archived yet, so the wait keeps checking.
        waitFor(() -> {
            try {
                return onServer(bestandsdaten, "message-channels/" + id).getJSONObject("data").getBoolean("archived");
            } catch (Exception e) {
                return false;
            }
        });
        waitFor(() -> !chat.isAdded()); // the archived channel's chat closes
    }

    @Test
    public void aChannelMadeOutsideTheAppOpensInTheEditorWithItsTitleAndMembers() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as("anna.brand@ff-musterstadt.example", "Florian-112");
        int id = channelOnServer(bestandsdaten, "Hafenwache"); // as a web client makes it: no member lists given
        MessageDetailFragment chat = pulledChat("Hafenwache");
        waitFor(() -> chat.edit.getVisibility() == android.view.View.VISIBLE);
        chat.edit.performClick();
        MainActivity activity = (MainActivity) chat.getActivity();
        shadowOf(activity.getMainLooper()).idle();
        // The channel was created without member lists, so the editor shows zero picked users and
        // groups, and tbAll is checked.
        MCEditFragment editor = (MCEditFragment) activity.getSupportFragmentManager().findFragmentByTag("EDIT_TAG");
        assertEquals("Hafenwache", editor.type.getText().toString());
        assertEquals("0 selected", editor.tbCustomU.getText().toString());
        assertEquals("0 selected", editor.tbCustomG.getText().toString());
        assertTrue(editor.tbAll.isChecked());

        editor.type.setText("Hafenwache Nord");
        editor.getView().findViewById(R.id.topfinished).performClick();
        waitFor(() -> chat.headerTV.getText().toString().equals("Hafenwache Nord"));
        // The new title must reach the server as well.
        assertEquals("Hafenwache Nord", onServer(bestandsdaten, "message-channels/" + id).getJSONObject("data").getString("title"));
    }

    @Test
    public void chatRepliesInAThreadAndDeletesAMessage() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as("anna.brand@ff-musterstadt.example", "Florian-112");
        int id = channelOnServer(bestandsdaten, "Gruppenführer");
        int question = messageOnServer(bestandsdaten, id, "Wer fährt?");
        MessageDetailFragment chat = pulledChat("Gruppenführer");
        waitFor(() -> chat.writable && bestandsdaten.getCentralMCobject(bestandsdaten.activeUCR).getMessengerchannel(id).unread == 0); // opened, read

        // A tap selects the message and shows the reply button. Reply switches the input into the
        // thread, which threadCancel shows.
        row(chat, "Wer fährt?").performClick();
        assertEquals(android.view.View.VISIBLE, chat.reply.getVisibility());
        chat.reply.performClick();
        assertEquals(android.view.View.VISIBLE, chat.threadCancel.getVisibility());
        chat.messageET.setText("Ich, HLF");
        chat.doneIB.performClick();
        // getMessages with the question's id returns its thread, and the answer must carry
        // parentID equal to the question's id.
        waitFor(() -> bestandsdaten.getMessages(id, question).first.stream().anyMatch(m -> m.parentID == question && "Ich, HLF".equals(m.text)));
        // The server counts the reply in thread_message_count of the question's entry under items.
        assertEquals(1, onServer(bestandsdaten, "message-channels/messages/" + id).getJSONObject("data").getJSONObject("items")
                .getJSONObject(String.valueOf(question)).getInt("thread_message_count"));

        // a long press on a message with answers opens its thread; back leaves it
        waitFor(() -> {
            // The row is laid out again on each check until its bound message reports one thread
            // message. getChildViewHolder maps the row's view back to its holder.
            android.view.View shown = laidOutRow(chat, "Wer fährt?");
            return shown != null && ((com.norvivan.androidapp.adapter.MessageAdapter.MessageHolder) chat.recyclerView.getChildViewHolder(shown)).message.threadMessageCount == 1;
        });
        row(chat, "Wer fährt?").performLongClick();
        // Inside the thread, parentID is the question's id and the header ends with the question's
        // text.
        waitFor(() -> chat.parentID == question && chat.headerTV.getText().toString().endsWith("Wer fährt?"));
        // Only checks that the reply's row is shown in the thread.
        row(chat, "Ich, HLF");
        chat.onBackPressed();
        // Back resets both the chat's parentID and the adapter's thread to 0, the top level.
        waitFor(() -> chat.parentID == 0 && chat.messageAdapter.thread == 0);

        row(chat, "Wer fährt?").performClick();
        // Delete is confirmed, and then the message must leave local data while the server keeps
        // it flagged as deleted.
        chat.delete.performClick();
        confirm();
        waitFor(() -> bestandsdaten.getMessages(id, 0).first.stream().noneMatch(m -> m.id == question));
        // Reads that fail count as not deleted yet, so the wait goes on.
        waitFor(() -> {
            try {
                return onServer(bestandsdaten, "message-channels/messages/" + id).getJSONObject("data").getJSONObject("items")
                        .getJSONObject(String.valueOf(question)).getBoolean("deleted");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void chatBellMutesTheChannelAndASendTheServerRefusesIsReported() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as("anna.brand@ff-musterstadt.example", "Florian-112");
        int id = channelOnServer(bestandsdaten, "Atemschutzgeräteträger");
        MessageDetailFragment chat = pulledChat("Atemschutzgeräteträger");
        waitFor(() -> chat.writable);

        // A click sets selfAccess.silent and swaps the bell to the muted drawable. The second
        // click turns silent off again.
        chat.bell.performClick();
        waitFor(() -> chat.messengerchannel.selfAccess.silent
                && shadowOf(chat.bell.getDrawable()).getCreatedFromResId() == R.drawable.ic_bell_off_white_24dp);
        chat.bell.performClick();
        waitFor(() -> !chat.messengerchannel.selfAccess.silent);

        // archived on the server meanwhile: the server refuses the message
        new ServiceHandler(app).makeServiceCall(3, API + "message-channels/delete?type=archive&id=" + id + "&ucr=" + bestandsdaten.activeUCR);
        chat.messageET.setText("Noch da?");
        chat.doneIB.performClick();
        // The refusal is reported as a toast with the server-failure text, and the unsent message
        // is not stored locally.
        waitFor(() -> app.getString(R.string.snackbar_server_failed).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertTrue(bestandsdaten.getMessages(id, 0).first.stream().noneMatch(m -> "Noch da?".equals(m.text)));
    }

    @Test
    public void chatSendsAnAttachmentAndOpensItFromTheMessage() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as("anna.brand@ff-musterstadt.example", "Florian-112");
        int id = channelOnServer(bestandsdaten, "Lagedienst");
        MessageDetailFragment chat = pulledChat("Lagedienst");
        MainActivity activity = (MainActivity) chat.requireActivity();
        // The send button can pick a file only once attachable is true.
        waitFor(() -> chat.attachable);

        // the empty send button picks a file; the attachment dialog hands it over with its text
        File file = File.createTempFile("lageplan", ".txt");
        // The temporary file's text is compared with the downloaded copy at the end.
        Files.writeString(file.toPath(), "Lageplan Halle 3");
        // With the text field empty, the send button starts the file pick. onPositiveButtonClick
        // is then called directly with the file and its caption.
        chat.doneIB.performClick();
        chat.onPositiveButtonClick(new NewFile(Uri.fromFile(file), activity), "Lageplan");
        // The sent message must carry exactly one attachment in local data.
        waitFor(() -> bestandsdaten.getMessages(id, 0).first.stream().anyMatch(m -> m.attachmentCount == 1));

        // the attachment line of the message: the download dialog, then the platform's download manager
        ((TextView) row(chat, "Lageplan").findViewById(R.id.attachments)).performClick();
        shadowOf(activity.getMainLooper()).idle();
        RecyclerView files = ((AttachmentDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Attach")).attachmentView;
        files.measure(1080, 2000);
        files.layout(0, 0, 1080, 2000);
        files.findViewHolderForAdapterPosition(0).itemView.performClick();
        DownloadManager manager = app.getSystemService(DownloadManager.class);
        // Exactly one download request must be queued.
        assertEquals(1, shadowOf(manager).getRequestCount());
        long download = 0; // the shadow numbers downloads on across tests
        while (shadowOf(manager).getRequest(download) == null) download++;
        ShadowDownloadManager.ShadowRequest shadow = shadowOf(shadowOf(manager).getRequest(download));
        // The download is done by hand with HttpURLConnection, with the request's headers copied,
        // and the body is written to the request's destination.
        java.net.HttpURLConnection get = (java.net.HttpURLConnection) new java.net.URL(shadow.getUri().toString()).openConnection();
        for (Pair<String, String> header : shadow.getRequestHeaders()) get.setRequestProperty(header.first, header.second);
        try (java.io.InputStream in = get.getInputStream()) {
            Files.write(new File(shadow.getDestination().getPath()).toPath(), in.readAllBytes());
        }
        shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The broadcast carries the id found above, so the receiver can match it to this download.
        // After idling, an ACTION_VIEW activity must have been started.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download));
        shadowOf(activity.getMainLooper()).idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The destination file must hold exactly the text that was uploaded.
        assertEquals("Lageplan Halle 3", Files.readString(new File(shadow.getDestination().getPath()).toPath()));
    }

    @Test
    public void bellLongPressSetsTheChannelSilentUntilATime() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as("anna.brand@ff-musterstadt.example", "Florian-112");
        int id = channelOnServer(bestandsdaten, "Kleiderkammer");
        MessageDetailFragment chat = pulledChat("Kleiderkammer");
        MainActivity activity = (MainActivity) chat.requireActivity();
        waitFor(() -> chat.messengerchannel != null);

        // A long press opens MCSettingsDialog under EDIT_TAG. Silent with an end time is saved
        // through topfinished.
        chat.bell.performLongClick();
        shadowOf(activity.getMainLooper()).idle();
        MCSettingsDialog settings = (MCSettingsDialog) activity.getSupportFragmentManager().findFragmentByTag("EDIT_TAG");
        settings.cbSilent.setChecked(true);
        settings.cbSilentEnd.setChecked(true);
        settings.rootView.findViewById(R.id.topfinished).performClick();
        waitFor(() -> {
            try {
                JSONObject self = onServer(bestandsdaten, "message-channels/" + id).getJSONObject("data").getJSONObject("self_access");
                // The server stores the end time in whole seconds: endCalendar's milliseconds
                // divided by 1000, so for example 90500 ms becomes 90.
                return self.getBoolean("silent") && self.getLong("ts_silent_expire") == settings.endCalendar.getTimeInMillis() / 1000L;
            } catch (Exception e) {
                return false;
            }
        });
        // The local channel must also have a silent end time after the save.
        waitFor(() -> bestandsdaten.getCentralMCobject(bestandsdaten.activeUCR).getMessengerchannel(id).selfAccess.tsSilentExpire != null);
    }

    @Test
    public void aChannelOneMayOnlyReadKeepsTheSendButtonOff() throws Exception {
        Bestandsdaten bestandsdaten = SignedIn.as("anna.brand@ff-musterstadt.example", "Florian-112");
        // The channel's default config sets writable to false.
        channelOnServer(bestandsdaten, new JSONObject().put("title", "Aushang")
                .put("config", new JSONObject().put("default", new JSONObject().put("writable", false))));
        MessageDetailFragment chat = pulledChat("Aushang");
        waitFor(() -> chat.messengerchannel != null && chat.headerTV.getText().length() > 0);
        // Neither writable nor the send button is on, and the input shows the read-only hint.
        assertTrue(!chat.writable && !chat.doneIB.isEnabled());
        assertEquals(app.getString(R.string.messenger_hint_writeable), String.valueOf(chat.threadTV.getHint()));
    }

    /** The chat push's notification, and the reply typed into it as the platform hands it to its receiver. */
    private android.app.Notification replyFromNotification(Bestandsdaten bestandsdaten, int channel, int message, String text) throws Exception {
        // The push names the channel and sets both parent_id and transport_id to the message id.
        // The test then expects the reply in that message's thread.
        com.google.firebase.messaging.RemoteMessage push = new com.google.firebase.messaging.RemoteMessage.Builder("FCM_SENDER_ID@fcm.googleapis.com")
                .addData("from", "FCM_SENDER_ID").addData("google.sent_time", String.valueOf(System.currentTimeMillis()))
                .addData("id", String.valueOf(message)).addData("notId", "9").addData("transport_id", String.valueOf(message))
                .addData("cluster_id", String.valueOf(bestandsdaten.getCentralCluster(bestandsdaten.activeUCR).id))
                .addData("ucr_id", String.valueOf(bestandsdaten.activeUCR)).addData("title", "Chat").addData("message", "Wer hat Dienst?")
                .addData("message_channel_id", String.valueOf(channel)).addData("parent_id", String.valueOf(message)).build();
        Robolectric.setupService(com.norvivan.androidapp.service.MessagingService.class).onMessageReceived(push);
        // The notification is tagged with the relation id. Its id is "9" placed before the message
        // id's digits, so message 42 gives 942.
        android.app.Notification notification = shadowOf(app.getSystemService(android.app.NotificationManager.class))
                .getNotification(String.valueOf(bestandsdaten.activeUCR), Integer.parseInt("9" + message));
        // The first action is taken as the reply action. Its RemoteInput result is filled with the
        // text and its PendingIntent is sent with that result, as the platform does for a typed
        // reply, and then the main looper is idled.
        android.app.Notification.Action reply = notification.actions[0];
        Intent typed = new Intent();
        android.os.Bundle results = new android.os.Bundle();
        results.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), text);
        android.app.RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, results);
        reply.actionIntent.send(app, 0, typed);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return notification;
    }

    @Test
    public void aReplyTypedIntoAChatNotificationGoesIntoTheThread() throws Exception {
        // The permission is granted so MessagingService can post the chat notification.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        Bestandsdaten bestandsdaten = SignedIn.as("anna.brand@ff-musterstadt.example", "Florian-112");
        int id = channelOnServer(bestandsdaten, "Dienstplan");
        int question = messageOnServer(bestandsdaten, id, "Wer hat Dienst?");
        android.app.NotificationManager notifications = app.getSystemService(android.app.NotificationManager.class);
        String tag = String.valueOf(bestandsdaten.activeUCR);

        replyFromNotification(bestandsdaten, id, question, "Ich, ab 18 Uhr");
        // The question's thread on the server, queried with parent_id, must contain the reply.
        waitFor(() -> String.valueOf(new ServiceHandler(app).makeServiceCall(1, API + "message-channels/messages/" + id + "?ucr=" + bestandsdaten.activeUCR
                + "&parent_id=" + question).first).contains("Ich, ab 18 Uhr"));
        // A delivered reply removes the notification.
        waitFor(() -> shadowOf(notifications).getNotification(tag, Integer.parseInt("9" + question)) == null);

        // the channel archived meanwhile: the server refuses, the notification says so
        new ServiceHandler(app).makeServiceCall(3, API + "message-channels/delete?type=archive&id=" + id + "&ucr=" + bestandsdaten.activeUCR);
        replyFromNotification(bestandsdaten, id, question, "Doch nicht");
        // After the refused reply, the notification must be present again with direct_reply_failed
        // as its text.
        waitFor(() -> {
            android.app.Notification shown = shadowOf(notifications).getNotification(tag, Integer.parseInt("9" + question));
            return shown != null && app.getString(R.string.direct_reply_failed).equals(String.valueOf(shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
        });
    }
}
