/*
 * Shows an array of geofences in a RecyclerView, one row per array slot, with the fence's text,
 * radius in metres, address and a ring icon coloured from its status ids. onCreateViewHolder
 * caches the row's views and the icon's inner-circle drawable in the holder. onBindViewHolder
 * fills them from the array position and wires tap and long-press to the AdapterCallback, passing
 * 891 or 892 together with the geofence id. The array is kept as given, and its length drives
 * getItemCount.
 */
package com.norvivan.androidapp.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.status.GeofenceActivity;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.GeoFence;

import io.sentry.Sentry;

public class GeofenceListRecyclerViewAdapter extends RecyclerView.Adapter<GeofenceListRecyclerViewAdapter.ViewHolder> {

    public final GeoFence[] localGeoFences;
    public final Bestandsdaten bestandsdaten;
    public final AdapterCallback mAdapterCallback;

    public GeofenceListRecyclerViewAdapter(Context context, GeoFence[] geoFences, GeofenceActivity geofenceActivity) {
        this.localGeoFences = geoFences;
        this.bestandsdaten = Bestandsdaten.getMiniInstance(context);

        try {
            this.mAdapterCallback = geofenceActivity;
        } catch (final ClassCastException e) {
            throw new ClassCastException("Fragment must implement AdapterCallback.");
        }

    }


    public interface AdapterCallback {
        void onMethodCallback(final int geofenceId, final int status);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public int geofenceId;
        public TextView firstTextView;
        public View mView;
        public TextView addressTextView;
        public GradientDrawable gradientDrawable;
        public TextView radiusTextView;
        public ViewHolder(View view) {
            super(view);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_geofence, parent, false);
        ViewHolder mViewHolder = new ViewHolder(v);
        mViewHolder.geofenceId = 0;
        mViewHolder.mView = v;
        mViewHolder.firstTextView = v.findViewById(R.id.firstLine);
        mViewHolder.addressTextView = v.findViewById(R.id.adresseTV);
        mViewHolder.radiusTextView = v.findViewById(R.id.radiusLine) ;


        ImageView iv = v.findViewById(R.id.geofenceButton);

        iv.getDrawable();


        // The icon's background must be a LayerDrawable whose innerCircle layer is a
        // GradientDrawable, or these casts throw. Caching that layer lets binding recolour it
        // without another lookup.
        LayerDrawable layerDrawable = (LayerDrawable) iv.getBackground();
        GradientDrawable circle = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.innerCircle);

        mViewHolder.gradientDrawable = circle;

        return mViewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        TextView mTextViewLine1 = (viewHolder).firstTextView;

        // Any exception while binding is reported to Sentry instead of propagating, which can
        // leave the row partly filled.
        try {
            Logger.log("GeofenceAdapter", Log.DEBUG, "pos: " + position);
            GeoFence geoFence = localGeoFences[position];
            if (geoFence != null) {

                final View mView = (viewHolder).mView;
                final TextView addressTv = viewHolder.addressTextView;
                final GradientDrawable gradientDrawable = viewHolder.gradientDrawable;
                final TextView radiusLine = viewHolder.radiusTextView;
                mTextViewLine1.setText(geoFence.text);
                // Example: radius 150 is shown as 150m.
                radiusLine.setText(geoFence.radius+"m");
                        // Stroke width is bestandsdaten.tenDP and the stroke colour comes from
                        // exitStatusID. The fill colour comes from entryStatusID; both colours are
                        // mapped through getColorResourceFromStatusWithID.
                        gradientDrawable.setStroke(bestandsdaten.tenDP, bestandsdaten.getColorResourceFromStatusWithID(geoFence.exitStatusID));
                        gradientDrawable.setColor(bestandsdaten.getColorResourceFromStatusWithID(geoFence.entryStatusID));
                        addressTv.setText(geoFence.address);
                        // Hidden fences show their three text views disabled.
                        if (geoFence.hidden) {
                            addressTv.setEnabled(false);
                            mTextViewLine1.setEnabled(false);
                            radiusLine.setEnabled(false);
                        }
                        (viewHolder).geofenceId = geoFence.id;
                            // Both listeners read geofenceId from the holder when they fire, not
                            // when they are set, so they report whichever fence the holder was
                            // last bound to.
                            mView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(final View v) {

                                // Passes 892 first and the geofence id second; returning false
                                // reports the long press as not handled.
                                mAdapterCallback.onMethodCallback(892, viewHolder.geofenceId);

                                return false;
                            }
                        });

                            mView.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(final View v) {
                                        // Passes 891 first and the geofence id second.
                                        mAdapterCallback.onMethodCallback(891, viewHolder.geofenceId);

                                }

                            });


            } else {
                Logger.log("GeofenceAdapter", Log.DEBUG, "localgeofence == null");
            }

        } catch (Exception e) {
            Sentry.captureException(e);
        }
    }

    @Override
    public int getItemCount() {
        // Null slots still count as rows; binding one only writes a debug log.
        return localGeoFences.length;
    }
}
