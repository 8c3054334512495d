/*
 * One click listener type serves several list adapters, and lambdaId chooses which adapter's tap
 * handling to run. Each case casts the stored adapter and holder to the concrete types for that
 * id, so the id passed at construction must match both objects, or the cast fails with a
 * ClassCastException. Most cases read an id from the holder and ignore taps where it is not
 * positive. Case 2 forwards an attachment and turns a SecurityException into a log entry, a Sentry
 * report and a Toast. Case 6 opens a news detail screen by replacing the content fragment.
 */
package com.norvivan.androidapp.adapter;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.activity.messages.NewsDetailFragment;
import com.norvivan.androidapp.activity.messages.NewsFragment;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Attachment;

import io.sentry.Sentry;

public final /* synthetic */ class DMAdapter$$ExternalSyntheticLambda0 implements View.OnClickListener {
    // selects which adapter's click handler this instance runs
    public final /* synthetic */ int lambdaId;
    /**
     * Declared as the base adapter type; the switch below casts it to the concrete adapter.
     */
    public final /* synthetic */ RecyclerView.Adapter adapter;
    /**
     * Holds the row state (ids, attachment) that is read when the tap happens, not when the
     * listener is created.
     */
    public final /* synthetic */ RecyclerView.ViewHolder holder;

    public /* synthetic */ DMAdapter$$ExternalSyntheticLambda0(RecyclerView.Adapter adapter, RecyclerView.ViewHolder viewHolder, int i) {
        this.lambdaId = i;
        this.adapter = adapter;
        this.holder = viewHolder;
    }

    @Override
    public final void onClick(View view) {
        int i = this.lambdaId;
        RecyclerView.ViewHolder viewHolder = this.holder;
        RecyclerView.Adapter adapter = this.adapter;
        switch (i) {
            case 1:
                ((AlarmAdapter) adapter).adapterCallback.sendReadConfirm((AlarmAdapter.ReyclerViewHolder) viewHolder);
                return;
            case 2:
                AttachmentAdapter attachmentAdapter = (AttachmentAdapter) adapter;
                Attachment attachment = ((AttachmentAdapter.ReyclerViewHolder) viewHolder).attachment;
                // A holder without an attachment ignores the tap.
                if (attachment != null) {
                    try {
                        attachmentAdapter.adapterCallback.onMethodCallback(attachment);
                        return;
                    } catch (SecurityException e) {
                        Logger.log("AttachmAdapter", 6, "onClick secEx " + e);
                        Sentry.captureException(e);
                        Context context = attachmentAdapter.context;
                        if (context != null) {
                            // The literal 1 is Toast.LENGTH_LONG; the Toast is skipped when the
                            // adapter has no Context.
                            Toast.makeText(context, context.getString(R.string.write_error), 1).show();
                            return;
                        }
                        return;
                    }
                } else {
                    return;
                }
            case 3:
                GeofenceListRecyclerViewAdapter geofenceListRecyclerViewAdapter = (GeofenceListRecyclerViewAdapter) adapter;
                int geofenceId = ((GeofenceListRecyclerViewAdapter.ViewHolder) viewHolder).geofenceId;
                // 0 is the unbound default, so only positive geofence ids are forwarded.
                if (geofenceId > 0) {
                    geofenceListRecyclerViewAdapter.mAdapterCallback.onMethodCallback(891, geofenceId);
                    return;
                }
                return;
            case 6:
                NewsAdapter newsAdapter = (NewsAdapter) adapter;
                int newsId = ((NewsAdapter.ReyclerViewHolder) viewHolder).newsId;
                if (newsId > 0) {
                    NewsFragment newsFragment = newsAdapter.adapterCallback;
                    // getClass() throws a NullPointerException if the callback is null, before any
                    // logging or transaction work.
                    newsFragment.getClass();
                    Logger.log("NewsFragment", 3, "NF callback " + newsId);
                    NewsDetailFragment newsDetailFragment = NewsDetailFragment.newInstance(newsId, newsFragment.bestandsdaten.activeUCR);
                    FragmentTransaction newsTransaction = newsFragment.getFragmentManager().beginTransaction();
                    // Swaps the detail fragment into the content container under the "DETAIL_TAG"
                    // tag; adding it to the back stack lets Back return to the list.
                    newsTransaction.replace(R.id.contentFragment, newsDetailFragment, "DETAIL_TAG");
                    newsTransaction.addToBackStack("BACK_STACK");
                    ((MainActivity) newsFragment.getActivity()).showAppbar(false);
                    // commitAllowingStateLoss does not throw if the activity has already saved its
                    // state, but the transaction may then be lost on restore.
                    newsTransaction.commitAllowingStateLoss();
                    return;
                }
                return;
            case 7:
                ReportTypeAdapter reportTypeAdapter = (ReportTypeAdapter) adapter;
                int reportTypeId = ((ReportTypeAdapter.ReyclerViewHolder) viewHolder).id;
                if (reportTypeId > 0) {
                    reportTypeAdapter.adapterCallback.onMethodCallback(reportTypeId);
                    return;
                }
                return;
            case 8:
                VehicleAdapter vehicleAdapter = (VehicleAdapter) adapter;
                int vehicleId = ((VehicleAdapter.ReyclerViewHolder) viewHolder).id;
                if (vehicleId > 0) {
                    vehicleAdapter.adapterCallback.onMethodCallback(vehicleId);
                    return;
                }
                return;
            // Every id not listed above, including 0, goes to the MonitorAdapter handler.
            default:
                ((MonitorAdapter) adapter).onItemClick((MonitorAdapter.ReyclerViewHolder) viewHolder);
                return;
        }
    }
}
