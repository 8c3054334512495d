/*
 * Full-screen dialog for picking a position on a Google map, with the chosen place shown both as a
 * single marker and as an address in an autocomplete field. GPS fixes, map long presses, taps,
 * marker drags, the cluster button and the my-location button all go through setLocation, which
 * moves the marker and, unless the freeze switch is on, reverse-geocodes the point into the text
 * field. The static mapView, googleMap, mapReady and mLastLatLng are shared with every other
 * instance, and the moving flag decides whether incoming GPS fixes still drive the position. The
 * map is requested in onViewCreated, and markers can only be placed once onMapReady has set
 * mapReady. Location updates are started from onStart or after a permission grant, and removed in
 * onPause.
 */
package com.norvivan.androidapp.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.messages.AbstractGeocodingFragment;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Cluster;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import io.sentry.Sentry;

import java.io.IOException;
import java.util.List;

public class PositionFragment extends AbstractGeocodingFragment implements OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerDragListener {
    /**
     * True while GPS fixes should keep moving the marker; each text change in the address field,
     * including the programmatic ones in setLocation, clears it through the text watcher.
     */
    public boolean moving = true;
    public static MapView mapView;

    public SwitchCompat freeze;
    public Marker currentPos;
    public String markerTitle = "Position";
    /**
     * Last chosen or reported point, kept across instances; onMapReady uses it before the cluster
     * address to place the marker.
     */
    public static LatLng mLastLatLng;
    public FusedLocationProviderClient fusedLocationClient;
    public LocationRequest mLocationRequest;
    public Button permissionButton;
    /**
     * Set only in onMapReady; setCurrentPosMarker and both moveToPos overloads check it before
     * touching googleMap.
     */
    public static boolean mapReady = false;
    public static GoogleMap googleMap;
    public LatLng initalLatLng;
    public String mAddress;

    public PositionFragment() {
        Logger.log("PositionFragment",Log.DEBUG,"new PositionFragment");
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param initialAdress the initial adress string for the autocomplete Text (optional)
     * @param ucr           the ucr id
     * @param latlng        the initial latlng for Setting currentPos Marker & Camera (optional)
     * @return A new instance of fragment PositionFragment.
     */
    public static PositionFragment newInstance(String initialAdress, int ucr, LatLng latlng) {
        // Both the address and the LatLng are optional and are only put into the bundle when
        // non-null, so onCreate reads them back as "" and null respectively.
        Logger.log("PositionFragment",Log.DEBUG,"newInstance: " + (initialAdress == null ? "no adress" : initialAdress));
        PositionFragment f = new PositionFragment();

        Bundle args = new Bundle();
        if (initialAdress != null) {
            args.putString("pa_adress", initialAdress);
        }
        if (latlng != null) {
            args.putParcelable("pa_latlng", latlng);
        }
        args.putInt("pa_ucr", ucr);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Logger.log("PositionFragment",Log.DEBUG,"onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be assigned before onCreateView and onMapReady, which read locationPermission,
        // geofenceAddress and the cluster data from it without a null check.
        bestandsdaten = Bestandsdaten.getInstance(getActivity(), false);
        usesSetLocation = true;
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.full_screen_dialog);
        Logger.log("PositionFragment",Log.DEBUG,"onCreated");

        FragmentActivity activity = getActivity();
        Context context = getContext();

        // A failure while reading the arguments is reported and leaves the affected fields at
        // their defaults, so the view still builds.
        if (getArguments() != null) {
            try {
                mAddress = getArguments().getString("pa_adress", "");
                mUcr = getArguments().getInt("pa_ucr");
                initalLatLng = getArguments().getParcelable("pa_latlng");
            }catch (Exception e){
                Sentry.captureException(e);
            }
        } else {
            Logger.log("PositionFragment",Log.ERROR,"GetArguments == null");
        }

        final Api.ApiOptions.NoOptions DEFAULT_API_OPTIONS = Api.ApiOptions.NO_OPTIONS;

        // The activity is preferred over the context; if both are null, fusedLocationClient stays
        // null, and onStart and onRequestPermissionsResult then skip requesting updates.
        if (activity != null) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        } else if (context != null) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        }else{
            Logger.log("PositionFragment",Log.ERROR,"BOTH context and activity null in oncreate");
            Sentry.captureMessage("context and activity on create");
        }
    }

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        Logger.log("PositionFragment",Log.DEBUG,"onCreateViewed");

        View v = inflater.inflate(R.layout.fragment_position, container, false);
        autoCompView = v.findViewById(R.id.address);

        markerTitle = getString(R.string.position_marker);
        permissionButton = v.findViewById(R.id.button_permission);

        // Uses the remembered permission state from bestandsdaten until onStart or onMapReady
        // checks the real permission again.
        setPermissionButton(bestandsdaten.locationPermission);

        permissionButton.setOnClickListener(view -> {
            // Request code 369 is the only one handled in onRequestPermissionsResult; any other
            // code is only logged there.
            ActivityCompat.requestPermissions(requireActivity(),new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 369);
        });

        AppCompatImageButton autoButton = v.findViewById(R.id.geocode);

        // Stores the typed text as the shared last-used address, geocodes it to its first match
        // and puts the marker there; moveToPos(false) then frames the cluster address at zoom 14,
        // and a query without a match only shows a toast.
        autoButton.setOnClickListener(view -> {
            AppCompatAutoCompleteTextView autoComplView = v.findViewById(R.id.address);
            Bestandsdaten bestandsdaten = Bestandsdaten.getInstance(null,false);
            bestandsdaten.geofenceAddress = autoComplView.getText().toString();
            try {
                final Address a = firstAddressResultFromQuery(autoComplView.getText().toString());
                if (a != null) {
                    setCurrentPosMarker(new LatLng(a.getLatitude(), a.getLongitude()));
                    moveToPos(false);
                }else{
                    Toast.makeText(getActivity(), getString(R.string.address_not_exist),
                            Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Sentry.captureException(e);
            }
        });

        final Button donebutton = v.findViewById(R.id.done);

        donebutton.setOnClickListener(new FCMDialog$$ExternalSyntheticLambda0(this, 3));

        freeze = v.findViewById(R.id.freeze);


        // Text is filled in layers: the shared last-used address first, then the argument address,
        // which replaces it when non-empty.
        String geofenceAddress = bestandsdaten.geofenceAddress; // last used adress

        if (geofenceAddress != null) {
            autoCompView.setText(geofenceAddress);
        }

        Cluster cluster = bestandsdaten.getCentralCluster(mUcr);

        if (cluster != null){
            country = cluster.country;
        }

        // This runs before the text watcher is added at the end of this method, so these setText
        // calls leave moving untouched and it is cleared by hand. With an address and a LatLng,
        // the switch is frozen and setLocation stores the point in mLastLatLng; the map is not
        // ready yet, so the marker appears later in onMapReady.
        if (mAddress != null && !mAddress.isEmpty()) {

            autoCompView.setText(mAddress); // initialer Text hier
            moving = false;
            if (initalLatLng != null ){     // wenn es inital Latlng gibt, freeze
                freeze.setChecked(true);
                setLocation(initalLatLng,false);

            }

        } else if (initalLatLng != null ){
            setLocation(initalLatLng, false);
        }

        final GooglePlacesAutocompleteAdapter a =  new GooglePlacesAutocompleteAdapter(this.getContext(),
                R.layout.address_list_item, 0);

        autoCompView.setAdapter(a);
        // A chosen suggestion is geocoded by GeocodingAsyncTask only while the freeze switch is
        // off; when it is on, the item just fills the text field.
        autoCompView.setOnItemClickListener((adapterView, view, position, id) -> {
            if (! freeze.isChecked()) {
                try {
                    new GeocodingAsyncTask().execute((String) adapterView.getItemAtPosition(position));
                }catch (Exception e){
                    Sentry.captureException(e);
                }
            }
        });

        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Any edit, whether typed or set by code, stops GPS fixes from moving the marker
                // until the my-location button sets moving again.
                moving = false;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // setLocation sets manual just before its own setText calls, and this resets it
                // after each such change.
                if (manual) {
                    manual = false;
                    Logger.log("PositionFragment",Log.DEBUG,"manualChange!");
                }
            }
        };
        autoCompView.addTextChangedListener(textWatcher);

        AppCompatImageButton clusterLocationBtn = v.findViewById(R.id.clusterLocButton);
        if (clusterLocationBtn != null) {
            // The cluster is looked up again on each click, so a cluster that appears after the
            // view was built is still found; the point passed on is the cluster address.
            clusterLocationBtn.setOnClickListener(view -> {
                Cluster cluster1 = bestandsdaten.getCentralCluster(mUcr);
                if (cluster1 != null) {
                    setLocation(bestandsdaten.getClusterAdress(),true);
                } else {
                    Toast.makeText(requireContext(), "Keine Cluster gefunden", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Logger.log("PositionFragment",Log.ERROR,"clusterLocationButton == Null!!");
        }
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        Logger.log("PositionFragment", Log.DEBUG, "onStarted");
        // Asks again only when both fine and coarse location are denied, and the request is for
        // fine location only.
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(requireActivity(),new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 369);
            Logger.log("PositionFragment", Log.ERROR, "onStart: No Permission");
            setPermissionButton(false);


        } else {
            setPermissionButton(true);
            // requestLocationUpdates itself needs fine location, so with only coarse location
            // granted it logs and registers nothing.
            if (fusedLocationClient != null) {
                requestLocationUpdates();
            } else {
                Logger.log("PositionFragment", Log.ERROR, "onstart: mGoogleApi == null!");
            }
        }
        final Dialog dialog = getDialog();

        // Stretches the dialog window to the whole screen each time the fragment starts.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(width, height);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mapView = view.findViewById(R.id.googlemap);

        Bundle mapData = null;

        // Restores the map's own state from the "mapData" bundle written in onSaveInstanceState.
        if (savedInstanceState != null) {
            mapData = savedInstanceState.getBundle("mapData");
        }

        // MapView requires its lifecycle to be forwarded by hand, which this method and onResume,
        // onPause, onDestroy, onLowMemory and onSaveInstanceState each do.
        mapView.onCreate(mapData);
        mapView.getMapAsync((OnMapReadyCallback) this);
    }

    @Override
    public void onResume() {
        super.onResume();

        try{ if (mapView != null) { mapView.onResume(); }}
        catch (Exception e){ Sentry.captureException(e);}

        Logger.log("PositionFragment",Log.DEBUG,"onResumed");
    }

    @Override
    public void onDestroy() {
        Logger.log("PositionFragment",Log.DEBUG, "onDestroy");
        try{ if (mapView != null) { mapView.onDestroy(); }}
        catch (Exception e){ Sentry.captureException(e);}
        // Detaches the watcher created in onCreateView so that it no longer reacts to text
        // changes.
        if (autoCompView != null && textWatcher != null){
            autoCompView.removeTextChangedListener(textWatcher);
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        Logger.log("PositionFragment",Log.DEBUG,"onPause");

        try{ if (mapView != null) { mapView.onPause(); }}
        catch (Exception e){ Sentry.captureException(e);}

        // Removes the same callback that requestLocationUpdates registered, stopping GPS fixes
        // while the fragment is paused.
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(mLocationCallback);
        }

        super.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) { mapView.onLowMemory(); };

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Bundle mapBundle = new Bundle();
        setTargetFragment(null, -1);

        if (mapView != null) {
        try {
            mapView.onSaveInstanceState(mapBundle);
            // Stored under "mapData", the key that onViewCreated reads back.
            outState.putBundle("mapData", mapBundle);
        } catch (NullPointerException e){
            Sentry.captureException(e);
        }} else {
            Logger.log("PositionFragment",Log.DEBUG,"onSaveInstanceState: mapView null");
        }

        super.onSaveInstanceState(outState);
    }



    @Override
    public void onMapReady(GoogleMap googleMap) {
        Logger.log("PositionFragment",Log.DEBUG,"mapReady!");
        mapReady = true;
        // Kept in the static field so that setCurrentPosMarker and moveToPos can reach the map
        // from any instance.
        PositionFragment.googleMap = googleMap;

        // zeichne Cluster Marker
        final LatLng clusteradress = bestandsdaten.getClusterAdress();

        // A long press is treated as a user choice: it updates mLastLatLng and, unless frozen,
        // reverse-geocodes the point.
        googleMap.setOnMapLongClickListener(point -> setLocation(point, false));

        if (clusteradress != null) {
            googleMap.addMarker(new MarkerOptions().position(clusteradress).title("Wache")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_house)));
        }else{
            Logger.log("PositionFragment",Log.ERROR,"onMapReady: latlng/clusteradress null!");
        }

        // Prefers the last known point; if none exists, the cluster address is used and also
        // seeded into mLastLatLng, so a later moveToPos(true) has a target.
        if (mLastLatLng != null) {
            setCurrentPosMarker(mLastLatLng);
            moveToPos(true);
        } else if (clusteradress != null) {
            setCurrentPosMarker(clusteradress);
            mLastLatLng = clusteradress;
            moveToPos(true);
        } else {
            Logger.log("PositionFragment",Log.ERROR,"onMapReady: mLastLng == null latlng/clusteradress null!");
        }
        googleMap.setOnMarkerDragListener(this);

        // setMyLocationEnabled needs a location permission, so without one the method returns
        // before enabling the my-location layer and its button.
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getActivity(), getString(R.string.no_location_permission_position), Toast.LENGTH_LONG).show();
            setPermissionButton(false);
            return;
        }
        setPermissionButton(true);
        googleMap.setMyLocationEnabled(true);
        // moving is set after setLocation because setLocation's setText clears it through the text
        // watcher; this order lets GPS fixes take over again. Returning false keeps the map's
        // default behaviour of centring on the device location.
        googleMap.setOnMyLocationButtonClickListener(() -> {
            if (mLastLatLng != null)
                setLocation(mLastLatLng, false);
            moving = true;
            return false;
        });
    }

    /**
     * A tap is handled like a long press: a non-cluster point that updates mLastLatLng.
     */
    public void onMapClick(@NonNull LatLng point) {
        setLocation(point,false);
    }

    public void requestLocationUpdates() {
        // Works only while mLocationRequest is null, so the request is built and registered on the
        // first successful call; each later call does nothing.
        if (mLocationRequest == null) {
            Logger.log("PositionFragment",Log.VERBOSE,"locationRequest");

            //noinspection deprecation
            LocationRequest.Builder builder = new LocationRequest.Builder(
                    Priority.PRIORITY_HIGH_ACCURACY, 1000);
            builder.setWaitForAccurateLocation(true);
            builder.setMinUpdateIntervalMillis((long) 1000);
            mLocationRequest = builder.build();

            if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                // Looper.myLooper() delivers the fixes on the thread that calls this method, which
                // in the lifecycle callbacks is the main thread.
                fusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
            } else {
                Logger.log("PositionFragment",Log.ERROR,"no Permission in requestLocUpdates");
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is interrupted, is logged with a message
        // instead of a grant code.
        Logger.log("PositionFragment",Log.DEBUG,"RequestPermissionsResult: rQ: " + requestCode + " " + (
                grantResults.length > 0 ? grantResults[0] : "grantResults == null!"));

        switch (requestCode) {
            case 369:
                // Only the first result is checked, matching the single fine-location permission
                // asked for with code 369.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setPermissionButton(true);
                    if (fusedLocationClient != null){
                        requestLocationUpdates();
                    } else {
                        Logger.log("PositionFragment",Log.ERROR,"onRequestpermissionResult: mGoogleApi == null!");
                    }
                } else {
                    setPermissionButton(false);
                    Toast.makeText(getActivity(), getString(R.string.no_location_permission_position), Toast.LENGTH_LONG).show();
                }
                break;

            default:
                Logger.log("PositionFragment",Log.ERROR,"Unkown RequestCode: " + requestCode);

        }
    }

    public void onMarkerDragEnd(Marker marker) {

        Logger.log("PositionFragment",Log.DEBUG,"onMarkerDragEnd");
        LatLng ll = marker.getPosition();

        // moving is cleared after setLocation so that the next GPS fix does not pull the marker
        // away from where it was dropped.
        setLocation(ll, false);
        moving = false;
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    /**
     * clusterLocation true with a known cluster street writes "city street" into the field, moves
     * the marker and returns without touching mLastLatLng. Any other case moves the marker, and
     * only a non-cluster point updates mLastLatLng; reverse geocoding then runs only when freeze
     * is off and the point is not a cluster location.
     */
    public void setLocation(LatLng location, boolean clusterLocation) {
        Logger.log("PositionFragment", Log.DEBUG, "setLocation " + (clusterLocation ? "cluster true" : "cluster false"));
        if (clusterLocation) {

            Cluster cluster = bestandsdaten.getCentralCluster(this.mUcr);
            if (cluster != null){
                String str = cluster.street;
                final String cluststreet = str;
                if (cluststreet != null){
                    try {
                        // manual is set first so that the watcher's afterTextChanged resets it
                        // after this programmatic change.
                        manual = true;
                        autoCompView.setText(cluster.city + " " + cluststreet);
                        setCurrentPosMarker(location);
                        return;
                    }catch (NullPointerException npe){
                        Logger.log("PositionFragment",Log.ERROR,"setLocation 1: " +npe);
                    }
                }
            }
        } else {
            mLastLatLng = location;
        }

        setCurrentPosMarker(location);

        // Example: a GPS fix with freeze off sets mLastLatLng, moves the marker and puts the first
        // geocoder address line into the field, which through the watcher also clears moving.
        if (! freeze.isChecked() && ! clusterLocation) {

            Context context = getActivity();
            if (context == null){
                context = getContext();
            }
            if (context == null){
                Logger.log("PositionFragment",Log.ERROR,"context still null");
                Sentry.captureMessage("Context in Setlocation");
            }
            if (getActivity() != null) {
                Geocoder geocoder = new Geocoder(requireContext());
                try {
                    // Asks for at most one result; an empty or null list leaves the text unchanged
                    // and is only logged.
                    final List<Address> addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        Address addr = addresses.get(0);
                        manual = true;
                        autoCompView.setText(addr.getAddressLine(0));
                    } else {
                        Logger.log("PositionFragment", Log.DEBUG, "GeoCode returned null " + location);
                    }

                } catch (IOException e) {
                    Logger.log("PositionFragment", Log.ERROR, "Reverse Geocoding " + e);
                }
            } else {
                Logger.log("PositionFragment",Log.ERROR,"getActivity null in setLocation");
                Sentry.captureMessage("getActivity setLocation");
            }
        }
    }

    /**
     * Sets or Creates Marker of current position or
     * autocomplete-value
     *
     * @param ll latlng of position; null is logged and ignored
     */
    public void setCurrentPosMarker(LatLng ll) {
        // A null point is reported and leaves both the marker and the map as they were.
        if (ll == null){
            Logger.log("PositionFragment",Log.ERROR,"setCurrentPosMaker, latlng null!");
            Sentry.captureMessage("latLng");
            return;
        }
        // Only one position marker is ever created, once the map is ready; after that it is only
        // moved. Its info window is opened only when it is first created.
        if (currentPos == null) {
            if (mapReady) {
                final MarkerOptions mO = new MarkerOptions().position(ll).title(markerTitle).icon(
                        BitmapDescriptorFactory.fromResource(R.drawable.ic_place_black_36dp));

                // addMarker can return null, in which case currentPos stays null and the next call
                // tries again.
                currentPos = googleMap.addMarker(mO);
                if (currentPos != null){
                    currentPos.showInfoWindow();
                }
            } else {
                Logger.log("PositionFragment", Log.ERROR, "setCurrentPosMarker. map not ready!");
                Sentry.captureMessage("map ready");
            }
        } else {
            currentPos.setPosition(ll);
        }
    }

    public void setPermissionButton(boolean permission) {

        // Does nothing when bestandsdaten is null. Otherwise it remembers the state for the next
        // onCreateView and hides the permission button once permission is granted.
        if (bestandsdaten != null) {
            bestandsdaten.locationPermission = permission;

            if (permissionButton != null) {
                permissionButton.setVisibility(permission ? View.GONE : View.VISIBLE);

            }
        }
    }




    public void moveToPos(final LatLng ll){

        if (mapReady) {

            // Keeps the zoom, tilt and bearing of the current camera and changes only the target,
            // to mLastLatLng.
            final CameraPosition position =
                    new CameraPosition.Builder(googleMap.getCameraPosition()).target(mLastLatLng).build();

            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
        } else {
            Logger.log("PositionFragment",Log.DEBUG,"move to post latlng map not ready!");
            // When the map is not ready, looks for a SupportMapFragment registered under the map
            // id and asks it to call onMapReady on this fragment.
            SupportMapFragment mapFragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.googlemap);
            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
            } else {
                Logger.log("PositionFragment",Log.ERROR,"mapFragemnt == null!");
            }

        }
    }

    public void moveToPos (boolean lastPosition) {

        if (mapReady){
            // true with a known last point frames that point at zoom 14. Any other case, including
            // true while mLastLatLng is null, frames the cluster address at zoom 14.
            if (lastPosition && mLastLatLng != null){
                final CameraPosition position = new CameraPosition.Builder()
                        .target(mLastLatLng)
                        .zoom(14)
                        .build();
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
            }
            else {
                final LatLng ll = bestandsdaten.getClusterAdress();
                if (ll != null) {
                    final CameraPosition position = new CameraPosition.Builder()
                            .target(ll)
                            .zoom(14)
                            .build();
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
                } else {
                    Logger.log("PositionFragment", Log.ERROR, "Cluster address is null, cannot move camera.");
                }


            }
        }else{
            Logger.log("PositionFragment",Log.DEBUG,"move to post map not ready!");
            // Same fallback as the other overload: when the map is not ready, the camera is left
            // as it is and a map callback is requested, if a SupportMapFragment is found under
            // that id.
            SupportMapFragment mapFragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.googlemap);
            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
            }else{
                Logger.log("PositionFragment",Log.ERROR,"mapFragemnt == null!");
            }
        }
    }

    /**
     * Registered in requestLocationUpdates and removed in onPause. Each fix updates the shared
     * mLastLatLng, and it becomes the chosen position only while moving is true.
     */
    public final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(@NonNull LocationResult result) {

            final Location location = result.getLastLocation();
            // A result without a location keeps the previous mLastLatLng, which is still passed to
            // setLocation below when moving is true.
            if (location != null){
                mLastLatLng = new LatLng(location.getLatitude(), location.getLongitude());

            }
            if (moving) {
                Logger.log("PositionFragment",Log.DEBUG,"LocationResult, moving to new Location");
                setLocation(mLastLatLng,false);
            }
        }
    };

}
