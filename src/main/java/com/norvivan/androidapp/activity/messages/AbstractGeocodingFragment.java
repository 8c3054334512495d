/*
 * Adds address handling on top of the attachment dialog: an autocomplete field backed by the
 * platform Geocoder, and a step that turns a picked suggestion into coordinates. The text watcher
 * runs the geocode task only for completion picks. After code sets the text itself with manual
 * raised, it skips exactly one change. Results always land in lat and lng, and the three flags
 * decide whether they also reach setLocation, the edited geofence or bestandsdaten. The country
 * filter is static, so it is shared by every instance and kept between screens.
 */
package com.norvivan.androidapp.activity.messages;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.AttachmentDialogListener;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Attachment;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.GeoFence;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A dialog screen with an address field: suggestions from the geocoder (GooglePlacesAutocompleteAdapter), and a
 * picked suggestion geocoded (GeocodingAsyncTask) into lat / lng, the map (usesSetLocation), the edited geofence
 * (usesActiveGeofence) or the new one (geofence). A position picked on the map sets the text with manual = true.
 */
public abstract class AbstractGeocodingFragment extends AbstractFileSelectorDialogFragment {
    /** The unit's country, limits the suggestions. */
    public static String country;
    public FragmentActivity activity;
    public Bestandsdaten bestandsdaten;
    /**
     * The key passed to bestandsdaten.getCentralCluster.
     */
    public int mUcr;
    public double lat, lng;
    /**
     * Raised just before code sets the field's text. The watcher lowers it on the next change, so
     * that change does not start a geocode.
     */
    public boolean manual;
    /**
     * These flags are not exclusive, so one result can go to several places.
     */
    public boolean usesSetLocation, usesActiveGeofence, geofence;
    public GeoFence activeGeofence;
    public AppCompatAutoCompleteTextView autoCompView;
    public TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // A text set by code uses up the flag once, and a completion pick is geocoded. Plain
            // typing does nothing here and only feeds the suggestion filter.
            if (manual) manual = false;
            else if (autoCompView != null && autoCompView.isPerformingCompletion()) new GeocodingAsyncTask().execute(s.toString());
        }
    };

    @Override
    public AttachmentDialogListener getAttachmentDialogListener() {
        return null;
    }

    @Override
    public Cluster getCentralCluster() {
        // Null until bestandsdaten is set, so callers get no cluster before then.
        return bestandsdaten == null ? null : bestandsdaten.getCentralCluster(mUcr);
    }

    @Override
    public String getLogTag() {
        return getClass().getSimpleName();
    }

    protected void setCountry(String country) {
        // Writes the static field, so the new country applies to every instance and to the
        // suggestion filter.
        AbstractGeocodingFragment.country = country;
    }

    /** The first address the geocoder finds for the query, in the unit's country if it has one; null if none. */
    public final Address firstAddressResultFromQuery(String query) throws IOException {
        // Asks for up to 5 matches. The call blocks, so GeocodingAsyncTask runs it off the main
        // thread.
        List<Address> addresses = new Geocoder(requireContext(), Locale.getDefault()).getFromLocationName(query, 5);
        if (addresses == null) return null;
        // The first match in the country wins; with no country set, the first match of all wins.
        for (Address address : addresses)
            if (country == null || country.isEmpty() || country.equalsIgnoreCase(address.getCountryCode())) return address;
        // If no match lies in the country, the first match from anywhere is used: with country
        // "AT" and matches in DE then CH, the DE one is returned.
        return addresses.isEmpty() ? null : addresses.get(0);
    }

    /** A picked position from the map. */
    public void setLocation(LatLng location, boolean clusterLocation) {
        lat = location.latitude;
        lng = location.longitude;
    }

    /** The last known location of the device into lat / lng and the address field. */
    @SuppressLint("MissingPermission")
    public final void getCurrentLocation() {
        Context context = requireContext();
        // Only the fine location permission is checked; without it a snackbar shows and nothing
        // changes.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Snackbar.make(requireView(), R.string.no_location_permission_position, Snackbar.LENGTH_LONG).show();
            return;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Tries the GPS fix first and the network fix as a fallback. Both are cached values, so
        // either can be old or null.
        Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location == null) {
            Snackbar.make(requireView(), R.string.location_unknown, Snackbar.LENGTH_LONG).show();
            return;
        }
        // The coordinates are kept even if reverse geocoding fails below, so lat and lng can move
        // while the text stays.
        lat = location.getLatitude();
        lng = location.getLongitude();
        try {
            // getFromLocation blocks until the geocoder answers, and only the first result is
            // used.
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, 1);
            if (addresses != null && !addresses.isEmpty()) {
                // Raised before setText so the watcher skips this change and no forward geocode
                // replaces the device position.
                manual = true;
                autoCompView.setText(addresses.get(0).getAddressLine(0));
            }
        } catch (IOException e) {
            Logger.log(getLogTag(), Log.ERROR, "getCurrentLocation " + e);
        }
    }

    public final void expand(View view) {
        view.setVisibility(View.VISIBLE);
    }

    /** Hides the address search (R.id.autocompleteContainer) in root; clear: its text goes too. */
    public final void collapse(View root, boolean clear) {
        View container = root.findViewById(R.id.autocompleteContainer);
        if (container != null) container.setVisibility(View.GONE);
        // Text set by code, with manual still raised, is kept. The setText("") call fires the
        // watcher, but no completion is running, so nothing is geocoded.
        if (clear && autoCompView != null && !manual) autoCompView.setText("");
    }

    /** Address suggestions from the geocoder while typing. */
    public class GooglePlacesAutocompleteAdapter extends ArrayAdapter<String> implements Filterable {
        /**
         * The only list the adapter's getters read. It is filled in publishResults, which Filter
         * runs on the main thread.
         */
        final List<String> results = new ArrayList<>();

        public GooglePlacesAutocompleteAdapter(Context context, int resource) {
            super(context, resource);
        }

        public GooglePlacesAutocompleteAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public String getItem(int position) {
            return results.get(position);
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    // Fewer than 3 characters give empty results with count 0, so publishResults
                    // clears the list.
                    if (constraint == null || constraint.length() < 3) return filterResults;
                    ArrayList<String> found = new ArrayList<>();
                    try {
                        // Runs on the filter's worker thread, so the blocking geocoder call is
                        // allowed here.
                        List<Address> addresses = new Geocoder(getContext(), Locale.getDefault()).getFromLocationName(constraint.toString(), 5);
                        // Unlike firstAddressResultFromQuery, matches from another country are
                        // dropped with no fallback, so a place found only abroad shows no
                        // suggestions.
                        if (addresses != null) for (Address a : addresses)
                            if (a.getAddressLine(0) != null && (country == null || country.isEmpty() || country.equalsIgnoreCase(a.getCountryCode())))
                                found.add(a.getAddressLine(0));
                    } catch (IOException e) {
                        Logger.log(getLogTag(), Log.ERROR, "autocomplete " + e);
                    }
                    filterResults.values = found;
                    filterResults.count = found.size();
                    return filterResults;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                    results.clear();
                    if (filterResults.values != null) results.addAll((List<String>) filterResults.values);
                    // With no results the data is reported invalid rather than changed; the list
                    // was already emptied above.
                    if (filterResults.count > 0) notifyDataSetChanged();
                    else notifyDataSetInvalidated();
                }
            };
        }
    }

    /** Geocodes a picked address into the place this screen keeps its position. */
    public class GeocodingAsyncTask extends AsyncTask<String, Void, Address> {
        @Override
        protected Address doInBackground(String... query) {
            try {
                // Runs off the main thread. IllegalStateException covers requireContext when the
                // fragment has been detached by then.
                return firstAddressResultFromQuery(query[0]);
            } catch (IOException | IllegalStateException e) {
                Logger.log(getLogTag(), Log.ERROR, "geocode " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Address address) {
            // Skips a failed lookup, and a result that arrives after the fragment has left its
            // activity.
            if (address == null || !isAdded()) return;
            LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
            if (usesSetLocation) setLocation(latLng, false);
            else {
                lat = latLng.latitude;
                lng = latLng.longitude;
            }
            // The geofence copies lat and lng, so under usesSetLocation it gets the new point only
            // if setLocation stored it.
            if (usesActiveGeofence && activeGeofence != null) {
                activeGeofence.lat = lat;
                activeGeofence.lng = lng;
            }
            // A new geofence takes the point through bestandsdaten.clickLatLng; this is skipped
            // when bestandsdaten is null.
            if (geofence && bestandsdaten != null) bestandsdaten.clickLatLng = latLng;
        }
    }
}
