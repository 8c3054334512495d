/*
 * Shows message channels in a RecyclerView, newest activity first, and opens a channel's detail
 * fragment on tap. The constructor builds a MultiSortedList with two lists: uList ordered by id
 * for finding existing entries, and list ordered for display, using the comparators from
 * MessageChannelAdapter$1. Each channel from the input array is inserted by hand after any entry
 * with the same id is removed, so a later duplicate replaces an earlier one. Binding reads list by
 * position, and the click handler works through the fragment manager of the
 * MessagechannelFragment.
 */
package com.norvivan.androidapp.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.activity.messages.MessageDetailFragment;
import com.norvivan.androidapp.activity.messages.MessagechannelFragment;
import com.norvivan.androidapp.elements.MultiSortedList;
import com.norvivan.androidapp.helper.DiveraNPException;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Messengerchannel;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class MessageChannelAdapter extends RecyclerView.Adapter<MessageChannelAdapter.ReyclerViewHolder> {
    /**
     * The fragment whose fragment manager hosts the detail fragment opened by a row click.
     */
    public final MessagechannelFragment adapterCallback;
    public final LayoutInflater layoutInflater;
    public final Context context;
    /**
     * getItemCount and binding read only list; uList serves id lookup during insertion.
     */
    public final MultiSortedList messengerchannels;

    public MessageChannelAdapter(Context context, Messengerchannel[] messengerchannelArr, MessagechannelFragment adapterCallback2) {
        layoutInflater = LayoutInflater.from(context);
        this.context = context;

        this.adapterCallback = adapterCallback2;
        String str;
        // This loop only logs: id 0 is logged apart from other ids, and null entries are logged
        // but still go through the insert loop below.
        for (Messengerchannel messengerchannel : messengerchannelArr) {
            if (messengerchannel != null) {
                str = messengerchannel.title;
                int i = messengerchannel.id;
                if (i == 0)
                    Log.e("MCAdapter", "MCAdapter " + i + " " + str);
                else
                    Log.i("MCAdapter", "MCAdapter " + i + " " + str);
            } else
                Logger.log("MCAdapter", 6, "MCAdapter messengerchannel null!");
        }
        MessageChannelAdapter$1 updateCallback = new MessageChannelAdapter$1();

        MultiSortedList messengerchannels = new MultiSortedList<>();
        messengerchannels.updateCallback = updateCallback;
        // With adapter set, each removal and insertion below notifies this adapter of the exact
        // position.
        messengerchannels.adapter = this;
        messengerchannels.list = new ArrayList();
        messengerchannels.uList = new ArrayList();
        this.messengerchannels = messengerchannels;
        for (int i = 0; i < messengerchannelArr.length; i++) {
            // drop an entry with the same id, then insert the channel in sort order
            MultiSortedList sortedList = this.messengerchannels;
            Messengerchannel messengerchannel = messengerchannelArr[i];
            RecyclerView.Adapter adapter = sortedList.adapter;
            ArrayList list = sortedList.list;
            Log.i("SORTEDLIST", "remove " + messengerchannel);
            ArrayList uList = sortedList.uList;
            MultiSortedList.UpdateCallback cb = sortedList.updateCallback;
            // binarySearch returns a non-negative index only when an entry with the same id
            // exists; the bounds check guards that index before it is used.
            int uIndex = Collections.binarySearch(uList, messengerchannel, cb::updateBy);
            if (uIndex >= 0 && uIndex < uList.size()) {
                Object old = uList.get(uIndex);
                uList.remove(uIndex);
                // The stored old entry is searched for, not the new one, so the old entry's own
                // dates steer the search to its place in list.
                int oldIndex = Collections.binarySearch(list, old, cb::sortBy);
                if (oldIndex >= 0 && oldIndex < list.size()) {
                    list.remove(oldIndex);
                    if (adapter != null)
                        adapter.notifyItemRemoved(oldIndex);
                }
            }
            // A negative result encodes the insertion point as -(point) - 1, so -3 becomes index
            // 2.
            int uInsert = Collections.binarySearch(uList, messengerchannel, cb::updateBy);
            if (uInsert < 0)
                uInsert = -(uInsert + 1);
            uList.add(uInsert, messengerchannel);
            // Example: a channel last active at 12:00 searched in list [13:00, 11:00] gives -2,
            // which becomes index 1, between the two.
            int insert = Collections.binarySearch(list, messengerchannel, cb::sortBy);
            if (insert < 0)
                insert = -(insert + 1);
            list.add(insert, messengerchannel);
            if (adapter != null)
                adapter.notifyItemInserted(insert);
        }
    }

    public int getItemCount() {
        return this.messengerchannels.list.size();
    }

    public void onBindViewHolder(final ReyclerViewHolder reyclerViewHolder, int i) {
        TextView textView = reyclerViewHolder.date;
        ImageView imageView = reyclerViewHolder.prio;
        MultiSortedList multiSortedList = this.messengerchannels;

        Messengerchannel messengerchannel = (Messengerchannel) multiSortedList.list.get(i);
        // A null entry skips all binding and is only logged, so the row keeps what its holder last
        // showed.
        if (messengerchannel != null) {
            // dummy is used only in the log and Sentry messages below.
            boolean dummy = messengerchannel.dummy;
            int id = messengerchannel.id;
            String title = messengerchannel.title;
            Date date2 = messengerchannel.tsLastMessage;
            // Shows the last-message time, else the update time, else empty text, which is the
            // same fallback order sortBy uses.
            if (date2 != null)
                textView.setText(Bestandsdaten.diveraDateFormat.format(date2));
            else {
                date2 = messengerchannel.tsUpdate;
                if (date2 != null)
                    textView.setText(Bestandsdaten.diveraDateFormat.format(date2));
                else
                    textView.setText("");
            }
            MainActivity.ForeignType ft = messengerchannel.foreignType;
            // Ordinals 0, 1 and 2 pick the bell, message-alert and calendar-alert icons. Any other
            // ordinal, or null, hides the icon but keeps its space, because the view is set
            // INVISIBLE rather than GONE.
            if (ft != null) switch (ft.ordinal()) {
                case 0:
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.iconmonstr_bell_7_48);
                    break;
                case 1:
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.ic_message_alert_white_48dp);
                    break;
                case 2:
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.ic_calendar_alert_white_48dp);
                    break;
                default:
                    imageView.setVisibility(View.INVISIBLE);
            } else
                imageView.setVisibility(View.INVISIBLE);

            ImageView closed = reyclerViewHolder.closed;
            TextView type = reyclerViewHolder.type;

            // The closed icon is hidden on every row.
            closed.setVisibility(View.INVISIBLE);
            // A missing title is reported through faultyData and to Sentry, but binding goes on.
            // With more than one unread message the label then reads "null (n)".
            if (title == null) {
                Logger.log("MCAdapter", 6, "title null, faulty data " + id + (dummy ? " is dummy" : " not a dummy"));
                Bestandsdaten.getMiniInstance(context).faultyData();
                Sentry.captureException(new DiveraNPException("messengerchannel" + (dummy ? "is dummy" : "not a dummy"), 0));
            }
            int unread = messengerchannel.unread;
            // Example: title "Team" shows plainly with 0 unread, in bold italic with 1, and as
            // "Team (3)" in bold italic with 3. Negative counts also take the last branch.
            if (unread == 0) {
                type.setText(title);
                type.setTypeface(type.getTypeface(), Typeface.NORMAL);
            } else if (unread == 1) {
                type.setTypeface(type.getTypeface(), Typeface.ITALIC | Typeface.BOLD);
                type.setText(title);
            } else {
                type.setTypeface(type.getTypeface(), Typeface.ITALIC | Typeface.BOLD);
                type.setText(title + " (" + messengerchannel.unread + ")");
            }
            // The click listener reads the id from the holder, so it follows the channel bound
            // most recently rather than the one bound first.
            reyclerViewHolder.id = id;
            reyclerViewHolder.view.setOnClickListener(v -> {
                int channelId = reyclerViewHolder.id;
                // Ids of 0 or below, including holders never bound, open nothing.
                if (channelId > 0) {
                    Fragment messageChannelsFragment = adapterCallback;
                    Logger.log("MessageChaFrag", 3, "MC callback " + channelId);
                    // Any fragment already tagged MESSENGER_TAG is removed and the transaction
                    // goes on the back stack before show uses the same tag, so at most one such
                    // detail fragment is kept.
                    FragmentTransaction channelTransaction = messageChannelsFragment.getFragmentManager().beginTransaction();
                    Fragment findFragmentByTag = messageChannelsFragment.getFragmentManager().findFragmentByTag("MESSENGER_TAG");
                    if (findFragmentByTag != null) {
                        channelTransaction.remove(findFragmentByTag);
                    }
                    channelTransaction.addToBackStack(null);
                    MessageDetailFragment.newInstance(channelId).show(channelTransaction, "MESSENGER_TAG");
                }
            });
            // This repeats the typeface choice using unread > 0. For a negative count it resets
            // the label to normal after the branch above made it bold italic.
            if (messengerchannel.unread > 0) {
                type.setTypeface(type.getTypeface(), Typeface.ITALIC | Typeface.BOLD);
                return;
            }
            type.setTypeface(type.getTypeface(), Typeface.NORMAL);
            return;
        }
        // Reached only when the entry is null, so the check always logs "and at pos".
        Logger.log("MCAdapter", 6, "MCitem == null " + (multiSortedList.list.get(i) == null ? "and at pos" : "but not at pos"));
    }

    /**
     * Every holder starts with id 0, so a click before binding does nothing.
     */
    public ReyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View inflate = layoutInflater.inflate(R.layout.item_mc, viewGroup, false);
        ReyclerViewHolder reyclerViewHolder = new ReyclerViewHolder(inflate);
        reyclerViewHolder.id = 0;
        reyclerViewHolder.view = inflate;
        reyclerViewHolder.date = inflate.findViewById(R.id.date);
        reyclerViewHolder.type = inflate.findViewById(R.id.type);
        reyclerViewHolder.closed = inflate.findViewById(R.id.imageViewPart);
        reyclerViewHolder.prio = inflate.findViewById(R.id.imageViewPrio);
        return reyclerViewHolder;
    }

    public interface AdapterCallback {
    }

    /**
     * The fields are filled in by onCreateViewHolder, not by this constructor.
     */
    public class ReyclerViewHolder extends RecyclerView.ViewHolder {
        public ImageView closed;
        public TextView date;
        public int id;
        public ImageView prio;
        public TextView type;
        public View view;

        public ReyclerViewHolder(View view) {
            super(view);
        }
    }
}
