/*
 * Fills a list with the store's central clusters, one row per cluster, taken from the shared
 * Bestandsdaten instance. For each row, bind looks up the cluster's UCR and message object by its
 * ucr number. It then shows the cluster name with a short name, the unread and total message
 * counts, a supervisor icon, and bold text for the active UCR. Clicking a row passes the holder's
 * ucr to the fragment's onItemClicked. When no Resources are available, plain concatenated strings
 * take the place of the formatted string resources.
 */
package com.norvivan.androidapp.adapter;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.home.MucrFragment;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.DMitem;
import com.norvivan.androidapp.models.DMobject;
import com.norvivan.androidapp.models.UCR;

/**
 * MucrAdapter provides the data to the Recyclerview. It defines the Clickfunction of the clusters
 */
public class MucrAdapter extends RecyclerView.Adapter<MucrAdapter.ReyclerViewHolder> {

    public final LayoutInflater layoutInflater;
    /**
     * Shared store fetched once; bind reads UCRs, message objects and the active UCR from it on
     * every call.
     */
    public final Bestandsdaten bestandsdaten;
    public final MucrFragment adapterCallback;
    /**
     * Array taken from the store at construction; the row count and bind both index into it, and
     * null entries are only logged.
     */
    public final Cluster[] clusters;
    public final Resources resources;

    public interface AdapterCallback {
    }

    /**
     * Holds the two text views that bind writes to, plus the ucr of the cluster last bound, which
     * the click listener reads.
     */
    public class ReyclerViewHolder extends RecyclerView.ViewHolder{
        public int ucr;
        public TextView clusterTV;
        public TextView textViewDM;

        public ReyclerViewHolder(View itemView) {
            super(itemView);
        }
    }

    public MucrAdapter(FragmentActivity context, MucrFragment adapterCallback){
        layoutInflater = LayoutInflater.from(context);
        bestandsdaten = Bestandsdaten.getInstance(context, false);
        clusters = bestandsdaten.centralClusters;
        this.adapterCallback = adapterCallback;
        resources = context.getResources();
    }

    /**
     * Only the cluster name and message count views are kept on the holder; bind fills nothing
     * else in the row.
     */
    @Override public MucrAdapter.ReyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = layoutInflater.inflate(R.layout.item_mucr, parent, false);
        ReyclerViewHolder holder = new ReyclerViewHolder(itemView);
        TextView unreadCountTV = itemView.findViewById(R.id.unreadTV);
        holder.clusterTV = itemView.findViewById(R.id.textViewCluster);
        ImageView alertBell = itemView.findViewById(R.id.alertBell);
        holder.textViewDM = itemView.findViewById(R.id.textViewDM);
        View ucrUnitColor = itemView.findViewById(R.id.ucrUnitcolor);
        return holder;
    }

    @Override public void onBindViewHolder(ReyclerViewHolder viewHolder, int position) {
        ReyclerViewHolder holder = viewHolder;
        Cluster item = clusters[position];
        if(item != null) {
            String ucrShortname = null;
            String shortname = item.shortname;
            int ucr= item.ucr;
            String clustername = item.name;
            holder.ucr= ucr;
            TextView textViewDM = holder.textViewDM;
            TextView clusterTV = holder.clusterTV;
            // Both lookups use the cluster's ucr, so the name suffix and the message counts come
            // from the same UCR.
            UCR ucrRemote = bestandsdaten.getCentralUCR(ucr);
            DMobject dmObject = bestandsdaten.getCentralDMobject(holder.ucr);
            if(resources == null){
                Logger.log("MucrAdapter", Log.ERROR, "resources null, fallback");
                // The UCR short name wins when it is not blank; otherwise the cluster's own short
                // name is used, so name Alpha with UCR short name A1 gives Alpha (A1).
                if (ucrRemote != null && (ucrShortname = ucrRemote.shortname) != null && !ucrShortname.trim().isEmpty()) {
                    clusterTV.setText(clustername + " (" + ucrShortname +")");
                }
                else{
                    clusterTV.setText(clustername + " (" + shortname +")");
                }
                // Null entries add to the total but never to the unread count: three items, one
                // null, one unread and one read, show 1/3.
                if(dmObject.dMitems != null && dmObject.dMitems.length > 0) {
                    int unreadCount = 0;
                    for (DMitem dMitem : dmObject.dMitems) {
                        if (dMitem != null && dMitem.unread) {
                            unreadCount++;
                        }
                    }
                    textViewDM.setText(unreadCount + "/" + dmObject.dMitems.length);
                }
                else{
                    textViewDM.setText(R.string.mucr_unread_dm_none);
                }
            }else{
                if (ucrRemote != null && (ucrShortname = ucrRemote.shortname) != null && !ucrShortname.trim().isEmpty()) {
                    clusterTV.setText(resources.getString(R.string.mucr_clustername, clustername, ucrShortname));
                }
                else{
                    clusterTV.setText(resources.getString(R.string.mucr_clustername, clustername, shortname));
                }
                // The icon is cleared explicitly in the other case because recycled holders keep
                // drawables from the row they showed before.
                if(ucrRemote != null && ucrRemote.isSuper()){
                    clusterTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_baseline_supervisor_account_24, 0);
                }
                else{
                    clusterTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                if (dmObject.dMitems != null && dmObject.dMitems.length > 0) {
                    int unreadCount = 0;
                    for (DMitem dMitem : dmObject.dMitems) {
                        if (dMitem != null && dMitem.unread) {
                            unreadCount++;
                        }
                    }
                    textViewDM.setText(resources.getString(R.string.mucr_unread_dm, unreadCount, dmObject.dMitems.length));
                } else {
                    textViewDM.setText(R.string.mucr_unread_dm_none);
                }
            }
            if(bestandsdaten.activeUCR == ucr) {
                clusterTV.setTypeface(clusterTV.getTypeface(), Typeface.BOLD);
            }
            // A new listener is set on each bind; it reads holder.ucr at click time, so it follows
            // whatever cluster the holder shows then.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adapterCallback.onItemClicked(holder.ucr);
                }
            };
            viewHolder.itemView.setOnClickListener(onClickListener);
        }
        else{
            Logger.log("MucrAdapter", Log.ERROR, "Cluster == null " + ((item == null) ? "and at pos" : "but not at pos"));
        }
    }

    @Override public int getItemCount() {
        return clusters.length;
    }
}
