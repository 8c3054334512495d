/*
 * A long-click listener serves two adapters. Id 0 treats the captured pair as a MessageAdapter row
 * and reports its message to the callback with true. Any other id treats the pair as a
 * geofence-list row and reports the row's geofence id with the code 892. The casts depend on each
 * id being paired with the matching adapter and holder types, and a mismatch throws
 * ClassCastException on the first long click.
 */
package com.norvivan.androidapp.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Message;

public final /* synthetic */ class MessageAdapter$$ExternalSyntheticLambda1 implements View.OnLongClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ RecyclerView.Adapter f$0;
    public final /* synthetic */ RecyclerView.ViewHolder f$1;

    /**
     * Adapter and holder are stored as general RecyclerView types so one class can hold either
     * adapter's pair.
     */
    public /* synthetic */ MessageAdapter$$ExternalSyntheticLambda1(RecyclerView.Adapter adapter, RecyclerView.ViewHolder viewHolder, int i) {
        this.$r8$classId = i;
        this.f$0 = adapter;
        this.f$1 = viewHolder;
    }

    public final boolean onLongClick(View view) {
        int i = this.$r8$classId;
        RecyclerView.ViewHolder viewHolder = this.f$1;
        RecyclerView.Adapter adapter = this.f$0;
        switch (i) {
            case 0:
                MessageAdapter messageAdapter = (MessageAdapter) adapter;
                MessageAdapter.MessageHolder messageHolder = (MessageAdapter.MessageHolder) viewHolder;
                Message message = messageHolder.message;
                if (message != null) {
                    messageAdapter.adapterCallback.onMethodCallback(message, true, messageHolder.itemview);
                } else {
                    Logger.log("MessageAdapter", 6, "onclick holder null");
                }
                // Returning true consumes the long click even when the message is null, so no
                // ordinary click follows it.
                return true;
            default:
                GeofenceListRecyclerViewAdapter geofenceListRecyclerViewAdapter = (GeofenceListRecyclerViewAdapter) adapter;
                GeofenceListRecyclerViewAdapter.ViewHolder viewHolder2 = (GeofenceListRecyclerViewAdapter.ViewHolder) viewHolder;
                int i2 = viewHolder2.geofenceId;
                // Geofence ids of 0 or below are ignored; both geofence paths return false,
                // leaving the long click unconsumed.
                if (i2 <= 0) {
                    return false;
                }
                geofenceListRecyclerViewAdapter.mAdapterCallback.onMethodCallback(892, i2);
                return false;
        }
    }
}
