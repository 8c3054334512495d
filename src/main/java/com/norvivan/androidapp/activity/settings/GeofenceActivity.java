/*
 * Shows the user's geofences as circles and markers on a Google map and as a list in a bottom
 * sheet, and lets the user create, edit, move and delete them against a remote API. onCreate loads
 * the fences from Bestandsdaten into the list, checks location permission and starts the map;
 * onMapReady stores the map in a static field, adds the station marker and draws the fences.
 * Create and edit go from the dialogs through onDialogPositiveClick, which validates the input and
 * starts a PutGeofenceTask; a successful request refreshes the stored data and triggers
 * redrawAllLocalGeofence. Delete runs on its own thread from onDialogNegativeClick and ends in the
 * same redraw. Most state sits in static fields shared by every instance, and drawing or moving
 * the camera only happens once mapReady is set.
 */
package com.norvivan.androidapp.activity.settings;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.adapter.GeofenceListRecyclerViewAdapter;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.listener.GeofenceDialogListeners;
import com.norvivan.androidapp.listener.GeofenceFragmentInterface;
import com.norvivan.androidapp.models.GeoFence;
import com.norvivan.androidapp.service.GeoFenceManager;
import com.norvivan.androidapp.service.ServiceHandler;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the map, marker, list-adapter and dialog callback interfaces itself, so clicks on the
 * map, on markers, in the list and in the geofence dialogs are all handled by methods of this
 * activity.
 */
public class GeofenceActivity extends AppCompatActivity implements OnMapReadyCallback,
        GoogleMap.OnMapLongClickListener, GoogleMap.OnMapClickListener, GeofenceFragmentInterface, GoogleMap.OnMarkerDragListener,
        GoogleMap.OnMarkerClickListener, GeofenceListRecyclerViewAdapter.AdapterCallback,
        GeofenceDialogListeners.GeoFenceDialogListener{

    private static final String TAG = "GeofenceActivity";
    private static final int LOCATION_PERMISSION_REQUEST = 369;
    private static final String BUNDLE_KEY_MAP_STATE = "mapData";

    /**
     * Fence under the marker being dragged, looked up from markerMap in onMarkerDragStart; static,
     * so it outlives the instance that set it.
     */
    static GeoFence mDraggedGeoFence;
    /**
     * These static fields are shared by all instances; onCreate reassigns bestandsdaten,
     * recyclerView, bottomSheetBehavior and mapView each time, while markerMap is only created
     * there when still null.
     */
    private static Bestandsdaten bestandsdaten;
    /**
     * Set in onMapReady; drawing and the camera methods check it and otherwise ask the map
     * fragment for the map again instead of drawing.
     */
    private static boolean mapReady;
    private static GoogleMap googleMap;
    /**
     * Links each fence marker to its fence so long clicks, info-window clicks and drag starts can
     * find the fence; replaced by a new map on every drawAllLocalGeofence pass.
     */
    private static Map<Marker, GeoFence> markerMap;
    /**
     * Cached fence array of the central user; it feeds the list adapter, the circles on the map
     * and the check in the list button's click handler.
     */
    private static GeoFence[] localgeofences;
    private static GeofenceListRecyclerViewAdapter geofenceListRecyclerViewAdapter;
    private static BottomSheetBehavior bottomSheetBehavior;
    private static RecyclerView recyclerView;
    /**
     * Holds this activity itself and is handed to the list adapter as its callback target.
     */
    private GeofenceActivity geofenceFragment;
    private static MapView mapView;
    /**
     * Anchor view for every snackbar; when it is null, snackbar methods only log.
     */
    private View snachbarposition;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Last position reported by the fused location client, used to centre the camera and by the
     * my-location button.
     */
    private static LatLng mLastLngLng;
    private Button permissionButton;
    /**
     * Built lazily in requestLocationupdates; while it is non-null that method does nothing, so
     * updates are requested at most once per instance.
     */
    private LocationRequest mLocationRequest;
    /**
     * Keeps only the newest position of each batch, because each location in the loop overwrites
     * the one before; with three locations in a batch the third one wins.
     */
    private LocationCallback mLocationCallback = new LocationCallback(){
        @Override
        public void onLocationResult(LocationResult locationResult) {
            for (Location location : locationResult.getLocations()) {
                mLastLngLng = new LatLng(location.getLatitude(), location.getLongitude());
            }
        }
    };

    public GeofenceActivity() {
        Logger.log(3, TAG, "new GeofenceFragment");
    }

    //im Adapter genutzt
    @Override
    public void onMethodCallback(int action, int id) {
        FragmentManager fm = getSupportFragmentManager();

        // Showing a dialog fragment after the state is saved throws IllegalStateException, so
        // after onSaveInstanceState the click is dropped, logged and reported to Crashlytics
        // instead.
        if(!fm.isStateSaved()) {
            switch (action) {
                case 891:
                    Logger.log(3, TAG, "shortClick"+id);
                    moveToPos(id);
                    break;

                case 892:
                    Bundle dialogStrings = new Bundle();
                    dialogStrings.putInt("geofenceID", id);
                    DialogFragment editdFN = new GeoFenceEditDialogFragment();
                    editdFN.setArguments(dialogStrings);
                    editdFN.show(fm, "GeoFenceEditDFragment");
                    break;

                default:
                Logger.log(Log.ERROR,TAG,"onMethodCallback. unkown click:"+action);
                break;
            }
        }
        else {
            Logger.log(Log.ERROR,TAG,"onMethodCallback statesaved");
            if(Fabric.isInitialized())
                Crashlytics.logException(new NullPointerException("onMethodCallback statesaved"));
        }
    }

    /**
     * MapView needs the activity lifecycle forwarded to it; failures here are only reported to
     * Crashlytics, never rethrown.
     */
    @Override
    public void onResume(){
        super.onResume();
        try {
            if(mapView != null)
                mapView.onResume();
        }
        catch(Exception e){
            if(Fabric.isInitialized())
                Crashlytics.logException(e);
        }
        Logger.log(3,TAG,"onResumed");
    }

    /**
     * Runs from onCreate, onStart and the permission button. With coarse location granted it also
     * needs background location on API 29 and above; when that is missing it shows the button and
     * requests only background location, otherwise it hides the button and runs gotPermission.
     * Without coarse location it requests fine location, plus background on API 29+, and the
     * answer arrives in onRequestPermissionsResult.
     */
    private void permission(){
        boolean hasPermission = false;
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            hasPermission = true;
        if(hasPermission){
            // API level 29 is Android Q, where background location became a separate permission.
            if(android.os.Build.VERSION.SDK_INT >= 29 ) {
                //Build.VERSION_CODES.Q
                //suc*cessively ask for backgroudn perm
                if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    hasPermission = false;
                    setPermissionButton(false);
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_BACKGROUND_LOCATION}, LOCATION_PERMISSION_REQUEST);
                }
            }
            if(hasPermission) {
                setPermissionButton(true);
                gotPermission();
            }
        }
        else{
            if (android.os.Build.VERSION.SDK_INT >= 29 )
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION}, LOCATION_PERMISSION_REQUEST);
            else
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
            //check again in onRequestPermissionResult
        }
    }

    /**
     * Picks the snackbar text by caller code (303 map tap, 202 station button, 101 my-location
     * button) and offers an action that opens the creation dialog at latLng through
     * positiveReaction; an unknown code gets a fixed text and an empty action label.
     */
    public void latLngSnackbar(int caller, final LatLng latLng) {
        String snackBarText = "";
        String actionText = "";
        switch(caller) {
            case 303:
                snackBarText = getString(R.string.snackbar_geofence_create_map);
                actionText = getString(R.string.snackbar_geofence_create_action);
                break;
            case 202:
                snackBarText = getString(R.string.snackbar_geofence_create_station);
                actionText = getString(R.string.snackbar_geofence_create_action);
                break;
            case 101:
                snackBarText = getString(R.string.snackbar_geofence_create_pos);
                actionText = getString(R.string.snackbar_geofence_create_action);
                break;
            default:
                snackBarText = "Unkown caller";
                break;
        }
        if(snachbarposition != null) {
            // The tapped point is stored in Bestandsdaten as soon as the snackbar is offered;
            // positiveReaction stores it again when the action is tapped.
            if(bestandsdaten != null)
                bestandsdaten.setClickLatLng( latLng);
            Snackbar.make(snachbarposition, snackBarText, Snackbar.LENGTH_LONG)
                    .setAction(actionText, view -> positiveReaction(caller, latLng)).show();
        }
        else
            Logger.log(Log.DEBUG, TAG, "snackbar OFI Message snackbarposition == null");
    }


    /**
     * Order matters: Bestandsdaten must exist before permission() and the list setup read it, and
     * the views must be found before listeners and the bottom sheet are attached; the map is
     * started last and reports back through onMapReady.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bestandsdaten = Bestandsdaten.getInstance(this);
        Logger.log(Log.DEBUG,TAG,"onCreated");
        geofenceFragment = this;
        Logger.log(3,TAG,"onCreated");
        if(markerMap == null)
            markerMap = new HashMap<>();

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        setContentView(R.layout.activity_geofence);
        snachbarposition = findViewById(R.id.snackbarPosition);
        recyclerView = findViewById(R.id.bottom_recycler_view);
        // The recycler view itself is the bottom sheet, so its behaviour controls whether the list
        // is hidden, collapsed or expanded.
        bottomSheetBehavior = BottomSheetBehavior.from(recyclerView);

        permissionButton = findViewById(R.id.button_permission);
        // onStart also calls permission(), so on a fresh start the check runs twice; the button
        // lets the user retry after a refusal.
        permission();
        permissionButton.setOnClickListener(view -> permission());
        AppCompatImageButton listButton = findViewById(R.id.GeofenceList);
        // Toggles the sheet between expanded and collapsed; when there are no fences the click
        // does nothing, since the sheet is kept hidden then.
        listButton.setOnClickListener( view -> {
            if(localgeofences != null && localgeofences.length >0){
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                else
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        // A failure reading the central user's fences is only reported, leaving the list without
        // an adapter and the sheet in its layout state.
        try{
            localgeofences = bestandsdaten.getCentralUser().geoFences;
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            // A non-empty fence array gets an adapter and a collapsed sheet; an empty one hides
            // the sheet entirely.
            if(localgeofences.length>0){
                Logger.log(3,TAG,"localgeofences: "+localgeofences.length);
                recyclerView.setAdapter(new GeofenceListRecyclerViewAdapter(this,localgeofences, geofenceFragment));
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
            else{
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                Logger.log(3,TAG,"no localgeofences");
            }
        }
        catch (Exception e){
            if(Fabric.isInitialized())
                Crashlytics.logException(e);
        }

        AppCompatImageButton clusterLocationButton = findViewById(R.id.clusterLocButton);
        if(clusterLocationButton != null){

            // A short click centres on the station address (moveToPos(false) skips the current
            // location) and offers a snackbar to create a fence there.
            clusterLocationButton.setOnClickListener( view -> {moveToPos(false); callSnackbar(202,bestandsdaten.getClusterAdress());});
            // A long click skips the snackbar and opens the creation dialog directly at the
            // station address.
            clusterLocationButton.setOnLongClickListener(view -> {bestandsdaten.setClickLatLng( bestandsdaten.getClusterAdress()); showGeofenceDialog(); return true;});
        }
        else {
            Logger.log(6, TAG, "clusterLocationButton == Null!!");
        }
        mapView = findViewById(R.id.googlemap);

        final AppCompatImageView close = findViewById(R.id.close);
        close.setOnClickListener(v -> onBackPressed());
        // The map state is restored from its own sub-bundle, saved under BUNDLE_KEY_MAP_STATE in
        // onSaveInstanceState; a fresh start passes null.
        Bundle mapState = null;
        if(savedInstanceState != null) {
            mapState = savedInstanceState.getBundle(BUNDLE_KEY_MAP_STATE);
        }
        mapView.onCreate(mapState);
        mapView.getMapAsync(this);
    }

    /**
     * MapView writes into a separate bundle that is put under BUNDLE_KEY_MAP_STATE before super
     * saves the rest, matching how onCreate reads it back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Bundle mapState = new Bundle();
        if(mapView != null){
            try {
                mapView.onSaveInstanceState(mapState);
                outState.putBundle(BUNDLE_KEY_MAP_STATE, mapState);
            }
            catch(NullPointerException e){
                if(Fabric.isInitialized())
                    Crashlytics.logException(e);
            }
        }
        else{
            Logger.log(Log.DEBUG,TAG,"onSaveInstanceState: mapView null");
        }
        super.onSaveInstanceState(outState);
    }


    /**
     * Copies latitude and longitude of a Location into a map LatLng.
     */
    private LatLng locationToLatlng(Location location){
        LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
        return latlng;
    }


    /**
     * A fence id of 0 makes PutGeofenceTask send a POST, creating the fence; the camera moves
     * right away without waiting for the server, and the stored click point is cleared so it is
     * not reused.
     */
    @Override
    public void newGeofence(String nickname, int radius,  int geofenceStatus, int entryStatusTime, int entryStatusTo,
                                 int exitStatus, int exitStatusTime, int exitStatusTo,
                                 boolean skipAlarm, boolean skipStatusplanEntry, boolean hidden, String address, LatLng latLng){
        PutGeofenceTask createTask = new PutGeofenceTask(nickname,0,latLng, radius, geofenceStatus, entryStatusTime,
                entryStatusTo, exitStatus, exitStatusTime, exitStatusTo,
                skipAlarm, skipStatusplanEntry, hidden, address);
        createTask.execute((Void) null);
        moveToPos(latLng);
        if(bestandsdaten != null && bestandsdaten.clickLatLng != null)
            bestandsdaten.clickLatLng = null;
    }

    /**
     * Passes the existing geofenceID, so PutGeofenceTask sends a PUT to that fence instead of
     * creating one; the stored click point is cleared afterwards.
     */
    @Override
    public void changedGeofence(String nickname, int radius, int geofenceStatus, int entryStatusTime, int entryStatusTo,
                                int exitStatus, int exitStatusTime, int exitStatusTo,
                                boolean skipAlarm, boolean skipStatusplanEntry, boolean hidden, int geofenceID, String address, LatLng latLng){
            moveToPos(latLng);
            PutGeofenceTask updateTask = new PutGeofenceTask(nickname, geofenceID, latLng, radius, geofenceStatus, entryStatusTime,
                    entryStatusTo, exitStatus, exitStatusTime, exitStatusTo, skipAlarm,
                    skipStatusplanEntry, hidden, address);
            updateTask.execute((Void) null);
            if(bestandsdaten != null && bestandsdaten.clickLatLng != null)
                bestandsdaten.clickLatLng = null;
    }

    /**
     * Dialog callback that rebuilds map and list from the stored data.
     */
    @Override
    public void geofenceUpdated(){
        Logger.log(Log.DEBUG,TAG,"geofenceUpdated");
        redrawAllLocalGeofence();
    }

    /**
     * Snackbar action handler: stores latLng as the click point and opens the creation dialog; the
     * caller code is not used here.
     */
    @Override
    public void positiveReaction(int caller, LatLng latLng) {
        bestandsdaten.clickLatLng = latLng;
        showGeofenceDialog();
    }

    /**
     * The dialog is only shown while the activity is not finishing; otherwise the attempt is
     * logged and reported.
     */
    private void showGeofenceDialog(){
        Logger.log(Log.DEBUG,TAG,"showGeofenceDialog");
        DialogFragment geoFN = new GeoFenceDialogFragment();
        Logger.log(Log.DEBUG,TAG,"AppCompatActivity");
        if (! GeofenceActivity.this.isFinishing()) {
            geoFN.show(getSupportFragmentManager(), "GeoFenceDialogFragment");
        }
        else{
            Logger.log(Log.ERROR, TAG, "activity is finishing on show geofencedialog");
            if (Fabric.isInitialized())
                Crashlytics.logException(new Exception("Activity is finishing on show geofencedialog"));
        }
    }

    /**
     * Writes the permission flag into Bestandsdaten and shows the permission button only while
     * permission is missing; with no Bestandsdaten nothing changes.
     */
    private void setPermissionButton(boolean granted){
        if(bestandsdaten != null) { //zur Sicherheit, vlt. beim Stop / losschen?
            bestandsdaten.locationPermission = granted;
            if (permissionButton != null)
                permissionButton.setVisibility(bestandsdaten.locationPermission ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * When a geofence registration was left pending, GeoFenceManager is started with caller code
     * 102 and the flag is cleared so it runs once; then the fences are drawn and location updates
     * begin.
     */
    private void gotPermission(){
        setPermissionButton(true);

        if(bestandsdaten.pendingGeofence) {
            Logger.log(3, TAG, "got permission repushing Geofences now!");
            Intent geoFenceintent = new Intent( this, GeoFenceManager.class);
            geoFenceintent.putExtra("caller", 102);
            startService(geoFenceintent);
            bestandsdaten.pendingGeofence = false;
        }

        drawAllLocalGeofence();
        if (fusedLocationClient != null)
             requestLocationupdates();
         else
            Logger.log(Log.ERROR,TAG,"onRequestpermissionResult: mGoogleApi == null!");
    }

    /**
     * Requests updates every 1000 ms at balanced power accuracy, delivered on the calling thread's
     * looper; only fine location permission counts here, so a coarse-only grant logs an error and
     * requests nothing.
     */
    private void requestLocationupdates() throws SecurityException{
        if (mLocationRequest == null) {
            Logger.log(Log.VERBOSE, TAG, "locationrequest");
            mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(1000);
            mLocationRequest.setFastestInterval(1000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                fusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
            } else {
                Logger.log(Log.ERROR, TAG, "no Permission in requestLocUpdates");
            }
        }
    }


    /**
     * Only the first entry of grantResults is checked; for the combined request that is fine
     * location, so a denied background permission alone still leads to gotPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if(grantResults.length>0) {
            Logger.log(3,TAG,"RequestPermissionsResult: rQ: "+requestCode+ " "+grantResults[0]);
            switch (requestCode)
            {
                case LOCATION_PERMISSION_REQUEST:
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    {
                        gotPermission();
                    }
                    else
                    {
                        // On refusal the button is shown, a notification with id 125 on channel
                        // "divGFERROR" tells the user geofences need location, and a toast repeats
                        // it; a failing notification is only reported.
                        setPermissionButton(false);
                        try{
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"divGFERROR")
                                    .setContentTitle(this.getString(R.string.gps_perm_missing_title))
                                    .setContentText(this.getString(R.string.gps_perm_no_gps_no_gf))
                                    .setSmallIcon(R.drawable.ic_stat_name)
                                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
                            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            notificationManager.notify(125, builder.build());
                        }
                        catch(Exception e){
                            if(Fabric.isInitialized())
                                Crashlytics.logException(e);
                        }
                        Toast.makeText(GeofenceActivity.this, getString(R.string.no_location_permission), Toast.LENGTH_LONG).show();
                    }
                    break;
                default:
                    Logger.log(Log.ERROR,TAG,"Unkown RequestCode: "+requestCode);
                    break;
            }
        }
        else{
            Logger.log(Log.ERROR,TAG,"grantresultskength 0");
        }
    }

    /**
     * Shows a toast when the status is successful and logs the status code otherwise.
     */
    public void onResult(Status status) {
        if (status.isSuccess())
            Toast.makeText(this, getString(R.string.toast_geofence_added), Toast.LENGTH_SHORT).show();
        else
            Logger.log(Log.ERROR,TAG,"onResult "+status.getStatusCode());
    }

    /**
     * The map is kept in a static field so the draw and camera methods can reach it; the station
     * marker is added first and the camera moved, then the long-click and drag listeners are
     * attached.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Logger.log(3,TAG,"mapReady!");
        mapReady = true;
        GeofenceActivity.googleMap = googleMap;
        LatLng clusterLatLong = bestandsdaten.getClusterAdress();
        if(clusterLatLong != null) {
            googleMap.addMarker(new MarkerOptions().position(clusterLatLong)
                    .title("Wache").icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_house)));
            // Centres on the last known position when there is one, else on the station.
            moveToPos();
        }
        else
            Logger.log(Log.ERROR, TAG, "onMapReady: latlng/clusteradress null!");
        googleMap.setOnMapLongClickListener(this);
        googleMap.setOnMarkerDragListener(this);
        // The my-location layer needs fine or coarse permission; without either only a toast is
        // shown and the button stays visible.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED){
            Toast.makeText(this, getString(R.string.no_location_permission), Toast.LENGTH_LONG).show();
            setPermissionButton(false);
        }
        else {
            setPermissionButton(true);
            googleMap.setMyLocationEnabled(true);
            // Tapping the my-location button offers to create a fence at the last fix; returning
            // false keeps the map's default behaviour of moving the camera there.
            googleMap.setOnMyLocationButtonClickListener(() -> {

                if(mLastLngLng != null) {
                    callSnackbar(101, mLastLngLng);
                }
                return false;
            });

            drawAllLocalGeofence();
        }
    }

    /**
     * With the map available it clears every shape and marker, including the station marker, and
     * lets RedrawTask reload the data and redraw; without it the map is requested again.
     * Exceptions are only reported.
     */
    final void redrawAllLocalGeofence(){
        Logger.log(3,TAG,"redrawAllLocalGeofence");
        try {
            if (!mapReady && googleMap == null) {
                Log.e(TAG, "redraw: map not ready!");
                SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.googlemap);
                if (mapFragment != null)
                    mapFragment.getMapAsync(this);
                else
                    Logger.log(6, TAG, "mapFragemnt == null!");
            } else {
            googleMap.clear();
            new RedrawTask().execute();
            }
        }
        catch(Exception e){
            if(Fabric.isInitialized())
                Crashlytics.logException(e);
        }
    }

    /**
     * Reads the station address and fences off the UI thread and builds a new list adapter;
     * onPostExecute then draws on the map and updates the list on the UI thread.
     */
    private class RedrawTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Station address read in the background and used in onPostExecute to re-add the station
         * marker removed by googleMap.clear().
         */
        LatLng latLng;
        @Override
        protected Boolean doInBackground(Void... voids) {
                boolean success = false;
                try {
                    latLng = bestandsdaten.getClusterAdress();
                    localgeofences = bestandsdaten.getCentralUser().geoFences;
                    if( localgeofences != null && localgeofences.length >0){
                        Logger.log(3,TAG,"redraw: localgeofences length:"+localgeofences.length);
                        geofenceListRecyclerViewAdapter = new GeofenceListRecyclerViewAdapter(GeofenceActivity.this, localgeofences, geofenceFragment);
                    }
                    else{
                      Logger.log(3,TAG, "reDraw no localgeofences");
                    }
                    // Also true when there are no fences; only an exception leaves it false.
                    success = true;
                }
                catch(Exception e){
                    if(Fabric.isInitialized())
                        Crashlytics.logException(e);
                    Logger.log(6, TAG, "Redraw Exception in Worker thread: " + e.toString());
                }
                return success;
        }
        @Override
        protected void onPostExecute(final Boolean success) {
            if(success){
                Logger.log(3,TAG,"onPostExecute success");
            }
            else{
                Logger.log(6,TAG,"onPostExecute failed");
            }
            // The station marker is re-added whether or not the background step succeeded, because
            // the map was already cleared.
            if (latLng != null) {
                googleMap.addMarker(new MarkerOptions().position(latLng)
                        .title("Wache").icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_house)));
            } else
                Logger.log(6, TAG, "drawAllLocalGeofence: latlng/clusteradress null!");
            // With no fences only the station marker remains and the sheet is hidden; otherwise
            // circles and markers are drawn and the fresh adapter replaces the old one in a
            // collapsed sheet.
            if (localgeofences != null && localgeofences.length > 0) {
                drawAllLocalGeofence();
                if (recyclerView != null && geofenceListRecyclerViewAdapter != null) {
                    recyclerView.setAdapter(geofenceListRecyclerViewAdapter);
                    if (bottomSheetBehavior != null)
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    else
                        Log.e(TAG, "bSB null in IF runOnUi!");
                }
                else {
                    Log.e(TAG, "expandableListView == null or geofenceListRecyclerVA == null in runOnUi!");
                }
            }
            else {
                if (bottomSheetBehavior != null)
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                else
                    Log.e(TAG, "bSB null in ELSE runOnUi!");
            }
        }
    }


    /**
     * Draws one circle and one marker per fence; needs mapReady, otherwise it asks the map
     * fragment for the map again. Fences are loaded from Bestandsdaten only if the cache is still
     * null.
     */
    private void drawAllLocalGeofence(){

        if (mapReady) {
            // A fresh map, so only markers drawn in this pass can be looked up; this method does
            // not clear the map itself, redrawAllLocalGeofence does that first.
            markerMap = new HashMap<Marker, GeoFence>();
            if(localgeofences == null)
                localgeofences = bestandsdaten.getCentralUser().geoFences;

            if (localgeofences != null) {
                for (final GeoFence fence : localgeofences) {

                    LatLng latLng = new LatLng(fence.lat, fence.lng);
                    // Hidden fences get a grey fill with alpha 20 of 255, about 8% opacity, and a
                    // dark grey outline; visible ones take the fill colour from the entry status
                    // at alpha 80, about 31%, and the outline colour from the exit status.
                    if (fence.hidden) {
                        googleMap.addCircle(new CircleOptions().center(latLng).radius(fence.radius)
                                .fillColor(ColorUtils.setAlphaComponent(Color.GRAY, 20))
                                .strokeColor(Color.DKGRAY)
                                .strokeWidth(8));
                    }
                    else {
                        googleMap.addCircle(new CircleOptions().center(latLng).radius(fence.radius)
                                .fillColor(ColorUtils.setAlphaComponent(bestandsdaten.getColorResourceFromStatusWithID(fence.entryStatusID), 80))
                                .strokeColor(bestandsdaten.getColorResourceFromStatusWithID(fence.exitStatusID))
                                .strokeWidth(8));
                    }
                    googleMap.setOnInfoWindowClickListener(marker1 -> {
                        GeoFence geoO = markerMap.get(marker1);
                        if (geoO != null) {
                            double latdiff = Math.abs(geoO.lat - latLng.latitude);
                            double lngdiff = Math.abs(geoO.lng - latLng.longitude);

                            if ((latdiff < 0.005) && (lngdiff < 0.005)) {
                                Bundle dialogStrings = new Bundle();
                                dialogStrings.putInt("geofenceID", geoO.id);
                                DialogFragment geoFN2 = new GeoFenceEditDialogFragment();
                                geoFN2.setArguments(dialogStrings);
                                geoFN2.show(getSupportFragmentManager(), "GeoFenceEditDFragment");
                            }
                        }
                    });
                    // The marker carries the fence text as its title and can be dragged only if
                    // the fence is editable; it is registered in markerMap so later clicks and
                    // drags find the fence.
                    Marker mark = googleMap.addMarker(new MarkerOptions().position(latLng).title(fence.text).draggable(fence.editable));
                    markerMap.put(mark, fence);
                }
            }
            else
                Logger.log(Log.ERROR, TAG, "redraw, localgeofences still null!");
        }
        else {
            Logger.log(6,TAG,"drawAll map not ready!");
            SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.googlemap);
            if( mapFragment != null)
                mapFragment.getMapAsync(this);
            else
                Logger.log(Log.ERROR,TAG,"mapFragemnt == null!");
        }
    }

    /**
     * Checks permission every time the activity becomes visible, so a permission granted while the
     * user was away is picked up.
     */
    @Override
    public void onStart() {
        super.onStart();
        Logger.log(3,TAG,"onStarted");
        permission();
    }

    /**
     * Forwards the pause to MapView and stops location updates so none arrive while the activity
     * is in the background.
     */
    @Override
    public void onPause(){
        Logger.log(3,TAG,"onPause");
        if(mapView != null){
            try {
                mapView.onPause();
            }
            catch (Exception e){
                if(Fabric.isInitialized())
                    Crashlytics.logException(e);
            }

        }
        if(fusedLocationClient != null)
            fusedLocationClient.removeLocationUpdates(mLocationCallback);
        super.onPause();
    }

    /**
     * Forwards destruction to MapView; failures are only reported to Crashlytics.
     */
    @Override
    public void onDestroy(){
        Logger.log(3,TAG,"onDestroy");
        try{
            if(mapView != null)
                mapView.onDestroy();}
        catch(Exception e){
            if(Fabric.isInitialized())
                Crashlytics.logException(e);
        }
        super.onDestroy();
    }


    /**
     * Passes low-memory events on to MapView as its lifecycle requires.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if(mapView != null)
            mapView.onLowMemory();
    }


    @Override
    public void onStop(){
        super.onStop();
        Logger.log(3,TAG,"onStop");
    }

    /**
     * Shortcut that prefers the user's current position.
     */
    private void moveToPos(){
        moveToPos(true);
    }

    /**
     * Zoom level 14 for both targets; without a current fix it falls back to the station address.
     * If the map is not ready it only requests the map, and the move itself is not repeated,
     * though onMapReady does its own move.
     */
    private void moveToPos(boolean currentLocation){
        if(mapReady) {
            Logger.log(3, TAG, "moveToPos()");
            CameraPosition cpos;
            if(currentLocation && mLastLngLng != null )
                    cpos =  CameraPosition.builder().target(mLastLngLng).zoom(14).build();
            else
                 cpos = CameraPosition.builder().target(bestandsdaten.getClusterAdress()).zoom(14).build();

            googleMap.moveCamera(
                    CameraUpdateFactory.newCameraPosition(cpos));
        }
        else{
            Logger.log(3,TAG,"move to post map not ready!");
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.googlemap);
            if( mapFragment != null)
                mapFragment.getMapAsync(this);
            else
                Logger.log(Log.ERROR, TAG, "mapFragemnt == null!");
        }
    }

    //für create
    private void moveToPos(LatLng latLong){

        // Centres on the given point at zoom 14, used after creating or changing a fence; same
        // not-ready handling as the other overloads.
        if(mapReady) {
            Logger.log(3, TAG, "moveToPos()");
            CameraPosition cpos = CameraPosition.builder().target(latLong).zoom(14).build();

            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cpos));
        }
        else{
            Logger.log(3,TAG,"move to post map not ready!");
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.googlemap);
            if( mapFragment != null)
                mapFragment.getMapAsync(this);
            else
                Logger.log(Log.ERROR, TAG, "mapFragemnt == null!");
        }

    }

    /**
     * Looks the fence up by id in Bestandsdaten and centres on it at zoom 14; unlike the other
     * overloads it does not request the map when it is not ready, it only logs.
     */
    private void moveToPos(int id){

        if(mapReady) {
            Logger.log(3, TAG, "moveToPos() id:"+id);
            GeoFence geof = bestandsdaten.getGeofenceWithID(id);
            if(geof != null){
                LatLng latLong = new LatLng(geof.lat,geof.lng);
                CameraPosition cpos = CameraPosition.builder().target(latLong).zoom(14).build();
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cpos));
            }
            else{
                Logger.log(6, TAG, "GeoFence null in moveToPos");
            }
        }
        else{
            Logger.log(3,TAG,"move to post map not ready!");
        }
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        // a long click close to an existing geofence edits it instead of creating a new one
        if(markerMap != null ) {
            Set<Marker> set = markerMap.keySet();
            for (Marker marker : set) {
                GeoFence geoO = markerMap.get(marker);
                double latdiff = Math.abs(geoO.lat - latLng.latitude);
                double lngdiff = Math.abs(geoO.lng - latLng.longitude);

                if ((latdiff < 0.005) && (lngdiff < 0.005)) {
                    Bundle dialogStrings = new Bundle();
                    dialogStrings.putInt("geofenceID", geoO.id);
                    DialogFragment geoFN2 = new GeoFenceEditDialogFragment();
                    geoFN2.setArguments(dialogStrings);
                    try {
                        geoFN2.show(getSupportFragmentManager(), "GeoFenceEditDFragment");
                    }
                    catch(IllegalStateException isE){
                        if(Fabric.isInitialized())
                            Crashlytics.logException(isE);
                        Toast.makeText(this, "Fehler 54, nochmal versuchen", Toast.LENGTH_LONG).show();
                    }
                    return;
                }
            }
        }
        //nur wenn nix da war:
        bestandsdaten.setClickLatLng( latLng);
        showGeofenceDialog();
    }

    @Override
    public void onMapClick(LatLng latLng) {
        Logger.log(3,TAG,"onMapClick");
        callSnackbar(303,latLng);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    /**
     * Private overload that forwards a caller code and point to latLngSnackbar.
     */
    private void callSnackbar(int caller, LatLng latLng){
        latLngSnackbar(caller,latLng);
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    /**
     * Remembers which fence is being dragged; without markerMap nothing is recorded.
     */
    @Override
    public void onMarkerDragStart(Marker marker) {
        if(markerMap != null)
            mDraggedGeoFence = markerMap.get(marker);
        else
            Logger.log(6,TAG,"markerMap Null on onMarkerDragStart");
    }

    /**
     * Asks for confirmation after a drag; saving hands the new position to
     * GeofenceActivityClosure2, cancelling redraws from the stored data, which puts the marker
     * back at its saved position.
     */
    @Override
    public void onMarkerDragEnd(final Marker marker) {
        Logger.log(3,TAG,"onMarkerDragEnd");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The position is read when the drag ends, so the dialog buttons use that point even if
        // the marker changes later.
        LatLng pos = marker.getPosition();
        Logger.log(3,TAG,"marker pos: "+pos.latitude+" / "+pos.longitude);
        builder.setMessage(R.string.geofence_drag_message)
                .setTitle(R.string.geofence_drag_title);
        builder.setPositiveButton(R.string.geofence_save, (dialogInterface, i) ->
                new GeofenceActivityClosure2(this, pos).start());

        builder.setNegativeButton(R.string.cancel, (dialog, id) ->
                // User cancelled the dialog
                redrawAllLocalGeofence());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Any type above 0 also makes the snackbar stay until replaced, so types 1 and 2 show
     * indefinitely and type 0 for the long duration.
     */
    public void callSnackbar(String text, int type){
        snackbarMessage(text,type,type>0);
    }

    /**
     * Type 0, 1 and 2 each pick a colour resource for the text, any other value uses text_on_dark;
     * the action flag only chooses between LENGTH_INDEFINITE and LENGTH_LONG and adds no button.
     */
    public void snackbarMessage(String text, int type, boolean action){
        int color;
        switch(type) {
            case 0:
                color = ContextCompat.getColor(this, R.color.div12);
                break;
            case 1:
                color = ContextCompat.getColor(this, R.color.div20);
                break;
            case 2:
                color = ContextCompat.getColor(this, R.color.div1);
                break;
            default:
                color = ContextCompat.getColor(this, R.color.text_on_dark);
                break;
        }
        if(snachbarposition != null) {
            Snackbar snack = Snackbar.make(snachbarposition, text, (action? Snackbar.LENGTH_INDEFINITE:  Snackbar.LENGTH_LONG));
            View view = snack.getView();
            // Recolours the material snackbar's own text view, looked up by its id inside the
            // snackbar view.
            TextView tv = view.findViewById(R.id.snackbar_text);
            tv.setTextColor(color);
            snack.show();
        } else
            Logger.log(3,"snackbar","snackbar Message snackbarposition == null");
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog, String title, int radius, int entryStatus,
                                      int entryStatusTime, int entryStatusTo, int exitStatus, int exitStatusTime,
                                      int exitStatusTo, boolean skipAlarm, boolean skipStatusplanEntry,
                                      boolean hidden, int geofenceID, String address, LatLng latLng) {
        //add geofence
        Logger.log(3,TAG,"onDialogPositiveClick ");
        // Checks run in a fixed order: a position, a non-empty title, a radius above 45, then at
        // least one non-zero status; the first failure shows its error snackbar and stops. A
        // radius of 45 is rejected, 46 passes.
        if(latLng != null){
            boolean nameempty = title.isEmpty();
            boolean rightRadius = radius > 45;
            if(!nameempty){
                if(rightRadius){
                    if(entryStatus != 0 || exitStatus != 0 ) {

                        // A positive geofenceID means an edit: the success snackbar is shown
                        // immediately, before the server answers, then the PUT starts; 0 or below
                        // means a new fence.
                        if(geofenceID > 0){
                            snackbarMessage(getString(R.string.snackbar_geofence_updated),0,false);
                            changedGeofence(title,radius,entryStatus,entryStatusTime,entryStatusTo,
                                    exitStatus, exitStatusTime, exitStatusTo,
                                    skipAlarm,skipStatusplanEntry,
                                    hidden,geofenceID,address,latLng);

                            // Tells GeoFenceManager about the changed fence with caller code 406;
                            // the geoId extra here is a String built from the id, while the delete
                            // path puts an int.
                            Intent geoFenceintent = new Intent(this, GeoFenceManager.class);
                            geoFenceintent.putExtra("caller", 406);
                            geoFenceintent.putExtra("geoId", "DIVERA"+geofenceID);
                            startService(geoFenceintent);
                        }
                        else
                            newGeofence(title,radius,entryStatus,entryStatusTime,entryStatusTo, exitStatus, exitStatusTime, exitStatusTo, skipAlarm,skipStatusplanEntry, hidden, address, latLng);
                    }
                    else{
                        Logger.log(3,TAG,"both Status zero!");
                        String message = getString(R.string.snackbar_geofence_error_no_status);
                        snackbarMessage(message,2,true);
                    }
                }
                else {
                    Log.e(TAG, "radius aus dem Geofence Dialog <= 0!");
                    String message = getString(R.string.snackbar_geofence_error_radius);
                    snackbarMessage(message,2,true);
                }
            }
            else {
                Log.e(TAG, "Name aus dem Geofence Dialog empty!");
                String message = getString(R.string.snackbar_geofence_error_name);
                snackbarMessage(message,2,true);
            }
        }
        else{
            Logger.log(6,TAG,"latlng null!");
            }
    }

    @Override
    public void onDialogNeutralClick(DialogFragment dialog, int id) {
        Logger.log(3,TAG,"onDialogNeutralClick: do nothing");
    }

    /**
     * Deletion only runs for a positive id: GeoFenceManager is started with caller code 404, an
     * indefinite "updating" snackbar appears, and a background thread sends the request.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog, int id, final int geoId) {

        //delete geofence
        Logger.log(3,TAG,"onDialogNegClick: id"+geoId);
        if(geoId > 0) {
            Intent geoFenceintent = new Intent(this, GeoFenceManager.class);
            geoFenceintent.putExtra("caller", 404);
            geoFenceintent.putExtra("geoId", geoId);
            startService(geoFenceintent);
            String updMessage = getString(R.string.snackbar_geofences_updating_text);
            snackbarMessage(updMessage,1,true);
            Thread t = new Thread() {
                public void run() {
                    try {
                        ServiceHandler sh = new ServiceHandler(getApplicationContext());
                        String url = "https://www.api-service.example/api/v2/user-cluster-relation-geofences/" + geoId;
                        // The request has a null body; a 200 or 204 answer counts as deleted and
                        // triggers a pull of fresh data before the UI update.
                        Pair<String, Integer> response = sh.makeServiceCallWithKey(url, null, 4);
                        if (response.second == 200 || response.second == 204) {
                            sh.pull();
                            // Views may only be touched on the UI thread, so both outcomes redraw
                            // through runOnUiThread and replace the updating snackbar with a
                            // result message.
                            GeofenceActivity.this.runOnUiThread(() -> {
                                GeofenceActivity.this.geofenceUpdated();
                                String message = GeofenceActivity.this.getString(R.string.snackbar_geofence_updated);
                                GeofenceActivity.this.snackbarMessage(message, 0, false);
                            });
                        } else {
                            GeofenceActivity.this.runOnUiThread(() -> {
                                GeofenceActivity.this.geofenceUpdated();
                                String message = GeofenceActivity.this.getString(R.string.snackbar_geofence_error_update);
                                GeofenceActivity.this.snackbarMessage(message, 2, true);
                            });
                        }
                    } catch (Exception e) {
                        // An exception here is only logged, so no result snackbar replaces the
                        // updating one.
                        Logger.log(Log.ERROR, TAG, "DELETE Exception in Worker thread: " + e.toString());
                    }
                }
            };
            t.start();
        }
    }

    /**
     * Sends one fence to the API off the UI thread: the fields are wrapped in JSON, id 0 leads to
     * a POST to the collection, a positive id to a PUT on that fence. Only HTTP 200 counts as
     * success, after which local data is pulled again and onPostExecute redraws.
     */
    protected class PutGeofenceTask extends AsyncTask<Void,Void,Boolean>
    {

        String name;
        LatLng location;
        int id;
        int radius;
        int entryStatus;
        int exitStatus;
        boolean skipAlarm;
        boolean skipStatusplan;
        boolean hidden;
        int entryStatusTime;
        int entryStatusTo;
        int exitStatusTime;
        int exitStatusTo;
        String address;

        /**
         * Copies the dialog values; a geofenceId of 0 marks a new fence, and the POST branch later
         * replaces it with the id from the server.
         */
        PutGeofenceTask(String title, int geofenceId, LatLng latLng, int rad, int enStatus, int enStatusTime, int enStatusTo,
                        int exStatus, int exStatusTime, int exStatusTo,
                        boolean skAla, boolean skStap, boolean hid, String address){
            this.name = title;
            this.location = latLng;
            this.radius = rad;
            this.entryStatus = enStatus;
            this.exitStatus = exStatus;
            this.skipAlarm = skAla;
            this.skipStatusplan = skStap;
            this.hidden = hid;
            this.entryStatusTime = enStatusTime;
            this.entryStatusTo = enStatusTo;
            this.exitStatusTime = exStatusTime;
            this.exitStatusTo = exStatusTo;
            this.address = address;
            id = geofenceId;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean success = false;
            ServiceHandler sh = new ServiceHandler(GeofenceActivity.this);
            // A JSONException while building the body is logged and reported, and the request
            // below still goes out with whatever mainO holds.
            JSONObject mainO = new JSONObject();
            try {
                JSONObject jgeo = new JSONObject();
                jgeo.put("title", name);
                jgeo.put("lat", location.latitude);
                jgeo.put("lng", location.longitude);
                jgeo.put("radius", radius);
                jgeo.put("entry_status_id", entryStatus );
                jgeo.put("entry_reset_time", entryStatusTime );
                jgeo.put("entry_reset_to", entryStatusTo );
                jgeo.put("exit_status_id", exitStatus);
                jgeo.put("exit_reset_time", exitStatusTime );
                jgeo.put("exit_reset_to", exitStatusTo );
                jgeo.put("alarm_skip", skipAlarm );
                jgeo.put("statusplan_skip", skipStatusplan );
                jgeo.put("hidden", hidden );
                jgeo.put("address", address );
                // The fence object is nested under "UserClusterRelationGeofence" in the request
                // body.
                mainO.put("UserClusterRelationGeofence", jgeo);
            } catch (JSONException e) {
                Logger.log(6,TAG,"JSON 5 "+e.toString());
                if(Fabric.isInitialized())
                    Crashlytics.logException(e);
            }
                try {
                    if(id > 0){
                        Pair<String, Integer> response = null;
                        response = sh.makeServicePutCallWithKey("https://www.api-service.example/api/v2/user-cluster-relation-geofences/" + id ,mainO);
                        if (response != null) {
                            // Only status 200 is success for an update; 204 or any other code
                            // shows the transfer-error snackbar and logs the code and body.
                            if (response.second == 200)
                            {
                                Logger.log(3,TAG,"success: "+response.first);
                                success = true;
                                // Pulling refreshes Bestandsdaten before onPostExecute, so the
                                // redraw shows the updated fence.
                                sh.pull(GeofenceActivity.this);
                            } else {
                                callSnackbar(GeofenceActivity.this.getString(R.string.snackbar_geofence_trans_err), 2);
                                Logger.log(Log.ERROR,TAG,"Push/Put Geofence failed! " + response.second +" m:"+response.first);
                            }
                        } else {
                            callSnackbar(GeofenceActivity.this.getString(R.string.snackbar_geofence_trans_err), 2);
                            if (Fabric.isInitialized())
                                Crashlytics.logException(new NullPointerException("response"));
                        }
                    } else {
                        Pair<String, Integer> response = sh.makeServicePostCallWithKey("https://www.api-service.example/api/v2/user-cluster-relation-geofences",mainO);
                        if (response != null) {
                            if (response.second == 200)
                            {
                                try {
                                    Logger.log(3,TAG,"response: "+response.first);
                                    JSONObject responsejO = new JSONObject(response.first);
                                    JSONObject dataObject = responsejO.getJSONObject("data");
                                    // The new id is read from the "data" object of the reply; for
                                    // a body {"data":{"id":17}} the task's id becomes 17.
                                    id = dataObject.getInt("id");
                                    success = true;
                                    sh.pull(GeofenceActivity.this);
                                } catch (JSONException e) {
                                    Logger.log(Log.ERROR, TAG, "JSON 2: " + e.toString());
                                    if (Fabric.isInitialized())
                                        Crashlytics.logException(e);
                                }
                            } else {
                                callSnackbar(GeofenceActivity.this.getString(R.string.snackbar_geofence_trans_err), 2);
                                Logger.log(Log.ERROR,TAG,"Push/Put Geofence failed! " + response.second +" m:"+response.first);
                            }
                        } else {
                            callSnackbar(GeofenceActivity.this.getString(R.string.snackbar_geofence_trans_err), 2);
                            if (Fabric.isInitialized())
                                Crashlytics.logException(new NullPointerException("response"));
                        }
                    }
                }

            catch (IllegalStateException e){
                if (Fabric.isInitialized())
                    Crashlytics.logException(e);
                Logger.log(6,TAG,"ISE "+e.toString());
            }
            return success;
        }

        /**
         * Redraws only after success; failures were already shown by snackbars from
         * doInBackground, so only a log line is added here.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            if(success){
                redrawAllLocalGeofence();
            }
            else{
                Logger.log(6,TAG,"PutGeoFenceTask failed");
            }
        }

    }
}
