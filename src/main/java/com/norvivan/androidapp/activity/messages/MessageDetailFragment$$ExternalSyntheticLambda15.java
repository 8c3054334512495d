/*
 * Runnable holding a fragment in f$0 and a second object in f$1, with $r8$classId choosing the
 * action. Id 0 asks MainActivity to call the message-channel endpoint for a
 * MessageDetailFragment's channel, with code 4 and MCCREATE. Ids 1 to 3 request archiving of an
 * alarm, event or news item through actionCall with code 2 and ITEMARCHIVE. Any other id scrolls a
 * MessageDetailFragment's list to the last item of the adapter held in f$1.
 */
package com.norvivan.androidapp.activity.messages;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.activity.MainActivity;

public final class MessageDetailFragment$$ExternalSyntheticLambda15 implements Runnable {
    public final int $r8$classId;
    public final Object f$1;
    public final Fragment f$0;

    /**
     * The fragment goes into f$0 and the activity into f$1, the same slots the other constructor
     * uses, so run reads both constructors' objects the same way.
     */
    public MessageDetailFragment$$ExternalSyntheticLambda15(MainActivity mainActivity, AbstractDetailFragment abstractDetailFragment, int i) {
        this.$r8$classId = i;
        this.f$1 = mainActivity;
        this.f$0 = abstractDetailFragment;
    }

    public MessageDetailFragment$$ExternalSyntheticLambda15(MessageDetailFragment messageDetailFragment, Object obj, int i) {
        this.$r8$classId = i;
        this.f$0 = messageDetailFragment;
        this.f$1 = obj;
    }

    @Override
    public final void run() {
        int i = this.$r8$classId;
        // The casts below depend on the id matching the objects passed in; a mismatched id throws
        // ClassCastException.
        Object obj = this.f$0;
        Object obj2 = this.f$1;
        switch (i) {
            case 0:
                MessageDetailFragment messageDetailFragment = (MessageDetailFragment) obj;
                MainActivity mainActivity = (MainActivity) obj2;
                // The path is the channel base, then the channel ID, then whatever getUCR returns,
                // appended directly.
                mainActivity.actionCall("https://app.alerting.example/api/v2/message-channels/" + messageDetailFragment.messageChannelID + messageDetailFragment.bestandsdaten.getUCR(), 4, null, 0, MainActivity.FragmentEnum.MCCREATE);
                return;
            case 1:
                MainActivity mainActivity2 = (MainActivity) obj2;
                AlarmDetailFragment alarmDetailFragment = (AlarmDetailFragment) obj;
                // Archiving passes the item's ID and ucr as query parameters, an empty string as
                // the third argument and 0 as the fourth; the event and news cases follow the same
                // form.
                mainActivity2.actionCall("https://app.alerting.example/api/v2/alarms/archive?id=" + alarmDetailFragment.mAlarmID + "&ucr=" + alarmDetailFragment.mUcr, 2, "", 0, MainActivity.FragmentEnum.ITEMARCHIVE);
                return;
            case 2:
                MainActivity mainActivity3 = (MainActivity) obj2;
                EventDetailFragment eventDetailFragment = (EventDetailFragment) obj;
                mainActivity3.actionCall("https://app.alerting.example/api/v2/events/archive?id=" + eventDetailFragment.mMsgID + "&ucr=" + eventDetailFragment.mUcr, 2, "", 0, MainActivity.FragmentEnum.ITEMARCHIVE);
                return;
            case 3:
                MainActivity mainActivity4 = (MainActivity) obj2;
                NewsDetailFragment newsDetailFragment = (NewsDetailFragment) obj;
                mainActivity4.actionCall("https://app.alerting.example/api/v2/news/archive?id=" + newsDetailFragment.mMsgID + "&ucr=" + newsDetailFragment.mUcr, 2, "", 0, MainActivity.FragmentEnum.ITEMARCHIVE);
                return;
            default:
                MessageDetailFragment messageDetailFragment2 = (MessageDetailFragment) obj;
                // In this case f$1 is the RecyclerView adapter, and the target is its last
                // position.
                messageDetailFragment2.recyclerView.smoothScrollToPosition(((RecyclerView.Adapter) obj2).getItemCount() - 1);
                return;
        }
    }
}
