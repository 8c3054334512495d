/*
 * Shows the user's geofences on a Google map and in a bottom-sheet list, lets the user create,
 * edit or move them, and sends creations and edits to a web API. The lifecycle runs onAttach (host
 * listener), onCreate (shared data and location client), onCreateView (list and permission check),
 * onViewCreated (MapView and async map request), then onMapReady, which draws the home marker, the
 * geofence circles and the markers. Map gestures and list clicks open create or edit dialogs,
 * whose results arrive through newGeofence and changedGeofence; these run PutGeofenceTask, and its
 * success triggers redrawAllLocalGeofence and RedrawTask. Most state, including the map, the
 * marker-to-geofence map and the last device position, lives in static fields, so it is shared by
 * all instances and outlives a single view.
 */
package com.norvivan.androidapp.activity.settings;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.adapter.GeofenceListRecyclerViewAdapter;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.listener.GeofenceFragmentInterface;
import com.norvivan.androidapp.listener.OnFragmentInteractionListener;
import com.norvivan.androidapp.models.GeoFence;
import com.norvivan.androidapp.service.GeoFenceManager;
import com.norvivan.androidapp.service.ServiceHandler;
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

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings fragment for geofence/local alarm
 */
public class GeofenceFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMapLongClickListener
        ,GoogleMap.OnMapClickListener, GeofenceFragmentInterface, GoogleMap.OnMarkerDragListener
        , GoogleMap.OnMarkerClickListener, GeofenceListRecyclerViewAdapter.AdapterCallback{
    private final static String TAG = "GeofenceFragment";
    private final static String BUNDLE_KEY_MAP_STATE = "mapData";
    private final static int LOCATION_PERMISSION_REQUEST = 369;
    /**
     * Shared app data from Bestandsdaten.getInstance, assigned in onCreate. It supplies the
     * cluster address, the central user's geofences, the pending click position and the permission
     * flags. Most methods dereference it without a null check, so onCreate must run first.
     */
    private static Bestandsdaten bestandsdaten;
    /**
     * Cached geofence array of the central user. It is filled in onCreateView and RedrawTask, and
     * lazily in drawAllLocalGeofence when still null. The list toggle button reads it to decide
     * whether the sheet may open.
     */
    private static GeoFence[] localgeofences;
    /**
     * Set to true in onMapReady and never set back to false in this class. The moveToPos variants
     * and drawAllLocalGeofence use it to choose between drawing now and asking for the map
     * asynchronously.
     */
    private static boolean mapReady = false;
    /**
     * Map handle stored by onMapReady; every drawing and camera call goes through it once mapReady
     * is true.
     */
    private static GoogleMap googleMap;
    /**
     * Host activity cast in onAttach and cleared in onDetach. It is used for snackbars, for
     * hookListener and as the argument to ServiceHandler.pull.
     */
    static OnFragmentInteractionListener mListener = null;
    /**
     * Geofence whose marker is being dragged, recorded in onMarkerDragStart from markerMap.
     */
    static GeoFence mDraggedGeoFence;
    /**
     * Maps each drawn marker to its geofence so that taps, info-window clicks and drags can be
     * traced back to the data. drawAllLocalGeofence replaces it with a new map on each call.
     */
    private static Map<Marker, GeoFence> markerMap;
    /**
     * Latest device position from mLocationCallback; it stays null until the first fix arrives,
     * and the camera code then falls back to the cluster address.
     */
    private static LatLng mLastLngLng;
    /**
     * Built once by requestLocationupdates; while it is non-null, that method builds and registers
     * nothing.
     */
    private LocationRequest mLocationRequest;
    private static MapView mapView;
    private static BottomSheetBehavior bottomSheetBehavior;
    private static RecyclerView recyclerView;
    /**
     * Lazily created instance handed out by getInstance.
     */
    private static GeofenceFragment instance = null;
    private static RecyclerView.LayoutManager mLayoutManager;
    private static GeofenceListRecyclerViewAdapter geofenceListRecyclerViewAdapter;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Self reference set in onCreate and passed to each GeofenceListRecyclerViewAdapter as its
     * AdapterCallback.
     */
    private GeofenceFragment geofenceFragment;
    /**
     * Shown while location permission is missing and hidden once it is granted; a click re-runs
     * permission().
     */
    private Button permissionButton;

    /**
     * mLocationCallback from Google API
     */
    private LocationCallback mLocationCallback = new LocationCallback() {
        /**
         * Handles received location
         *
         * @param locationResult
         */
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // A result can carry several fixes, and each loop pass overwrites mLastLngLng, so the
            // last location in the list is the one kept.
            for (Location location : locationResult.getLocations()) {
                mLastLngLng = locationToLatlng(location);
            }
        }
    };

    /**
     * Returns the static instance and creates it on the first call. The public constructor can
     * still make further instances, and those share all the static fields.
     */
    public static GeofenceFragment getInstance() {
        if (instance == null)
            instance = new GeofenceFragment();
        return instance;
    }

    public GeofenceFragment() {
        Logger.log(Log.DEBUG, TAG, "new GeofenceFragment");
    }

    /**
     * Callback from the list adapter. It acts only when the fragment is added, has an activity and
     * the fragment manager has not saved its state, because showing a DialogFragment after the
     * state is saved throws IllegalStateException. Each failed guard is logged and reported to
     * Crashlytics as a NullPointerException instead of being thrown.
     */
    @Override
    public void onMethodCallback(int action, int geofenceID) {
        if (isAdded()) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                if (fragmentManager != null && !fragmentManager.isStateSaved()) {
                    switch (action) {
                        // Long click on a row: opens the edit dialog and passes the geofence ID
                        // under "geofenceID", the same key the map long-click and info-window
                        // paths use.
                        case 892: // long click on list item
                            Bundle args = new Bundle();
                            args.putInt("geofenceID", geofenceID);
                            DialogFragment geoFenceEditDialogFragment = new GeoFenceEditDialogFragment();
                            geoFenceEditDialogFragment.setArguments(args);
                            geoFenceEditDialogFragment.show(fragmentManager, "GeoFenceEditDFragment");
                            break;
                        // Short click on a row only moves the camera to that geofence.
                        case 891: // click on list item
                            Logger.log(Log.DEBUG, TAG, "shortClick" + geofenceID);
                            moveToPos(geofenceID);
                            break;
                        default:
                            Logger.log(Log.ERROR, TAG, "onMethodCallback. unkown click:" + action);
                    }
                } else {
                    Logger.log(Log.ERROR, TAG, "onMethodCallback " + (fragmentManager == null? "fragmentManager null":"statesaved"));
                    if (Fabric.isInitialized()) {
                        Crashlytics.logException(new NullPointerException("onMethodCallback " + (fragmentManager == null? "fragmentManager null":"statesaved")));
                    }
                }
            } else {
                Logger.log(Log.ERROR, TAG, "onMethodCallback, no activity!");
                if (Fabric.isInitialized()) {
                    Crashlytics.logException(new NullPointerException("no activity!"));
                }
            }
        } else {
            Logger.log(Log.ERROR, TAG, "onMethodCallback, not added!");
            if (Fabric.isInitialized()) {
                Crashlytics.logException(new NullPointerException("not added!"));
            }
        }
    }

    @Override
    public void onResume() {
        // A MapView must receive the host's lifecycle calls. A failure here is reported so that
        // the rest of onResume still runs.
        super.onResume();
        try {
            if (mapView != null) {
                mapView.onResume();
            }
        } catch (Exception e) {
            if (Fabric.isInitialized()) {
                Crashlytics.logException(e);
            }
        }
        Logger.log(Log.DEBUG, TAG, "onResumed");
    }

    /**
     * Check permissions and keep pushing button/ ask for permission in certain occasions
     */
    private void permission () {
        Context context = getContext();
        if (context != null) {
            boolean permitted = true;
            boolean permittedBackground = true;
            permitted = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (permitted) { //if coarse granted check android 10 and higher for background
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    permittedBackground = ActivityCompat.checkSelfPermission(context,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
                } else {
                    permittedBackground = true;
                }
                // The button state is set from the background result before any request, so it
                // stays visible until the user grants the permission.
                setPermissionButton(permittedBackground);
                if (permittedBackground) {
                    gotPermission();
                } else {
                    if (getActivity() != null)
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, LOCATION_PERMISSION_REQUEST);
                }
            } else {
                // Asks for fine and background location in one dialog; onRequestPermissionsResult
                // then looks only at the first entry, the fine permission.
                if (getActivity() != null)
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION
                            , Manifest.permission.ACCESS_BACKGROUND_LOCATION}, LOCATION_PERMISSION_REQUEST);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log(Log.DEBUG, TAG, "onCreateViewed");
        // Runs on every view creation. The static view fields are overwritten here, so they always
        // point at the newest view.
        View view = inflater.inflate(R.layout.fragment_geofence, container, false);
        recyclerView = view.findViewById(R.id.bottom_recycler_view);
        // BottomSheetBehavior.from needs the list to be a child of a CoordinatorLayout with a
        // bottom-sheet behavior, otherwise it throws.
        bottomSheetBehavior = BottomSheetBehavior.from(recyclerView);
        permissionButton = view.findViewById(R.id.button_permission);
        // The permission check runs as soon as the button exists. It runs again on each button
        // click and in onStart.
        permission();
        permissionButton.setOnClickListener(v -> {
            permission();
        });
        AppCompatImageButton GeofenceList = view.findViewById(R.id.GeofenceList);
        GeofenceList.setOnClickListener(v -> {
            // The toggle works only when there are geofences. For example, with an empty array a
            // click is ignored and the sheet stays hidden.
            if (localgeofences != null && localgeofences.length > 0) {
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

        // Any exception while loading the list is reported, and the view is still returned,
        // without an adapter.
        try {
            localgeofences = bestandsdaten.getCentralUser().geoFences;
            mLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            // A non-empty list gets an adapter and a collapsed sheet. An empty list hides the
            // sheet, so there is no empty panel to pull up.
            if (localgeofences.length > 0) {
                Logger.log(Log.DEBUG, TAG, "localgeofences: " + localgeofences.length);
                recyclerView.setAdapter(new GeofenceListRecyclerViewAdapter(getActivity(), localgeofences, geofenceFragment));
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            } else {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                Logger.log(Log.DEBUG, TAG, "no localgeofences");
            }
        } catch (Exception e) {
            if (Fabric.isInitialized()) {
                Crashlytics.logException(e);
            }
        }
        AppCompatImageButton clusterLocationButton = view.findViewById(R.id.clusterLocButton);
        if (clusterLocationButton != null) {
            clusterLocationButton.setOnClickListener(v -> {
                // moveToPos(false) ignores the device position and centers on the cluster address,
                // then mode 202 and that address go to the host snackbar.
                moveToPos(false);
                callSnackbar(202, bestandsdaten.getClusterAdress());
            });
            // A long press on the cluster button starts a new geofence at the cluster address.
            // Returning true consumes the press, so no short click follows.
            clusterLocationButton.setOnLongClickListener(v -> {
                bestandsdaten.setClickLatLng(bestandsdaten.getClusterAdress());
                showGeofenceDialog();
                return true;
            });
        } else {
            Logger.log(Log.ERROR, TAG, "clusterLocationButton == Null!!");
        }
        // Registers this fragment with the host. Without a listener the view still works, but
        // snackbars and hooks are skipped.
        if (mListener != null) {
            mListener.hookListener(this);
        } else {
            if (Fabric.isInitialized()) {
                Crashlytics.logException(new NullPointerException("mListener"));
            }
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mapView = (MapView) view.findViewById(R.id.googlemap);
        // The map state is kept in a nested bundle under BUNDLE_KEY_MAP_STATE, the same key
        // onSaveInstanceState writes. On a first creation it is null.
        Bundle mapViewSavedInstanceState = savedInstanceState != null ? savedInstanceState.getBundle(BUNDLE_KEY_MAP_STATE) : null;
        mapView.onCreate(mapViewSavedInstanceState);
        // The map arrives later in onMapReady. Until then mapReady stays false and the camera and
        // draw calls fall back to asking for the map.
        mapView.getMapAsync(this);
    }

    @Override
    public void onAttach(Context context) {
        // The host must implement OnFragmentInteractionListener, otherwise attaching fails with a
        // RuntimeException.
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException((context.toString() + " must implement OnFragmentInteractionListener"));
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The MapView writes into its own bundle so that its keys stay apart from the fragment's.
        // A NullPointerException from the map is reported, and the fragment state is still saved.
        Bundle mapViewSaveState = new Bundle();
        if (mapView != null) {
            try {
                mapView.onSaveInstanceState(mapViewSaveState);
                outState.putBundle(BUNDLE_KEY_MAP_STATE, mapViewSaveState);
            } catch (NullPointerException e) {
                if (Fabric.isInitialized()) {
                    Crashlytics.logException(e);
                }
            }
        } else {
            Logger.log(Log.DEBUG, TAG, "onSaveInstanceState: mapView null");
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        // Clears the static listener. After that, callSnackbar does nothing instead of reaching a
        // detached activity.
        super.onDetach();
        Logger.log(Log.DEBUG, TAG, "onDetached;");
        if (mListener != null) {
            mListener = null;
        }
    }

    @Override
    public void newGeofence(String geofenceName, int radius, int entryStatus, int entryStatusTimer, int EStatusTo, int exitStatus, int exitStatusTimer, int ExStatusTo, boolean noAlarm, boolean noOpta, boolean hidden, String address, LatLng latLng) {
        // ID 0 makes PutGeofenceTask use the POST (create) path. The task runs in the background
        // while the camera moves to the new point at once.
        PutGeofenceTask pg = new PutGeofenceTask(geofenceName, 0, latLng, radius, entryStatus, entryStatusTimer, EStatusTo, exitStatus, exitStatusTimer, ExStatusTo, noAlarm, noOpta, hidden, address);
        pg.execute((Void) null);
        moveToPos(latLng);
        // Clears the stored click position after queuing, so a stale tap point is not left in the
        // shared data.
        if (bestandsdaten != null && bestandsdaten.clickLatLng != null) {
            bestandsdaten.clickLatLng = null;
        }
    }

    @Override
    public void changedGeofence(String newName, int newRadius, int entryStatusID, int destinationEntryID, int timeOutEntryID, int exitStatusID, int destinationExitID, int timeOutExitID, boolean isAlarmDisabled, boolean isStatusplanDisabled, boolean isHidden, int GeofenceID, String address, LatLng markerLatLng) {
        moveToPos(markerLatLng);
        // A positive GeofenceID makes the task send a PUT to that geofence's URL. As in
        // newGeofence, the stored click position is cleared afterwards.
        PutGeofenceTask pg = new PutGeofenceTask(newName, GeofenceID, markerLatLng, newRadius, entryStatusID, destinationEntryID, timeOutEntryID, exitStatusID, destinationExitID, timeOutExitID, isAlarmDisabled, isStatusplanDisabled, isHidden, address);
        pg.execute((Void) null);
        if (bestandsdaten != null && bestandsdaten.clickLatLng != null) {
            bestandsdaten.clickLatLng = null;
        }
    }

    @Override
    public void geofenceUpdated() {
        Logger.log(Log.DEBUG, TAG, "geofenceUpdated");
        // Redraws only while the fragment is added, since the redraw path uses the fragment
        // manager and the activity.
        if (isAdded()) {
            redrawAllLocalGeofence();
        }
    }

    @Override
    public void positiveReaction(int callerCode, LatLng latlng) {
        // Stores the confirmed point as the shared click position before opening the create
        // dialog.
        bestandsdaten.clickLatLng = latlng;
        showGeofenceDialog();
    }

    /**
     * Dialog for creating a new geofence
     */
    private void showGeofenceDialog() {
        Logger.log(Log.DEBUG, TAG, "showGeofenceDialog");
        DialogFragment newFragment = new GeoFenceDialogFragment();
        Activity activity = getActivity();
        if (activity == null) {
            if (Fabric.isInitialized()) {
                Crashlytics.logException(new NullPointerException());
            }
        } else if (activity instanceof AppCompatActivity) {
            Logger.log(Log.DEBUG, TAG, "AppCompatActivity");
            if (!activity.isFinishing()) {
                newFragment.show(((AppCompatActivity) activity).getSupportFragmentManager(), "GeoFenceDialogFragment");
            } else {
                Logger.log(Log.ERROR, TAG, "activity is finishing on show geofencedialog");
                if (Fabric.isInitialized()) {
                    Crashlytics.logException(new Exception("Activity is finishing on show geofencedialog"));
                }
            }
        } else {
            Logger.log(Log.ERROR, TAG, "not AppCompatActivity");
            if (Fabric.isInitialized()) {
                Crashlytics.logException(new ClassCastException());
            }
        }
    }

    /**
     * set permission and adjust button
     * @param isGranted
     */
    private void setPermissionButton (boolean isGranted) {
        if (bestandsdaten != null) {
            bestandsdaten.locationPermission = isGranted;
            if (permissionButton != null){
                permissionButton.setVisibility(bestandsdaten.locationPermission?View.GONE:View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the shared data before onCreateView and onMapReady, both of which dereference it.
        bestandsdaten = Bestandsdaten.getInstance(getActivity());
        geofenceFragment = this;

        Logger.log(Log.DEBUG, TAG, "onCreated");
        Activity activity = getActivity();
        Context context = getContext();
        // markerMap is static, so an earlier instance may already have filled it. It is created
        // only if it is still missing.
        if (markerMap == null) {
            markerMap = new HashMap<>();
        }
        // The location client is built from the activity when there is one and from the context
        // otherwise. If both are null it stays null, and gotPermission then skips location
        // updates.
        if (activity != null) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        } else if (context != null){
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        } else {
            Logger.log(Log.ERROR, TAG, "BOTH context and activity null in oncreate");
            if (Fabric.isInitialized()) {
                Crashlytics.logException(new NullPointerException("context and activity on create"));
            }
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs once permission is fully granted. It hides the button, resends geofences that were
     * waiting for permission, draws the geofences and starts location updates.
     */
    private void gotPermission () {
        setPermissionButton (true);
        // When geofences are waiting, GeoFenceManager is started with extra "caller" set to 102,
        // and the flag is cleared so they are sent once.
        if (bestandsdaten.pendingGeofence) {
            Logger.log(Log.DEBUG, TAG, "got permission repushing Geofences now!");
            Intent mIntent = new Intent(getActivity(), GeoFenceManager.class);
            mIntent.putExtra("caller", 102);
            getActivity().startService(mIntent);
            bestandsdaten.pendingGeofence = false;
        }
        drawAllLocalGeofence();

        if (fusedLocationClient != null) {
            requestLocationupdates();
        } else {
            Logger.log(Log.ERROR, TAG, "onRequestpermissionResult: mGoogleApi == null!");
        }
    }

    /**
     * Requests location updates once
     *
     * @throws SecurityException
     */
    private void requestLocationupdates() throws SecurityException {
        if (mLocationRequest == null) {
            Logger.log(Log.VERBOSE, TAG, "locationrequest");
            mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(1000);
            mLocationRequest.setFastestInterval(1000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                fusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
            } else {
                Logger.log(Log.ERROR, TAG, "no Permission in requestLocUpdates");
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Logs only the first grant result, or "none" when the array is empty, as it is when the
        // request was interrupted.
        Logger.log(Log.DEBUG, TAG,  "RequestPermissionsResult: rQ: " + requestCode + " " + (grantResults.length > 0 ? String.valueOf(grantResults[0]) : "none"));
        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST:
                // Only the first result decides the outcome. For the two-permission request, that
                // is fine location.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    gotPermission ();
                } else {
                    // On denial the button is shown again, a notification (ID 125, channel
                    // "divGFERROR") is posted, and a toast is shown. Notification failures are
                    // caught so the toast still appears.
                    setPermissionButton(false);
                    try {
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getActivity(), "divGFERROR")
                                .setContentTitle(getString(R.string.gps_perm_missing_title))
                                .setContentText(getString(R.string.gps_perm_no_gps_no_gf))
                                .setSmallIcon(R.drawable.ic_stat_name)
                                .setLargeIcon(BitmapFactory.decodeResource(this.getResources()
                                        , R.mipmap.ic_launcher));


                        NotificationManager mNotificationManager =
                                (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotificationManager.notify(125, mBuilder.build());
                    } catch (Exception e) {
                        if (Fabric.isInitialized()) {
                            Crashlytics.logException(e);
                        }
                    }
                    Toast.makeText(getActivity(), getString(R.string.no_location_permission), Toast.LENGTH_LONG).show();
                }
                break;
            default:
                Logger.log(Log.ERROR, TAG, "Unkown RequestCode: " + requestCode);
        }
    }

    /**
     * Handles a Play services Status: success shows a toast, and failure only logs the status
     * code.
     */
    public void onResult(@NonNull final com.google.android.gms.common.api.Status geofenceStatus) {
        if (geofenceStatus.isSuccess()) {
            Toast.makeText(getActivity(), getString(R.string.toast_geofence_added), Toast.LENGTH_SHORT).show();
        } else {
            Logger.log(Log.ERROR, TAG,
                    "onResult " + geofenceStatus.getStatusCode());
        }
    }

    /**
     * draws home position and all local geofences
     *
     * @param googleMap
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Logger.log(Log.DEBUG, TAG, "mapReady!");
        mapReady = true;
        // The static googleMap field is written through this, so every instance sees the new map.
        this.googleMap = googleMap;
        LatLng latLng = bestandsdaten.getClusterAdress();
        if (latLng != null) {
            // The home marker is added only when a cluster address exists; otherwise the map opens
            // without it and the camera is not moved.
            googleMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title("Wache")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_house)));
            // moveToPos() prefers the last device position and falls back to the cluster address.
            moveToPos();
        } else {
            Logger.log(Log.ERROR, TAG, "onMapReady: latlng/clusteradress null!");
        }
        googleMap.setOnMapLongClickListener(this);
        googleMap.setOnMarkerDragListener(this);
        // If neither fine nor coarse location is granted, the method returns early and the
        // geofences are not drawn on this call.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getActivity(), getString(R.string.no_location_permission), Toast.LENGTH_LONG).show();
            setPermissionButton(false);
            return;
        } else {
            setPermissionButton(true);
            googleMap.setMyLocationEnabled(true);
            // Sends the last device position to the host snackbar with mode 101. Returning false
            // keeps the map's default centering on the user.
            googleMap.setOnMyLocationButtonClickListener(() -> {
                if (mLastLngLng != null)
                    callSnackbar(101, mLastLngLng);
                return false;
            });
        }
        drawAllLocalGeofence();
    }

    /**
     * Clears the map and reloads the geofences in the background
     */
    final void redrawAllLocalGeofence() {
        Logger.log(Log.DEBUG, TAG, "redrawAllLocalGeofence");
        try {
            if (!mapReady && googleMap == null) {
                Log.e(TAG, "redraw: map not ready!");
                FragmentManager fm;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    Logger.log(Log.DEBUG, TAG, "using getFragmentManager");
                    fm = getFragmentManager();
                } else {
                    Logger.log(Log.DEBUG, TAG, "using getChildFragmentManager");
                    fm = getChildFragmentManager();
                }
                SupportMapFragment mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.googlemap);
                if (mapFragment != null) {
                    mapFragment.getMapAsync(this);
                } else {
                    Logger.log(Log.ERROR, TAG, "mapFragemnt == null!");
                }
            } else {
                // clear() removes every overlay, so markerMap keys become stale until
                // drawAllLocalGeofence rebuilds the map.
                googleMap.clear();
                RedrawTask redrawTask = new RedrawTask();
                redrawTask.execute();
            }
        } catch (Exception e) {
            if (Fabric.isInitialized()) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Draws all geofences into the view
     */
    private void drawAllLocalGeofence() {
        if (mapReady) {
            markerMap = new HashMap<>();
            if (localgeofences == null) {
                localgeofences = bestandsdaten.getCentralUser().geoFences;
            }
            if (localgeofences != null) {
                for (GeoFence gf : localgeofences) {
                    LatLng latLng = new LatLng(gf.lat, gf.lng);
                    // Hidden geofences are grey with alpha 20 of 255 (about 8 % opacity). Others
                    // are filled in their entry-status color at alpha 80 (about 31 %) with an
                    // outline in the exit-status color. The radius is in meters, so a radius of
                    // 200 gives a 200 m circle.
                    if (gf.hidden) {
                        googleMap.addCircle(new CircleOptions()
                                .center(latLng)
                                .radius(gf.radius)
                                .fillColor(ColorUtils.setAlphaComponent(Color.GRAY, 20))
                                .strokeColor(Color.DKGRAY)
                                .strokeWidth(8));
                    }else {
                        googleMap.addCircle(new CircleOptions()
                                .center(latLng)
                                .radius(gf.radius)
                                .fillColor(ColorUtils.setAlphaComponent(bestandsdaten.getColorResourceFromStatusWithID(gf.entryStatusID), 80))
                                .strokeColor(bestandsdaten.getColorResourceFromStatusWithID(gf.exitStatusID))
                                .strokeWidth(8));
                    }
                    // Tapping a marker's info window opens the edit dialog for that marker's
                    // geofence when it lies within 0.005 degrees in both axes of the latLng
                    // captured in this loop pass.
                    googleMap.setOnInfoWindowClickListener(marker -> {
                        GeoFence markerGF = markerMap.get(marker);
                        if (markerGF != null) {
                            double latDiff = Math.abs(markerGF.lat - latLng.latitude);
                            double lngDiff = Math.abs(markerGF.lng - latLng.longitude);
                            if (latDiff < 0.005 && lngDiff < 0.005) {
                                Bundle args = new Bundle();
                                args.putInt("geofenceID", markerGF.id);
                                DialogFragment geoFenceEditDialogFragment = new GeoFenceEditDialogFragment();
                                geoFenceEditDialogFragment.setArguments(args);
                                geoFenceEditDialogFragment.show(getActivity().getSupportFragmentManager(), "GeoFenceEditDFragment");
                            }
                        }
                    });
                    // Only geofences marked editable get draggable markers. Drags are handled by
                    // the onMarkerDrag callbacks below.
                    Marker marker = googleMap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .title(gf.text)
                            .draggable(gf.editable));
                    markerMap.put(marker, gf);
                }
            } else {
                Logger.log(Log.ERROR, TAG, "redraw, localgeofences still null!");
            }
        } else {
            Log.e(TAG, "drawAll map not ready!");
            SupportMapFragment mapFragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.googlemap);
            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
            } else {
                Logger.log(Log.ERROR, TAG, "mapFragemnt == null!");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.log(Log.DEBUG, TAG, "onStarted");
        // Rechecks permission on each start, so changes made in system settings while away are
        // picked up.
        permission();
    }

    @Override
    public void onPause() {
        Logger.log(Log.DEBUG, TAG, "onPause");
        // Forwards the pause to the MapView. A failure is reported so location updates are still
        // removed.
        if (mapView != null) {
            try {
                mapView.onPause();
            } catch (Exception e) {
                if (Fabric.isInitialized()) {
                    Crashlytics.logException(e);
                }
            }
        }
        if (fusedLocationClient != null) {
            // Stops location updates while the fragment is not in the foreground.
            fusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Logger.log(Log.DEBUG, TAG, "onDestroy");
        try {
            // The MapView must be destroyed with its host. Exceptions are reported so
            // super.onDestroy still runs.
            if (mapView != null) {
                mapView.onDestroy();
            }
        } catch (Exception e) {
            if (Fabric.isInitialized()) {
                Crashlytics.logException(e);
            }
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.log(Log.DEBUG, TAG, "onStop");
    }
    /**
     * Defaults to preferring the device position.
     */
    private void moveToPos() {
        moveToPos(true);
    }
    /**
     * Moves map to the last device location if wanted and known, else to the home position
     */
    private void moveToPos(boolean lastLocationOption) {
        if (mapReady) {
            Logger.log(Log.DEBUG, TAG, "moveToPos()");
            CameraPosition cameraPosition;
            if (lastLocationOption && mLastLngLng != null) {
                cameraPosition = new CameraPosition.Builder()
                        .target(mLastLngLng)
                        .zoom(14)                            // Sets the zoom
                        .build();                         // Creates a CameraPosition from the builder
            } else {
                cameraPosition = new CameraPosition.Builder()
                        .target(bestandsdaten.getClusterAdress())
                        .zoom(14)                            // Sets the zoom
                        .build();                         // Creates a CameraPosition from the builder
            }

            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } else {
            Logger.log(Log.DEBUG, TAG, "move to post map not ready!");
            SupportMapFragment mapFragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.googlemap);
            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
            } else {
                Logger.log(Log.ERROR, TAG, "mapFragemnt == null!");
            }
        }
    }

    /**
     * Moves map to selected LatLng
     * @param latLng
     */
    private void moveToPos(LatLng latLng) {
        if (mapReady) {
            Logger.log(Log.DEBUG, TAG, "moveToPos()");
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng)
                    .zoom(14)                            // Sets the zoom
                    .build();                         // Creates a CameraPosition from the builder
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }else {
            Logger.log(Log.DEBUG, TAG, "move to post map not ready!");
            SupportMapFragment mapFragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.googlemap);
            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
            } else {
                Logger.log(Log.ERROR, TAG, "mapFragemnt == null!");
            }


        }
    }

    /**
     * Looks up the geofence by ID in the shared data and centers on it at zoom 14. If the map is
     * not ready, it only logs and does not request the map. An unknown ID is logged.
     */
    private void moveToPos(int geofenceID) {
        if (mapReady) {
            Logger.log(Log.DEBUG, TAG, "moveToPos() id:" + geofenceID);
            GeoFence geoFence = bestandsdaten.getGeofenceWithID(geofenceID);
            if (geoFence != null) {
                LatLng latLng = new LatLng(geoFence.lat, geoFence.lng);

                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(latLng)
                        .zoom(14)                            // Sets the zoom
                        .build();                         // Creates a CameraPosition from the builder

                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            } else {
                Logger.log(Log.ERROR, TAG, "GeoFence null in moveToPos");
            }
        } else {
            Logger.log(Log.DEBUG, TAG, "move to post map not ready!");
        }
    }

    /**
     * Converts a platform Location into a Maps LatLng with the same latitude and longitude.
     */
    private LatLng locationToLatlng(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }


    /**
     * A long press near an existing geofence edits it, and a press elsewhere starts a new one. The
     * match is 0.005 degrees in each axis, about 555 m in latitude and less in longitude away from
     * the equator. Example: geofence at 48.1000/11.5000, press at 48.1030/11.5040 gives
     * differences of 0.003 and 0.004, so the edit dialog opens. A press at 48.1060 differs by
     * 0.006, so the create dialog opens there. If several geofences match, the first one in
     * HashMap order wins, and that order is unspecified.
     */
    @Override
    public void onMapLongClick(LatLng pointer) {
        //check if it already exists
        if (markerMap != null) {
            for (Marker m : markerMap.keySet()) {
                GeoFence markerGF = markerMap.get(m);
                double latDiff = Math.abs(markerGF.lat - pointer.latitude);
                double lngDiff = Math.abs(markerGF.lng - pointer.longitude);
                if (latDiff < 0.005 && lngDiff < 0.005) {
                    Bundle args = new Bundle();
                    args.putInt("geofenceID", markerGF.id);
                    DialogFragment geoFenceEditDialogFragment = new GeoFenceEditDialogFragment();
                    geoFenceEditDialogFragment.setArguments(args);
                    try {
                        // Showing the dialog can throw IllegalStateException, for example after
                        // the activity has saved its state. The error is reported and a toast is
                        // shown.
                        geoFenceEditDialogFragment.show(getActivity().getSupportFragmentManager(), "GeoFenceEditDFragment");
                    } catch (IllegalStateException e) {
                        if (Fabric.isInitialized()) {
                            Crashlytics.logException(e);
                        }
                        Toast.makeText(getContext(), "Fehler 54, nochmal versuchen",Toast.LENGTH_LONG).show();
                    }

                    // Returns after the first match so the create dialog is not opened as well.
                    return;
                }
            }
        }
        // Stores the pressed point as the click position used by the create dialog.
        bestandsdaten.setClickLatLng(pointer);
        showGeofenceDialog();
    }

    @Override
    public void onMapClick(LatLng pointer) {
        Logger.log(Log.DEBUG, TAG, "onMapClick");
        // A plain tap sends mode 303 and the tapped point to the host snackbar.
        callSnackbar(303, pointer);
    }

    /**
     * Forwards a mode code and a point to the host. It does nothing while detached.
     */
    private void callSnackbar(int mode, LatLng pointer) {
        if (mListener != null) {
            mListener.latLngSnackbar(mode, pointer);
        }
    }

    /**
     * Required by OnMarkerDragListener; positions during the drag are not tracked.
     */
    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        if (markerMap != null) {
            // Records which geofence is being dragged, looked up from the marker before its
            // position changes.
            mDraggedGeoFence = markerMap.get(marker);
        } else {
            Logger.log(Log.ERROR, TAG, "markerMap Null on onMarkerDragStart");
        }
    }

    /**
     * Asks whether to keep the new position. The position is read once, at the end of the drag.
     * Save starts GeofenceFragmentClosure2 with this fragment and that position. Cancel redraws
     * from the stored data, which puts the marker back at its saved coordinates.
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        Logger.log(Log.DEBUG, TAG, "onMarkerDragEnd");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LatLng position = marker.getPosition();
        Logger.log(Log.DEBUG, TAG, "marker pos: " + position.latitude + " / " + position.longitude);
        builder.setMessage(R.string.geofence_drag_message)
                .setTitle(R.string.geofence_drag_title);
        builder.setPositiveButton(R.string.geofence_save, (dialog, id) -> {
            new GeofenceFragmentClosure2(this, position).start();
        });
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
            redrawAllLocalGeofence();
        });
        builder.create().show();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default marker behavior of showing the info window and
        // centering on the marker.
        return false;
    }

    /**
     * Loads the cluster address and the geofences on a worker thread and builds a new list
     * adapter. onPostExecute then draws on the UI thread. The latLng field carries the address
     * from doInBackground to onPostExecute.
     */
    private class RedrawTask extends AsyncTask<Void, Void, Boolean> {
        LatLng latLng;

        @Override
        protected Boolean doInBackground(Void... nothing) {
            boolean success;
            try {
                latLng = bestandsdaten.getClusterAdress();
                // Replaces the shared localgeofences array, so the map, the list and the toggle
                // button all use the freshly loaded data.
                localgeofences = bestandsdaten.getCentralUser().geoFences;
                if (localgeofences != null && localgeofences.length > 0) {
                    Logger.log(Log.DEBUG, TAG, "redraw: localgeofences length:" + localgeofences.length);
                    // The adapter is built only for a non-empty list. When the list is empty, the
                    // previous adapter stays in geofenceListRecyclerViewAdapter.
                    geofenceListRecyclerViewAdapter = new GeofenceListRecyclerViewAdapter(getActivity(), localgeofences, geofenceFragment);
                } else {
                    Logger.log(Log.DEBUG, TAG, "reDraw no localgeofences");
                }
                success = true;
            } catch (Exception e) {
                if (Fabric.isInitialized()) {
                    Crashlytics.logException(e);
                }

                Logger.log(Log.ERROR, TAG, "Redraw Exception in Worker thread: " + e.toString());
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                Logger.log(Log.DEBUG, TAG, "onPostExecute success");
            } else {
                Logger.log(Log.ERROR, TAG, "onPostExecute failed");
            }
            // The map was cleared before this task started, so the home marker is added again
            // here.
            if (latLng != null) {
                googleMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title("Wache")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_house)));
            } else {
                Logger.log(Log.ERROR, TAG, "drawAllLocalGeofence: latlng/clusteradress null!");
            }
            // A non-empty list redraws the geofences, installs the new adapter and collapses the
            // sheet. An empty list hides the sheet.
            if (localgeofences.length > 0) {
                drawAllLocalGeofence();
                if (recyclerView != null && geofenceListRecyclerViewAdapter != null) {
                    recyclerView.setAdapter(geofenceListRecyclerViewAdapter);
                    if (bottomSheetBehavior != null) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    } else {
                        Log.e(TAG, "bSB null in IF runOnUi!");
                    }
                } else {
                    Log.e(TAG, "expandableListView == null or geofenceListRecyclerVA == null in runOnUi!");
                }
            } else {
                if (bottomSheetBehavior != null) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                } else {
                    Log.e(TAG, "bSB null in ELSE runOnUi!");
                }

            }
        }
    }

    /**
     * Sends one geofence to the web API and then redraws. An ID of 0 or less creates a geofence
     * with POST, and a positive ID updates that geofence with PUT. The fields hold the values
     * given to the constructor, and a POST replaces id with the ID the server returns.
     */
    protected class PutGeofenceTask extends AsyncTask<Void, Void, Boolean> {
        int radius;
        int entryStatus;
        int exitStatus;
        String name;
        LatLng location;
        boolean skipAlarm;
        boolean skipStatusplan;
        String address;
        boolean hidden;
        int id;
        int entryStatusTime;
        int entryStatusTo;
        int exitStatusTime;
        int exitStatusTo;

        PutGeofenceTask(String name, int geofenceID, LatLng location, int radius, int entryStatus, int entryStatusTime, int entryStatusTo, int exitStatus, int exitStatusTime, int exitStatusTo, boolean skipAlarm, boolean skipStatusplan, boolean hidden, String address) {
            this.name = name;
            this.location = location;
            this.radius = radius;
            this.entryStatus = entryStatus;
            this.exitStatus = exitStatus;
            this.skipAlarm = skipAlarm;
            this.skipStatusplan = skipStatusplan;
            this.hidden = hidden;
            this.entryStatusTime = entryStatusTime;
            this.entryStatusTo = entryStatusTo;
            this.exitStatusTime = exitStatusTime;
            this.exitStatusTo = exitStatusTo;
            this.address = address;
            this.id = geofenceID;
        }


        @Override
        protected Boolean doInBackground(final Void... params) {
            final ServiceHandler sh = new ServiceHandler(getContext());
            Pair<String, Integer> response;

            JSONObject payload = new JSONObject();
            try {
                JSONObject geoFenceJSON = new JSONObject();
                geoFenceJSON.put("title", name);
                geoFenceJSON.put("lat", location.latitude);
                geoFenceJSON.put("lng", location.longitude);
                geoFenceJSON.put("radius", radius);
                geoFenceJSON.put("entry_status_id", entryStatus);
                geoFenceJSON.put("entry_reset_time", entryStatusTime);
                geoFenceJSON.put("entry_reset_to", entryStatusTo);
                geoFenceJSON.put("exit_status_id", exitStatus);
                geoFenceJSON.put("exit_reset_time", exitStatusTime);
                geoFenceJSON.put("exit_reset_to", exitStatusTo);
                geoFenceJSON.put("alarm_skip", skipAlarm);
                geoFenceJSON.put("statusplan_skip", skipStatusplan);
                geoFenceJSON.put("hidden", hidden);
                geoFenceJSON.put("address", address);

                payload.put("UserClusterRelationGeofence", geoFenceJSON);
            } catch (JSONException e) {
                Logger.log(Log.ERROR, TAG, "JSON 5 " + e.toString());
                if (Fabric.isInitialized()) {
                    Crashlytics.logException(e);
                }
            }
            try {
                if (id > 0) {
                    response = sh.makeServicePutCallWithKey("https://www.fire-alerts.example/api/v2/user-cluster-relation-geofences/" + id, payload);
                    if (response != null) {
                        // Only HTTP 200 counts as success. Any other code shows the transfer-error
                        // snackbar with code 2 and returns false, so no pull or redraw follows.
                        if (response.second == 200) {
                            Logger.log(Log.DEBUG, TAG, "success: " + response.first);
                        } else {
                            mListener.callSnackbar(getString(R.string.snackbar_geofence_trans_err), 2);
                            Logger.log(Log.ERROR, TAG, "Push/Put Geofence failed! " + response.second + " m:" + response.first);
                            return false;
                        }
                    } else {
                        mListener.callSnackbar(getString(R.string.snackbar_geofence_trans_err), 2);
                        if (Fabric.isInitialized()) {
                            Crashlytics.logException(new NullPointerException("response"));
                        }
                        return false;
                    }
                } else {
                    response = sh.makeServicePostCallWithKey("https://www.fire-alerts.example/api/v2/user-cluster-relation-geofences", payload);
                    if (response != null) {
                        if (response.second == 200) {
                            try {
                                Logger.log(Log.DEBUG, TAG, "response: " + response.first);
                                JSONObject jsonObj = new JSONObject(response.first);
                                // The new ID is read from data.id. For example, a reply
                                // {"data":{"id":17}} sets id to 17. A reply without that structure
                                // counts as failure.
                                id = jsonObj.getJSONObject("data").getInt("id");
                            } catch (JSONException e) {
                                Logger.log(Log.ERROR, TAG, "JSON 2: " + e.toString());
                                if (Fabric.isInitialized()) {
                                    Crashlytics.logException(e);
                                }
                                return false;
                            }
                        } else {
                            mListener.callSnackbar(getString(R.string.snackbar_geofence_trans_err), 2);
                            Logger.log(Log.ERROR, TAG, "Push/Put Geofence failed! " + response.second + " m:" + response.first);
                            return false;
                        }
                    } else {
                        mListener.callSnackbar(getString(R.string.snackbar_geofence_trans_err), 2);
                        if (Fabric.isInitialized()) {
                            Crashlytics.logException(new NullPointerException("response"));
                        }
                        return false;
                    }
                }
                // Both successful paths reach this pull, which runs before the task reports
                // success, so the redraw in onPostExecute reads the refreshed data.
                sh.pull(mListener);
                return true;
            } catch (IllegalStateException e) {
                Logger.log(Log.ERROR, TAG, "ISE " + e.toString());
                if (Fabric.isInitialized()) {
                    Crashlytics.logException(e);
                }
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Success redraws the map and list on the UI thread. Failure is only logged here,
            // because HTTP failures already showed their snackbar.
            if (success) {
                redrawAllLocalGeofence();
            } else {
                Logger.log(Log.ERROR, TAG, "PutGeoFenceTask failed");
            }
        }
    }

}
