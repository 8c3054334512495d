/*
 * Shows alarm items as rows of a RecyclerView, one inflated item layout per row whose child views
 * are cached in the nested holder. Each bind fills the date, title, closed marker,
 * notification-type icon and priority marker, and colours a side view with the colour of the
 * status matching the item's own status id. Tapping a row hands its holder to the fragment's
 * sendReadConfirm. Unread items get a bold italic title.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.messages.AlarmFragment;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Alarmitem;
import com.norvivan.androidapp.models.Status;
import com.norvivan.androidapp.models.User;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Iterator;

public class AlarmAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing array. The row count is its length, and entries may be null.
     */
    public final Alarmitem[] alarmitems;
    public final LayoutInflater layoutInflater;
    public final Context context;
    /**
     * Raw list read as Status objects when colouring rows, so every element must be a Status or
     * binding fails with a ClassCastException.
     */
    public final ArrayList statuses;

    /**
     * Fragment that receives row taps through sendReadConfirm.
     */
    public final AlarmFragment adapterCallback;
    public interface AdapterCallback {

    }
    public AlarmAdapter(Context context, Alarmitem[] alarmitems, ArrayList statuses, AlarmFragment adapterCallback) {
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.alarmitems = alarmitems;
        this.statuses = statuses;
        this.adapterCallback = adapterCallback;
    }

    @Override
    public int getItemCount() {
        return alarmitems.length;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only ReyclerViewHolder instances.
        AlarmAdapter.ReyclerViewHolder myHolder = (AlarmAdapter.ReyclerViewHolder) holder;
        Alarmitem alarmitem = this.alarmitems[position];
        Bestandsdaten bestandsdaten;

        if (alarmitem != null) {

            final boolean closed = alarmitem.closed;
            // With no publish date the date text is not set, and the missing date is reported to
            // the data store and Sentry.
            if (alarmitem.getPublishDate() != null) {
                myHolder.date.setText(Bestandsdaten.diveraDateFormat.format(alarmitem.getPublishDate()));
            } else {
                Bestandsdaten.getMiniInstance(context).faultyData();
                Sentry.captureException(new NullPointerException("date alarmitem"+(alarmitem.dummy?"is dummy":"not a dummy")));
            }
            // getInstance may return null. In that case, or when there is no active user, the
            // priority marker keeps its previous visibility.
            if ((bestandsdaten = Bestandsdaten.getInstance(context, false)) != null) {
                User user = bestandsdaten.getCentralUser(bestandsdaten.activeUCR);
                if (user != null)  {
                    // The marker shows only when the user's showPriority allows it and the item is
                    // not closed.
                    myHolder.prio.setVisibility(user.showPriority(alarmitem.priority, alarmitem.editable) && !closed?View.VISIBLE:View.GONE);
                }
            }

            int self = alarmitem.ucrSelfStatusId;
            // A status id of 0 or less leaves the side view's background untouched.
            if (self > 0) {
                // fallback colour when no status matches the own status id
                int color = 901;
                Iterator<Status> iterator = this.statuses.iterator();
                // Linear search in which the first status with an equal id wins. If none matches,
                // the fallback colour set above is kept.
                while (iterator.hasNext()) {
                    Status status = iterator.next();
                    if (self == status.id) {
                        color = status.colorHex;
                        break;
                    }
                }
                myHolder.rmView.setBackgroundColor(color);
            }

            ImageView imageViewClosed = myHolder.closed;
            TextView type = myHolder.type;
            ImageView notificationType = myHolder.notifcationType;
            if (closed) {
                imageViewClosed.setVisibility(View.VISIBLE);
            } else {
                imageViewClosed.setVisibility(View.GONE);
            }
            // Values other than 1, 3 and 4 clear the icon, so a recycled row does not keep the
            // previous item's icon.
            switch(alarmitem.notificationType) {
                case 1: notificationType.setImageResource(R.drawable.ic_baseline_supervisor_account_24); break;
                case 3: notificationType.setImageResource(R.drawable.folder_shared); break;
                case 4: {
                    notificationType.setImageResource(R.drawable.account_group);
                    break;
                }
                default: notificationType.setImageDrawable(null); break;
            }
            type.setText(alarmitem.title);
            // The item id is stored on the holder so the click callback can read it from the
            // holder alone.
            myHolder.id_2 = alarmitem.id;
            // A new listener is set on every bind and replaces the one from the holder's earlier
            // item.
            myHolder.view.setOnClickListener(
                    view -> adapterCallback.sendReadConfirm(myHolder)
            );
            if (alarmitem.unread){
                // The style is applied to the title's current typeface.
                type.setTypeface(type.getTypeface(), Typeface.BOLD_ITALIC);
            } else {
                type.setTypeface(type.getTypeface(), Typeface.NORMAL);
            }
        } else {
            // Reached only for a null array entry. The row's views are left as they were.
            Logger.log("AlarmAdapter", Log.ERROR,"Alarmitem == null "+(alarmitem == null?"and at pos":"but not at pos"));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = this.layoutInflater.inflate(R.layout.item_alarm, viewGroup, false);

        return new AlarmAdapter.ReyclerViewHolder(view);
    }

    /**
     * Caches the row's child views once per inflated row, plus id_2, which is rewritten on every
     * bind.
     */
    public static class ReyclerViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final TextView date;
        public final TextView type;
        public final ImageView closed;
        public final View prio;
        public final ImageView notifcationType;
        public int id_2 = 0;
        public final View rmView;
        public ReyclerViewHolder(@NonNull View itemView) {
            super(itemView);
            view = itemView;
            date = itemView.findViewById(R.id.date);
            type = itemView.findViewById(R.id.type);
            closed = itemView.findViewById(R.id.imageViewPart);
            rmView = itemView.findViewById(R.id.rmView);
            prio =  itemView.findViewById(R.id.imageViewPrio);
            notifcationType = itemView.findViewById(R.id.imageViewType);
        }
    }
}
