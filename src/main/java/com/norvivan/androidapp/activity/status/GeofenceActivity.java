/*
 * Shows a map screen where the user's geofences are drawn as coloured circles with markers and
 * listed in a bottom sheet, and where fences can be created, edited, moved by dragging or deleted.
 * On start the location permissions are checked; once granted, a pending re-push is enqueued as a
 * WorkManager job when the model flags one, the fences are drawn and one device position is
 * requested. Create and edit results arrive through the dialog listener callback and are sent to
 * the server by PutGeofenceTask, while edits and deletes also enqueue the unique "geofencepush"
 * work request. After a successful save, redrawAllLocalGeofence clears the map and RedrawTask
 * reloads the fences from the shared model, rebuilds the list adapter and draws everything again.
 * The map, the marker-to-fence map, the fence array, the dragged fence and the model sit in static
 * fields, so callbacks, tasks and threads all read and write the same state.
 */
package com.norvivan.androidapp.activity.status;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.BuildConfig;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.adapter.GeofenceListRecyclerViewAdapter;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.listener.GeofenceDialogListeners;
import com.norvivan.androidapp.listener.GeofenceFragmentInterface;
import com.norvivan.androidapp.models.GeoFence;
import com.norvivan.androidapp.service.GeoFenceManager;
import com.norvivan.androidapp.service.ServiceHandler;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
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

import io.sentry.Sentry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Zeigt einen Activity Screen auf dem Geofences angezeigt werden
 * und die User lokalen C-Geofences erstellt bzw. editiert
 */
public class GeofenceActivity extends AppCompatActivity
        implements OnMapReadyCallback, GoogleMap.OnMapLongClickListener, GoogleMap.OnMapClickListener, GeofenceFragmentInterface,
        GoogleMap.OnMarkerDragListener, GoogleMap.OnMarkerClickListener, GeofenceListRecyclerViewAdapter.AdapterCallback,
        GeofenceDialogListeners.GeoFenceDialogListener {
    private static final String TAG = "GeofenceActivity";
    /**
     * Set in onCreate and cleared in onDestroy; it is passed to the list adapters as their
     * callback, so adapters built outside that window receive null.
     */
    public static GeofenceActivity instance;
    // Location to access last know location + updates
    public FusedLocationProviderClient fusedLocationClient;
    /**
     * Created on the first gotPermission call; location updates are requested only inside that
     * creation branch, so once it exists later gotPermission calls do not request updates again.
     */
    public LocationRequest mLocationRequest;
    /**
     * Becomes true in onMapReady once the map is stored; every method that draws or moves the
     * camera checks it first and otherwise tries to obtain the map again.
     */
    public static boolean mapReady = false;
    public static GoogleMap googleMap;
    public static MapView mapView;
    /**
     * Raw map from each drawn Marker to its GeoFence, rebuilt from scratch on every
     * drawAllLocalGeofence; the info window, long-click and drag handlers use it to find the fence
     * behind a marker or near a tapped point.
     */
    public static HashMap markerMap;
    /**
     * Last device position from the one-shot location callback; moveToPos(true) prefers it over
     * the station address while it is non-null.
     */
    public static LatLng mLastLngLng;
    /**
     * Written by permission(): true when the fine-location request is launched on Android 10 or
     * later, false right before the background request is asked for.
     */
    public boolean foreground = false;
    public Button permissionButton;
    /**
     * Registered in onCreate for a single-permission request and set to null in onDestroy; both
     * launch sites check it for null before use.
     */
    public ActivityResultLauncher activityResultLauncher;
    // Bottom sheet
    public static BottomSheetBehavior bottomSheetBehavior;
    public static RecyclerView recyclerView;
    public static GeofenceListRecyclerViewAdapter geofenceListRecyclerViewAdapter;

    /**
     * Cached fence array of the central user; onCreate and RedrawTask reload it from the model,
     * and drawAllLocalGeofence loads it only when it is still null.
     */
    public static GeoFence[] localgeofences;

    /**
     * Fence whose marker is being dragged; set on drag start from markerMap, read when the drag is
     * saved, and cleared by DragThread after its upload.
     */
    public static GeoFence mDraggedGeoFence;
    public static Bestandsdaten bestandsdaten;

    /**
     * Anchor view for every snackbar; both snackbar methods log and show nothing when it is null.
     */
    public View snachbarposition;

    public GeofenceActivity() {
        Logger.log(TAG, Log.DEBUG, "new GeofenceFragment");
    }

    /**
     * Builds the screen: model, permission launcher, location client, bottom sheet list, buttons
     * and map view; permission() runs before the map exists, so the drawing it triggers depends on
     * mapReady and the map is only requested at the end.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get model
        bestandsdaten = Bestandsdaten.getInstance(this, false);
        Logger.log(TAG, Log.DEBUG, "onCreated");
        // Stored before permission() and the adapter creation below, because both hand this
        // instance on.
        instance = this;
        Logger.log(TAG, Log.DEBUG, "onCreated");
        // An existing marker map from an earlier instance is kept; drawAllLocalGeofence replaces
        // it anyway once the map is ready.
        if (markerMap == null) {
            markerMap = new HashMap<Marker, GeoFence>();
        }
        // activity result launcher for permission
        activityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), new GeofenceActivity$$ExternalSyntheticLambda6(this));
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        setContentView(R.layout.activity_geofence);
        snachbarposition = findViewById(R.id.snackbarPosition);
        // BottomSheet
        recyclerView = (RecyclerView) findViewById(R.id.bottom_recycler_view);
        // BottomSheetBehavior.from only works when the recycler view's layout parameters carry a
        // bottom sheet behaviour, so the layout must keep the list inside a CoordinatorLayout with
        // that behaviour.
        bottomSheetBehavior = BottomSheetBehavior.from(recyclerView);
        permissionButton = (Button) findViewById(R.id.button_permission);
        // Checks location permissions right away; the same check runs again in every onStart so
        // returning from the system settings updates the button.
        permission();
        permissionButton.setOnClickListener(new GeofenceActivity$$ExternalSyntheticLambda8(this, 0));
        AppCompatImageButton geofenceButton = findViewById(R.id.GeofenceList);
        // The list button brings the sheet back to its collapsed state, for example after the user
        // swiped it away.
        geofenceButton.setOnClickListener(v -> {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        });
        // fill the geofence list
        try {
            // A null user or null fence array throws inside this try, is reported to Sentry, and
            // leaves the list without an adapter.
            localgeofences = bestandsdaten.getCentralUser().geoFences;
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            // An empty array hides the bottom sheet; a later RedrawTask collapses it again once
            // fences exist.
            if (localgeofences.length > 0) {
                Logger.log(TAG, Log.DEBUG, "localgeofences: " + localgeofences.length);
                recyclerView.setAdapter(new GeofenceListRecyclerViewAdapter(this, localgeofences, instance));
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            } else {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                Logger.log(TAG, Log.DEBUG, "no localgeofences");
            }
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        // call current position on map
        AppCompatImageButton currentLocation = findViewById(R.id.clusterLocButton);
        // The location button is optional in the layout; without it only an error is logged.
        if (currentLocation != null) {
            currentLocation.setOnClickListener(new GeofenceActivity$$ExternalSyntheticLambda8(this, 1));
            currentLocation.setOnLongClickListener(new GeofenceActivity$$ExternalSyntheticLambda11(this));
        } else {
            Logger.log(TAG, Log.ERROR, "clusterLocationButton == Null!!");
        }
        // get mapView
        mapView = findViewById(R.id.googlemap);
        AppCompatImageView closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(new GeofenceActivity$$ExternalSyntheticLambda8(this, 2));

        // create map
        Bundle mapViewBundle = null;
        // Map state saved under "mapData" in onSaveInstanceState is handed back to the map view,
        // or null on a fresh start.
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle("mapData");
        }
        mapView.onCreate(mapViewBundle);
        // getMapAsync later calls onMapReady, which sets mapReady and draws the fences.
        mapView.getMapAsync(this);
    }

    /**
     * Draws one circle and one marker per fence onto the existing map without clearing it first,
     * so callers that redraw call googleMap.clear beforehand; markerMap is replaced by a fresh map
     * so only the markers drawn in this pass can be looked up.
     */
    public void drawAllLocalGeofence() {
        if (mapReady) {
            markerMap = new HashMap<Marker, GeoFence>();
            if (localgeofences == null) {
                localgeofences = bestandsdaten.getCentralUser().geoFences;
            }
            if (localgeofences != null) {
                for (GeoFence tempgeofence : localgeofences) {
                    double lat = tempgeofence.lat;
                    int radius = tempgeofence.radius;
                    double lng = tempgeofence.lng;
                    LatLng server = new LatLng(lat, lng);
                    // draw circle
                    if (tempgeofence.hidden) {
                        // setAlphaComponent keeps the colour and sets alpha 20 of 255, about 8 %
                        // opacity, so hidden fences show as a faint grey disc with a dark grey
                        // ring.
                        int transparent = ColorUtils.setAlphaComponent(Color.GRAY, 20);
                        googleMap.addCircle(new CircleOptions()
                                .center(server)
                                .radius(radius)
                                .fillColor(transparent)
                                .strokeColor(Color.DKGRAY)
                                .strokeWidth(8));
                    } else {
                        // Visible fences are filled with the entry status colour at alpha 80 of
                        // 255, about 31 % opacity, and outlined in the exit status colour, so both
                        // statuses can be read from one circle.
                        int histransegreen = ColorUtils.setAlphaComponent(bestandsdaten.getColorResourceFromStatusWithID(tempgeofence.entryStatusID), 80);
                        googleMap.addCircle(new CircleOptions()
                                .center(server)
                                .radius(radius)
                                .fillColor(histransegreen)
                                .strokeColor(bestandsdaten.getColorResourceFromStatusWithID(tempgeofence.exitStatusID))
                                .strokeWidth(8));
                    }
                    // GoogleMap keeps a single info window listener, so each iteration replaces
                    // the previous one and only the listener built in the last iteration stays
                    // registered.
                    googleMap.setOnInfoWindowClickListener(new GeofenceActivity$$ExternalSyntheticLambda1(this, 0, server));
                    // add Marker
                    Marker marker = googleMap.addMarker(new MarkerOptions()
                            .position(server)
                            .title(tempgeofence.text)
                            .draggable(tempgeofence.editable));
                    // Only markers added here are keyed, so the station marker added in onMapReady
                    // or RedrawTask never maps to a fence.
                    markerMap.put(marker, tempgeofence);
                }
            } else {
                Logger.log(TAG, Log.ERROR, "redraw, localgeofences still null!");
            }
        } else {
            Logger.log(TAG, Log.ERROR, "drawAll map not ready!");
            // Without a ready map nothing is drawn; the map is requested again and onMapReady
            // calls this method once it arrives.
            SupportMapFragment fragemnt = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.googlemap);
            if (fragemnt != null) {
                fragemnt.getMapAsync(this);
            } else {
                Logger.log(TAG, Log.ERROR, "mapFragemnt == null!");
            }
        }
    }

    /** info window of a fence marker: edit the fence when the marker lies near the fence's position */
    public void onInfoWindowClick(Marker marker, LatLng latLng) {
        GeoFence geofence = (GeoFence) markerMap.get(marker);
        // The fence must lie within 0.005 degrees on both axes, about 550 m in latitude: a fence
        // at latitude 50.000 matches a point at 50.003 (difference 0.003) but not one at 50.006.
        if (geofence != null && Math.abs(geofence.lat - latLng.latitude) < 0.005d && Math.abs(geofence.lng - latLng.longitude) < 0.005d) {
            Bundle bundle = new Bundle();
            // The edit dialog gets the fence id under the key "geofenceID", the same key used by
            // the list long-click and map long-click edit paths.
            bundle.putInt("geofenceID", geofence.id);
            GeoFenceEditDialogFragment dialogFragmentEdit = new GeoFenceEditDialogFragment();
            dialogFragmentEdit.setArguments(bundle);
            dialogFragmentEdit.show(getSupportFragmentManager(), "GeoFenceEditDFragment");
        }
    }

    /**
     * Offers a create action for a tapped position; the caller code only picks the texts (101
     * marker, 202 and 303 other sources), and an unknown code shows a fallback text with an empty
     * action label.
     */
    public void callSnackbar(int callerID, LatLng latLng) {
        String message;
        String action;
        switch (callerID) {
            case 101:
                message = getString(R.string.snackbar_geofence_create_pos);
                action = getString(R.string.snackbar_geofence_create_action);
                break;
            case 202:
                message = getString(R.string.snackbar_geofence_create_station);
                action = getString(R.string.snackbar_geofence_create_action);
                break;
            case 303:
                message = getString(R.string.snackbar_geofence_create_map);
                action = getString(R.string.snackbar_geofence_create_action);
                break;
            default:
                message = "Unknown caller";
                action = "";
        }
        if (snachbarposition != null) {
            if (bestandsdaten != null) {
                // The position is stored in the model immediately and again when the action is
                // tapped, because the action runs later and another click may have overwritten it
                // in between.
                bestandsdaten.setClickLatLng(latLng);
            }
            Snackbar.make(snachbarposition, message, Snackbar.LENGTH_LONG)
                    .setAction(action, v -> {
                        // The create dialog is opened only with a ready map and a position;
                        // otherwise a toast is shown and the case is reported to Sentry.
                        if (mapReady && latLng != null) {
                            bestandsdaten.setClickLatLng(latLng);
                            Logger.log(TAG, Log.DEBUG, "Position for adding geofence setting to: "
                                    + latLng.latitude + " / " + latLng.longitude);
                            // showGeofenceDialog is reached only after the tap position has been
                            // stored in the model.
                            showGeofenceDialog();
                        } else {
                            Toast.makeText(this, "no Map", Toast.LENGTH_SHORT).show();
                            Sentry.captureException(new Exception("You clicked the Info, but there's no googleMap"));
                        }
                    })
                    .show();
        } else {
            Logger.log(TAG, Log.DEBUG, "snackbar OFI Message snackbarposition == null");
        }
    }

    /**
     * Funktion ruft mit verschiedenen Fehler Codes und Elementen die Snackbar auf.
     *
     * @param statusCode 0 done, 1 progress, 2 Error, other values nothing or info;
     *                   positive codes keep the snackbar open until it is dismissed
     */
    public void callSnackbar(int statusCode, String id) {
        // positive status codes show the snackbar indefinitely
        boolean infinity = statusCode > 0;
        // Example: code 1 (progress) and code 2 (error) both stay open indefinitely, while code 0
        // (done) and negative codes disappear after the long duration.
        snackbarMessage(statusCode, id, infinity);
    }

    /**
     * Picks a text colour by status code and applies it to the snackbar's own text view, found by
     * the material library's snackbar_text id; unknown codes fall back to the plain light text
     * colour.
     */
    public void snackbarMessage(int statusCode, String id, boolean infinite) {
        int color;
        switch (statusCode) {
            case 0: // done
                color = getColor(R.color.div12);
                break;
            case 1: // progress
                color = getColor(R.color.div20);
                break;
            case 2: // Error
                color = getColor(R.color.div1);
                break;
            default: // nothing
                color = getColor(R.color.text_on_dark);
                break;
        }
        // An indefinite snackbar stays until it is swiped away or replaced by the next snackbar on
        // the same anchor.
        int duration = infinite ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG;
        if (snachbarposition != null) {
            Snackbar mSnackbar = Snackbar.make(snachbarposition, id, duration);
            TextView tv = mSnackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
            tv.setTextColor(color);
            mSnackbar.show();
        } else {
            Logger.log("snackbar", Log.DEBUG, "snackbar Message snackbarposition == null");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.log(TAG, Log.DEBUG, "onStarted");
        // Re-checks permissions on every start, which also refreshes the permission button and may
        // request the background permission again.
        permission();
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView needs its host's lifecycle calls forwarded (create, resume, pause, destroy, low
        // memory, save state); a failure here is reported to Sentry instead of crashing the
        // resume.
        try {
            if (mapView != null) {
                mapView.onResume();
            }
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        Logger.log(TAG, Log.DEBUG, "onResumed");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.log(TAG, Log.DEBUG, "onStop");
    }

    @Override
    public void onPause() {
        Logger.log(TAG, Log.DEBUG, "onPause");
        if (mapView != null) {
            try {
                mapView.onPause();
            } catch (Exception e) {
                Sentry.captureException(e);
            }
        }
        // Removing with the same callback object registered in gotPermission stops location
        // updates while the screen is not visible.
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Logger.log(TAG, Log.DEBUG, "onDestroy");
        // Dropping the launcher and the static instance makes later launch attempts and adapter
        // callbacks see null instead of a destroyed activity.
        activityResultLauncher = null;
        instance = null;
        try {
            if (mapView != null) {
                mapView.onDestroy();
            }
        } catch (Exception e) {
            Sentry.captureException(e);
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
    public void onSaveInstanceState(Bundle outState) {
        // The map view writes its state into its own bundle, stored under "mapData" and read back
        // in onCreate.
        Bundle mapViewBundle = new Bundle();
        if (mapView != null) {
            try {
                mapView.onSaveInstanceState(mapViewBundle);
                outState.putBundle("mapData", mapViewBundle);
            } catch (NullPointerException e) {
                Sentry.captureException(e);
            }
        } else {
            Logger.log(TAG, Log.DEBUG, "onSaveInstanceState: mapView null");
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Handles clicks from the list adapter: 891 moves the camera to the fence, 892 opens its edit
     * dialog. Once the state is saved, showing a DialogFragment would throw IllegalStateException,
     * so the click is only logged and reported to Sentry.
     */
    @Override
    public void onMethodCallback(int caller, int geofenceID) {
        FragmentManager f_Manager = getSupportFragmentManager();
        if (!f_Manager.isStateSaved()) {
        switch (caller) {
            case 891: // short click: move to pos
                Logger.log(TAG, Log.DEBUG, "shortClick" + geofenceID);
                moveToPos(geofenceID);
                break;
            case 892: // long click: edit geofence
                Bundle editArgs = new Bundle();
                editArgs.putInt("geofenceID", geofenceID);
                GeoFenceEditDialogFragment GFEDialog = new GeoFenceEditDialogFragment();
                GFEDialog.setArguments(editArgs);
                GFEDialog.show(f_Manager, "GeoFenceEditDFragment");
                break;
            default:
                Logger.log(TAG, Log.ERROR, "onMethodCallback. unkown click:" + caller);
        }
        } else {
            Logger.log(TAG, Log.ERROR, "onMethodCallback statesaved");
            Sentry.captureMessage("onMethodCallback statesaved");
        }
    }

    /**
     * Centres the map at zoom 14 on the device position when asked and known, otherwise on the
     * station address; with neither, only an error is logged. An unready map triggers a new map
     * request instead.
     */
    public void moveToPos(boolean localposition) {
        if (mapReady) {
            Logger.log(TAG, Log.DEBUG, "moveToPos()");
            LatLng center;
            if (localposition && mLastLngLng != null) {
                center = mLastLngLng;
            } else {
                center = bestandsdaten.getClusterAdress();
            }

            if (center != null) {
                CameraPosition position = new CameraPosition.Builder()
                        .target(center)
                        .zoom(14)
                        .build();
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
            } else {
                Logger.log(TAG, Log.ERROR, "Cluster address is null, cannot move camera.");
            }
        } else {
            Logger.log(TAG, Log.DEBUG, "move to post map not ready!");
            SupportMapFragment fragemnt = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.googlemap);
            if (fragemnt != null) {
                fragemnt.getMapAsync(this);
            } else {
                Logger.log(TAG, Log.ERROR, "mapFragemnt == null!");
            }
        }
    }

    /**
     * Centres the map at zoom 14 on the given point, used after a fence was saved so the user sees
     * its new position.
     */
    public void moveToPos(LatLng latLng) {
        if (mapReady) {
            Logger.log(TAG, Log.DEBUG, "moveToPos()");
            CameraPosition position = new CameraPosition.Builder()
                    .target(latLng)
                    .zoom(14)
                    .build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
        } else {
            Logger.log(TAG, Log.DEBUG, "move to post map not ready!");
            SupportMapFragment fragemnt = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.googlemap);
            if (fragemnt != null) {
                fragemnt.getMapAsync(this);
            } else {
                Logger.log(TAG, Log.ERROR, "mapFragemnt == null!");
            }
        }
    }

    /**
     * Looks the fence up by id in the model's current array, not in the cached localgeofences, and
     * takes the first match; an unknown id or unready map only logs.
     */
    private void moveToPos(int geofID) {
        if (mapReady) {
            Logger.log(TAG, Log.DEBUG, "moveToPos() id:" + geofID);
            GeoFence[] usergeofences = bestandsdaten.getCentralUser().geoFences;
            GeoFence temp = null;
            for (GeoFence item : usergeofences) {
                if (item != null && item.id == geofID) {
                    temp = item;
                    break;
                }
            }

            if (temp != null) {
                LatLng center = new LatLng(temp.lat, temp.lng);
                CameraPosition GeoFence = new CameraPosition.Builder()
                        .target(center) // Sets the center of the map to center
                        .zoom(14) // Sets the zoom
                        .build(); // Creates a CameraPosition from the builder
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(GeoFence));
            } else {
                Logger.log(TAG, Log.ERROR, "GeoFence null in moveToPos");
            }
        } else {
            Logger.log(TAG, Log.DEBUG, "move to post map not ready!");
        }
    }

    /**
     * Stores the map, adds the station marker and centres on it, and registers long-click and drag
     * handling; drawing fences and the my-location layer are enabled only when fine or coarse
     * location is granted.
     */
    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        Logger.log(TAG, Log.DEBUG, "mapReady!");
        mapReady = true;
        GeofenceActivity.googleMap = googleMap;
        LatLng pos = bestandsdaten.getClusterAdress();
        if(pos != null) {
            googleMap.addMarker(new MarkerOptions().position(pos).title("Wache")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_house)));
            // mapReady was set above, so moveToPos now moves the camera instead of requesting the
            // map again.
            moveToPos(true);
        } else {
            Logger.log(TAG, Log.ERROR, "onMapReady: latlng/clusteradress null!");
        }
        googleMap.setOnMapLongClickListener(this);
        googleMap.setOnMarkerDragListener(this);

        // setMyLocationEnabled throws a SecurityException without a location permission, which is
        // why it is called only in the granted branch.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, getString(R.string.no_location_permission), Toast.LENGTH_LONG).show();
            setPermissionButton(false);
        } else {
            setPermissionButton(true);
            googleMap.setMyLocationEnabled(true);
            googleMap.setOnMyLocationButtonClickListener(new GeofenceActivity$$ExternalSyntheticLambda6(this));
            drawAllLocalGeofence();
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        Logger.log(TAG, Log.DEBUG, "onMapClick");
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        boolean showDialog = true;
        if (markerMap != null) {
            for (Object item : markerMap.keySet()) {
                Marker ITest = (Marker) item;
                GeoFence gftest = (GeoFence) markerMap.get(ITest);
                if (gftest == null) {
                    Logger.log(TAG, Log.ERROR, "geofence null in on mapclick");
                    return;
                } else {
                    double deltalat = Math.abs(gftest.lat - latLng.latitude);
                    double deltalng = Math.abs(gftest.lng - latLng.longitude);
                    if (deltalat < 0.005 && deltalng < 0.005) {
                        showDialog = false;
                        Bundle editArgs = new Bundle();
                        editArgs.putInt("geofenceID", gftest.id);
                        GeoFenceEditDialogFragment GFEDialog = new GeoFenceEditDialogFragment();
                        GFEDialog.setArguments(editArgs);
                        try {
                            // Showing the dialog after the state was saved throws
                            // IllegalStateException; it is reported and the user is asked to try
                            // again.
                            GFEDialog.show(getSupportFragmentManager(), "GeoFenceEditDFragment");
                        } catch (IllegalStateException e) {
                            Sentry.captureException(e);
                            Toast.makeText(this, "Fehler 54, nochmal versuchen", Toast.LENGTH_LONG).show();
                        }
                        // The break stops at the first nearby fence, so overlapping fences never
                        // open two dialogs.
                        break;
                    }
                }
            }
        }
        if (showDialog) {
            bestandsdaten.setClickLatLng(latLng);
            showGeofenceDialog(); // zeigt den Dialog
        }
    }

    /**
     * Opens the create dialog; while the activity is finishing the fragment transaction would
     * fail, so the case is only logged and reported.
     */
    public void showGeofenceDialog() {
        Logger.log(TAG, Log.DEBUG, "showGeofenceDialog");
        GeoFenceDialogFragment nGeoFenceDialog = new GeoFenceDialogFragment();
        Logger.log(TAG, Log.DEBUG, "AppCompatActivity");
        if (!isFinishing()) {
            nGeoFenceDialog.show(getSupportFragmentManager(), "GeoFenceDialogFragment");
        } else {
            Logger.log(TAG, Log.ERROR, "activity is finishing on show geofencedialog");
            Sentry.captureException(new Exception("Activity is finishing on show geofencedialog"));
        }
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        if (markerMap != null) {
            mDraggedGeoFence = (GeoFence) markerMap.get(marker);
        } else {
            Logger.log(TAG, Log.ERROR, "markerMap Null on onMarkerDragStart");
        }
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(@NonNull Marker marker) {
        Logger.log(TAG, Log.DEBUG, "onMarkerDragEnd");
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DiveraAlertDialogTheme);
        LatLng newPosition = marker.getPosition();
        Logger.log(TAG, Log.DEBUG, "marker pos: " + newPosition.latitude + " / " + newPosition.longitude);
        builder.setMessage(R.string.geofence_drag_message);
        builder.setTitle(R.string.geofence_drag_title);
        builder.setPositiveButton(R.string.geofence_save, (dialog, which) -> {
            // Cast and get data
            String message = getString(R.string.snackbar_geofence_updated);
            callSnackbar(1, message);
            if (mDraggedGeoFence != null && BuildConfig.DEBUG) {
                PutGeofenceTask task = new PutGeofenceTask(mDraggedGeoFence.text, mDraggedGeoFence.id, newPosition,
                        mDraggedGeoFence.radius, mDraggedGeoFence.entryStatusID, mDraggedGeoFence.entryStatusTime,
                        mDraggedGeoFence.entryStatusTo, mDraggedGeoFence.exitStatusID, mDraggedGeoFence.exitStatusTime,
                        mDraggedGeoFence.exitStatusTo, mDraggedGeoFence.skipAlarm, mDraggedGeoFence.skipStatusplan,
                        mDraggedGeoFence.hidden, mDraggedGeoFence.address);
                if (bestandsdaten != null && bestandsdaten.clickLatLng != null) {
                    // The model's pending click position is discarded so it is not mixed up with
                    // the dragged fence's new position.
                    bestandsdaten.clickLatLng = null;
                }
                task.execute((Void) null);
            } else {
                new GeofenceActivity$$ExternalSyntheticLambda2(this, 0, newPosition).onClick(dialog, which);
            }
        });
        builder.setNegativeButton(R.string.cancel, new GeofenceActivity$$ExternalSyntheticLambda3(this, 0));

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Logger.log(TAG, Log.DEBUG, "onMarkerClick");
        LatLng marker_Position = marker.getPosition();
        callSnackbar(101, marker_Position);
        return false;
    }

    // Interface fuctions Geofence Dialog Fragment
    @Override
    public void onDialogPositiveClick(String name, int radius, int entrystatus, int entrytime, int entryto, int exitstatus, int exittime, int exitto, boolean skipalarm, boolean skipst_plan, boolean hidden, int geofenceid, String address, LatLng latLng) {
        Logger.log(TAG, Log.DEBUG, "onDialogPositiveClick ");
        if(latLng == null){
            Logger.log(TAG, Log.ERROR, "latlng null!");
            return;
        }
        if (!name.isEmpty()) {
            if (radius > 45) {
                if (entrystatus == 0 && exitstatus == 0) {
                    Logger.log(TAG, Log.DEBUG, "both Status zero!");
                    callSnackbar(2, getString(R.string.snackbar_geofence_error_no_status));
                    return;
                }
                String message;
                // A positive id updates an existing fence; 0 or less creates a new one, which is
                // why the create branch passes id 0 to the task.
                if (geofenceid > 0) {
                    message = getString(R.string.snackbar_geofence_updated);
                    callSnackbar(0, message);
                    moveToPos(latLng);
                    PutGeofenceTask PUTTask = new PutGeofenceTask(name, geofenceid, latLng, radius, entrystatus, entrytime,
                            entryto, exitstatus, exittime, exitto, skipalarm, skipst_plan, hidden, address);
                    if (bestandsdaten != null && bestandsdaten.clickLatLng != null) {
                        bestandsdaten.clickLatLng = null;
                    }
                    PUTTask.execute((Void) null);
                    // The worker gets the update action and a geoId made of a fixed prefix and the
                    // fence id.
                    Data input = new Data.Builder()
                            .putString("ACTION_KEY", "ACTION_UPDATE")
                            .putString("geoId", "DIVERA" + geofenceid)
                            .build();
                    OneTimeWorkRequest geofenceWorker =
                            new OneTimeWorkRequest.Builder(GeoFenceManager.class)
                                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                                    .setInputData(input)
                                    .build();
                    // REPLACE cancels any queued or running "geofencepush" work, the same unique
                    // name used by the delete path and gotPermission, so only the newest request
                    // of the three survives.
                    WorkManager.getInstance(this)
                            .enqueueUniqueWork("geofencepush", ExistingWorkPolicy.REPLACE, geofenceWorker);
                    return;
                } else {
                    // Unlike the update path, a new fence enqueues no geofencepush work here; the
                    // task fetches the new id from the server response instead.
                    PutGeofenceTask PUTTask = new PutGeofenceTask(name, 0, latLng, radius, entrystatus, entrytime,
                            entryto, exitstatus, exittime, exitto, skipalarm, skipst_plan, hidden, address);

                    moveToPos(latLng);
                    if (bestandsdaten != null && bestandsdaten.clickLatLng != null) {
                        bestandsdaten.clickLatLng = null;
                    }
                    PUTTask.execute((Void) null);
                    return;
                }
            } else {
                Log.e("GeofenceActivity", "radius aus dem Geofence Dialog <= 0!");
                callSnackbar(2, getString(R.string.snackbar_geofence_error_radius));
            }
        } else {
            Log.e("GeofenceActivity", "Name aus dem Geofence Dialog empty!");
            callSnackbar(2, getString(R.string.snackbar_geofence_error_name));
        }
    }

    @Override
    public void onDialogNeutralClick() {
        Logger.log(TAG, Log.DEBUG, "onDialogNeutralClick: do nothing");
    }

    @Override
    public void onDialogNegativeClick(int geofenceid) {
        // Deletes only fences with a positive id: enqueues the delete work under the shared unique
        // name, starts a helper object with the id, shows a progress snackbar and redraws after a
        // fixed delay.
        Logger.log(TAG, Log.DEBUG, "onDialogNegClick: id" + geofenceid);
        if (geofenceid > 0) {
            Data input = new Data.Builder()
                    .putString("ACTION_KEY", "ACTION_DELETE")
                    .putString("geoId", "DIVERA" + geofenceid)
                    .build();
            OneTimeWorkRequest geofenceWorker =
                    new OneTimeWorkRequest.Builder(GeoFenceManager.class)
                        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                        .setInputData(input)
                        .build();
            WorkManager.getInstance(this)
                    .enqueueUniqueWork("geofencepush", ExistingWorkPolicy.REPLACE, geofenceWorker);

            new GeofenceActivityClosure3(this, geofenceid).start();
            String message = getString(R.string.snackbar_geofences_updating_text);
            callSnackbar(1, message);
            // The redraw waits a fixed 7 seconds and is not tied to the delete finishing, so a
            // slow server can leave the deleted fence on the map until the next redraw.
            Thread t = new Thread() { // needs own thread to not block anything
                public void run() {
                    try {
                        Thread.sleep(7000); // 7000 milliseconds is 7 sec
                        redrawAllLocalGeofence();
                    } catch (Exception e) {
                        Logger.log(TAG, Log.ERROR, "Thread Exception: " + e.toString());
                        Sentry.captureException(e);
                    }
                }
            };
            t.start();
        }
    }

    /**
     * Inner task that holds its enclosing activity; all fence fields are fixed at construction
     * except id, which a create overwrites with the id the server assigns.
     */
    public class PutGeofenceTask extends AsyncTask<Void, Void, Boolean> {

        public final String name;
        public final LatLng location;
        public final int radius;
        public final int entryStatus;
        public final int exitStatus;
        public final boolean skipAlarm;
        public final boolean skipStatusplan;
        public final boolean hidden;
        public final int entryStatusTime;
        public final int entryStatusTo;
        public final int exitStatusTime;
        public final int exitStatusTo;
        public final String address;
        public int id;

        public PutGeofenceTask(String name, int geofenceid, LatLng location, int radius, int entryStatus, int entryTime,
                        int entryStatusTo, int exitStatus, int exitTime, int exitStatusTo,
                        boolean skipAlarm, boolean statustplan_skip, boolean hidden, String address) {
            this.name = name;
            this.location = location;
            this.radius = radius;
            this.entryStatus = entryStatus;
            this.exitStatus = exitStatus;
            this.skipAlarm = skipAlarm;
            this.skipStatusplan = statustplan_skip;
            this.hidden = hidden;
            this.entryStatusTime = entryTime;
            this.entryStatusTo = entryStatusTo;
            this.exitStatusTime = exitTime;
            this.exitStatusTo = exitStatusTo;
            this.address = address;
            // Example: geofenceid 17 sends an update for fence 17, geofenceid 0 sends a create.
            this.id = geofenceid; // if > 0 the existing geofence is updated
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            String message;
            ServiceHandler serviceHandler = new ServiceHandler(GeofenceActivity.this);
            JSONObject body = new JSONObject(); // body
            try {
                JSONObject geofence = new JSONObject(); // geofence data object
                geofence.put("title", name);
                geofence.put("lat", location.latitude);
                geofence.put("lng", location.longitude);
                geofence.put("radius", radius);
                geofence.put("entry_status_id", entryStatus);
                geofence.put("entry_reset_time", entryStatusTime);
                geofence.put("entry_reset_to", entryStatusTo);
                geofence.put("exit_status_id", exitStatus);
                geofence.put("exit_reset_time", exitStatusTime);
                geofence.put("exit_reset_to", exitStatusTo);
                geofence.put("alarm_skip", skipAlarm);
                geofence.put("statusplan_skip", skipStatusplan);
                geofence.put("hidden", hidden);
                geofence.put("address", address);
                body.put("UserClusterRelationGeofence", geofence);
            } catch (JSONException e) {
                // A JSON error is only logged; the request below is still sent with whatever body
                // was built so far.
                Logger.log(TAG, Log.ERROR, "JSON 5 " + e, e);
            }
            try {
                Pair<String, Integer> response;
                if (id > 0) {
                    String url = "https://app.alarm-service.example/api/v2/user-cluster-relation-geofences/" + id;
                    // With several cluster relations the active one is added as query parameter:
                    // fence 17 with activeUCR 3 ends the path in /17?ucr=3.
                    if (serviceHandler.bestandsdaten.multipleUCR) {
                        url = url + "?ucr=" + serviceHandler.bestandsdaten.activeUCR;
                    }
                    response = serviceHandler.makeServiceCall(3, url, body.toString(), true);
                } else {
                    response = serviceHandler.makeServicePostCall(
                            "https://app.alarm-service.example/api/v2/user-cluster-relation-geofences", body);
                }
                if (response == null) {
                    message = getString(R.string.snackbar_geofence_trans_err);
                    callSnackbar(2, message);
                    Sentry.captureException(new NullPointerException("response"));
                    return false;
                } else if (response.second != 200) {
                    message = getString(R.string.snackbar_geofence_trans_err);
                    callSnackbar(2, message);
                    Logger.log(TAG, Log.ERROR, "Push/Put Geofence failed! " + response.second + " m:" + response.first);
                    return false;
                } else {
                    if (id <= 0) { // means a response was positive and its new so lets fetch ID
                        try {
                            Logger.log(TAG, Log.DEBUG, "response: " + response.first);
                            // A create expects a body shaped like {"data":{"id":…}}; a missing
                            // field throws JSONException and the task returns false even though
                            // the server accepted the fence.
                            JSONObject inserted = new JSONObject(response.first);
                            id = inserted.getJSONObject("data").getInt("id");
                        } catch (JSONException e) {
                            Logger.log(TAG, Log.ERROR, "JSON 2: " + e);
                            Sentry.captureException(e);
                            return false;
                        }
                    } else {
                        Logger.log(TAG, Log.DEBUG, "success: " + response.first);
                    }
                    serviceHandler.pull(GeofenceActivity.this);
                }
            } catch (IllegalStateException e) {
                Logger.log(TAG, Log.ERROR, "ISE " + e);
                Sentry.captureException(e);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (success) {
                redrawAllLocalGeofence();
            } else {
                Logger.log(TAG, Log.ERROR, "PutGeoFenceTask failed");
            }
        }
    }

    /**
     * Abstracted callback when the permission check is done Simples beschieded true or false.
     */
    public void setPermissionButton(boolean permission) {
        if (bestandsdaten != null) {
            bestandsdaten.locationPermission = permission;
            if (permissionButton != null) { // called with permission does not exists yet
                permissionButton.setVisibility(permission ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Coarse location granted: before Android 10 that is enough, from Android 10 on the background
     * permission is needed too and the button stays visible until it is granted. Not granted: the
     * fine-location request is launched. Example: Android 12 with coarse granted and background
     * denied shows the button and calls askBackground.
     */
    public void permission() {
        int accessPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (accessPermission == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // not needed for background
                gotPermission();
            } else {
                int backgroundLocationPermission = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                setPermissionButton(backgroundLocationPermission == PackageManager.PERMISSION_GRANTED);
                if (backgroundLocationPermission == PackageManager.PERMISSION_GRANTED) {
                    gotPermission();
                } else {
                    foreground = false;
                    askBackground();
                }
            }
        } else {
            // Android 10 is the first version with a separate background permission, so the flag
            // marks that a second request may follow.
            foreground = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q;
            if (activityResultLauncher != null) {
                activityResultLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
            } else {
                Logger.log(TAG, Log.ERROR, "aRL null for launch");
            }
        }
    }

    /**
     * When the system wants a rationale, an explanatory dialog is shown whose accept button is
     * handled by a separate listener; otherwise the background permission is requested directly
     * through the launcher.
     */
    public void askBackground() {
        // no background permission yet but needed
        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                // show Dialog background needed
                View view = inflater.inflate(R.layout.dialog_position, null);
                AlertDialog.Builder nutzungsbedingungen = new AlertDialog.Builder(this, R.style.DiveraAlertDialogTheme);
                nutzungsbedingungen.setTitle(R.string.onboarding_init_geofence_title)
                        .setCancelable(true)
                        .setNegativeButton(R.string.cancel, (dialog, which) -> {
                            // no action
                        })
                        .setPositiveButton(R.string.geofence_background_accept, new GeofenceActivity$$ExternalSyntheticLambda3(this, 1));
                nutzungsbedingungen.setView(view);
                nutzungsbedingungen.create().show();
            } else {
                Logger.log(TAG, Log.ERROR, "inflater == null");
            }
        } else {
            if (activityResultLauncher != null) {
                activityResultLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            } else {
                Logger.log(TAG, Log.ERROR, "str activityresultlauncher null");
            }
        }
    }

    /**
     * Marks the permission as granted, re-pushes pending fences once, draws the fences and
     * requests the device position.
     */
    public void gotPermission() {
        setPermissionButton(true);
        if (bestandsdaten.pendingGeofence) { // check if there's one and resend
            Logger.log(TAG, Log.DEBUG, "got permission repushing Geofences now!");
            Data input = new Data.Builder()
                    .putString("ACTION_KEY", "ACTION_GEOACTIVITY")
                    .build();
            OneTimeWorkRequest geofenceWorker =
                    new OneTimeWorkRequest.Builder(GeoFenceManager.class)
                            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                            .setInputData(input)
                            .build();
            WorkManager.getInstance(this).enqueueUniqueWork("geofencepush",
                    ExistingWorkPolicy.REPLACE, geofenceWorker);
            // Cleared right after enqueueing, so a later gotPermission does not enqueue the
            // re-push again.
            bestandsdaten.pendingGeofence = false;
        }
        // Draws only once the map is ready; before that the call just requests the map.
        drawAllLocalGeofence(); // zeichnet nur nach callback
        if (fusedLocationClient != null) {
            if (mLocationRequest == null) {
                Logger.log(TAG, Log.VERBOSE, "locationrequest");
                // Balanced power, interval and minimum interval of 1000 ms, and waits for an
                // accurate fix; the callback removes itself after the first position, so in
                // practice one position is received.
                mLocationRequest = new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 1000)
                        .setWaitForAccurateLocation(true)
                        .setMinUpdateIntervalMillis(1000)
                        .build();
                // Updates are requested only with fine location granted, even though coarse alone
                // is enough to reach this method; Looper.myLooper() delivers callbacks on the
                // calling thread's looper.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    fusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                } else {
                    Logger.log(TAG, Log.ERROR, "no Permission in requestLocUpdates");
                }
            }
        } else {
            Logger.log(TAG, Log.ERROR, "onRequestpermissionResult: mGoogleApi == null!");
        }
    }

    /**
     * One-shot callback: the first result with a last location is stored as the device position
     * and the callback unregisters itself; a result without a location keeps the updates running.
     */
    public final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Logger.log(TAG, Log.VERBOSE, "onLocationResult");
            Location mLastknow = locationResult.getLastLocation();
            if (mLastknow != null) {
                Logger.log(TAG, Log.DEBUG, "onMyLocationButtonClick");
                mLastLngLng = new LatLng(mLastknow.getLatitude(),
                        mLastknow.getLongitude());
                if (fusedLocationClient != null) {
                    fusedLocationClient.removeLocationUpdates(this);
                } else {
                    Logger.log(TAG, Log.ERROR, "this = null for fusedlocclilent removelocupdates");
                }
            } else {
                Logger.log(TAG, Log.ERROR, "no last knowlocation");
            }
        }
    };
    /** Saves the new position of a dragged fence: reverse geocoding, PUT of lat/lng/address, pull, redraw. */
    static class DragThread extends Thread {
        public final LatLng newPos;
        public final GeofenceActivity activity;

        public DragThread(GeofenceActivity geofenceActivity, LatLng latLng) {
            this.newPos = latLng;
            this.activity = geofenceActivity;
        }

        @Override
        public final void run() {
            try {
                // Reads the static dragged fence, so a drag started on another marker before this
                // thread runs is the one that gets saved.
                if (GeofenceActivity.mDraggedGeoFence != null) {
                    GeofenceActivity geofenceActivity = this.activity;
                    Geocoder geocoder = new Geocoder(geofenceActivity);
                    String addressLine = null;
                    try {
                        // getFromLocation blocks on network I/O, which is why this runs on its own
                        // thread; at most one address is asked for and its first address line is
                        // used.
                        List<Address> fromLocation = geocoder.getFromLocation(this.newPos.latitude, this.newPos.longitude, 1);
                        if (fromLocation != null && !fromLocation.isEmpty()) {
                            addressLine = fromLocation.get(0).getAddressLine(0);
                        } else {
                            Logger.log("GeofenceActivity", 6, "GeoCode returned null ");
                        }
                    } catch (IOException ioException) {
                        Logger.log("GeofenceActivity", 6, "Reverse Geocoding " + ioException);
                    }
                    ServiceHandler serviceHandler = new ServiceHandler(geofenceActivity);
                    ArrayList arrayList = new ArrayList();
                    // Only latitude, longitude and, when found, the address are sent as form
                    // fields, so radius, statuses and flags of the fence stay unchanged on the
                    // server.
                    arrayList.add(new Pair("UserClusterRelationGeofence[lat]", String.valueOf(this.newPos.latitude)));
                    arrayList.add(new Pair("UserClusterRelationGeofence[lng]", String.valueOf(this.newPos.longitude)));
                    if (addressLine != null && !addressLine.isEmpty()) {
                        arrayList.add(new Pair("UserClusterRelationGeofence[address]", addressLine));
                    }
                    // Method code 3 is the same one PutGeofenceTask uses for updates, here with
                    // form parameters instead of a JSON body.
                    Pair makeServiceCallWithParams = serviceHandler.makeServiceCallWithParams(3, "https://api.alarmapp.example/api/v2/user-cluster-relation-geofences/" + GeofenceActivity.mDraggedGeoFence.id, arrayList);
                    if (((Integer) makeServiceCallWithParams.second).intValue() != 200) {
                        Logger.log("GeofenceActivity", 6, "Push/Put Geofence failed! " + makeServiceCallWithParams.second + " m:" + ((String) makeServiceCallWithParams.first));
                        geofenceActivity.callSnackbar(2, geofenceActivity.getString(R.string.snackbar_geofence_transm_error));
                    } else {
                        geofenceActivity.callSnackbar(1, geofenceActivity.getString(R.string.snackbar_pull_start));
                        serviceHandler.pull(geofenceActivity);
                    }
                } else {
                    Logger.log("GeofenceActivity", 3, "mDraggedGEofence == null");
                }
                // Cleared whether the upload succeeded or not, so the next drag starts without a
                // leftover fence.
                GeofenceActivity.mDraggedGeoFence = null;
                // UI work after the upload is handed back to the main thread through
                // runOnUiThread.
                this.activity.runOnUiThread(new GeofenceActivityRunnable(this, 2));
            } catch (Exception e) {
                Sentry.captureException(e);
                Logger.log("GeofenceActivity", 6, "Drag Exception in Worker thread: " + e);
            }
        }
    }

    /**
     * A simple {@link AsyncTask} that reloads the geofences in the background and redraws them afterwards.
     */
    public class RedrawTask extends AsyncTask<Void, Void, Boolean> {
        public LatLng latLng;

        /**
         * Reads the station address and the current fences from the model off the UI thread and
         * builds a new list adapter; it writes the shared static fence array and adapter that
         * onPostExecute then uses.
         */
        @Override
        protected Boolean doInBackground(Void... args) {
            try {
                latLng = bestandsdaten.getClusterAdress();
                localgeofences = bestandsdaten.getCentralUser().geoFences;
                if (localgeofences != null && localgeofences.length > 0) {
                    Logger.log(TAG, Log.DEBUG, "redraw: localgeofences length:" + localgeofences.length);
                    geofenceListRecyclerViewAdapter = new GeofenceListRecyclerViewAdapter(GeofenceActivity.this, localgeofences, instance);
                } else {
                    Logger.log(TAG, Log.DEBUG, "reDraw no localgeofences");
                }
            } catch (Exception e) {
                Sentry.captureException(e);
                Logger.log(TAG, Log.ERROR, "Redraw Exception in Worker thread: " + e);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean successful) {
            // Runs on the UI thread whatever the result, so the station marker and list are still
            // refreshed from whatever was loaded before a failure.
            if (successful) {
                Logger.log(TAG, Log.DEBUG, "onPostExecute success");
            } else {
                Logger.log(TAG, Log.ERROR, "onPostExecute failed");
            }
            // googleMap.clear also removed the station marker, so it is added back here before the
            // fences are drawn.
            if (latLng != null) {
                googleMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title("Wache")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_house)));
            } else {
                Logger.log(TAG, Log.ERROR, "drawAllLocalGeofence: latlng/clusteradress null!");
            }
            if (localgeofences != null && localgeofences.length > 0) {
                // drawAllLocalGeofence re-adds circles and markers and rebuilds markerMap,
                // matching the map that was just cleared.
                drawAllLocalGeofence();
                if (GeofenceActivity.recyclerView != null && geofenceListRecyclerViewAdapter != null) {
                    GeofenceActivity.recyclerView.setAdapter(geofenceListRecyclerViewAdapter);
                    if (GeofenceActivity.bottomSheetBehavior != null) {
                        GeofenceActivity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    } else {
                        Log.e("GeofenceActivity", "bSB null in IF runOnUi!");
                    }
                } else {
                    Log.e("GeofenceActivity", "expandableListView == null or geofenceListRecyclerVA == null in runOnUi!");
                }
            } else {
                // With no fences the sheet is hidden; the previous adapter is left in place.
                if (GeofenceActivity.bottomSheetBehavior != null) {
                    GeofenceActivity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                } else {
                    Log.e("GeofenceActivity", "bSB null in ELSE runOnUi!");
                }
            }
        }

    }

    /**
     * Funktion die die GoogleMap Liste Deletet und neu addet im Worker Thread also ohne auf den UI
     * Thread warten zu müssen.
     */
    public void redrawAllLocalGeofence() {
        Logger.log(TAG, Log.DEBUG, "redrawAllLocalGeofence");
        try {
            // Clearing removes every circle and marker, including the station marker, before
            // RedrawTask reloads and redraws them; any exception, including one from the map, is
            // reported to Sentry rather than thrown.
            if (mapReady || googleMap != null) {
                googleMap.clear();
                AsyncTask<Void, Void, Boolean> redrawTask = new RedrawTask();
                redrawTask.execute();
            } else {
                Log.e("GeofenceActivity", "redraw: map not ready!");
                SupportMapFragment fragemnt = (SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.googlemap);
                if (fragemnt != null) {
                    fragemnt.getMapAsync(this);
                } else {
                    Logger.log(TAG, Log.ERROR, "mapFragemnt == null!");
                }
            }
        } catch (Exception e) {
            Sentry.captureException(e);
        }
    }
}
