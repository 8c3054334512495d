/*
 * Registers the geofences of every central user with geofencing enabled through the Play services
 * geofencing client, as a recurring job, and reports problems through one shared notification.
 * onRunJob gathers the fences from the Bestandsdaten singleton, checks fine-location permission
 * and submits a single GeofencingRequest whose outcome arrives later at onSuccess or onFailure.
 * The missing-permission path sets the shared pendingGeofence flag and onSuccess clears it. Except
 * when no fences are found, each run schedules the next one, about 142 to 145 minutes later while
 * the device is charging.
 */
package com.norvivan.androidapp.service;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.User;
import com.norvivan.androidapp.receiver.GeofenceBroadcastReceiver;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.SimpleJobService;
import com.firebase.jobdispatcher.Trigger;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class GeofenceJobService
		extends SimpleJobService {
	/**
	 * Used as the tag when rescheduling with setReplaceCurrent, so a new schedule replaces the
	 * existing job with this tag instead of adding a second one.
	 */
	public static final String JOB_TAG = "geofence_schedule";

	private static final String TAG = "GeofenceJobService";
	/**
	 * Every notification here uses this id, so each new one replaces the last, and a successful
	 * registration cancels whichever one is showing.
	 */
	private static final int NOTIFICATION_ID = 265;

	//OnSuccess für adding der geofences
	private OnSuccessListener onSuccess = result -> {
		// Runs asynchronously after onRunJob has already returned, once the request from that run
		// was accepted.
		Logger.log(Log.DEBUG, TAG, "geofences added to OS");

		// Removes any earlier error or permission notification, which works because they all share
		// NOTIFICATION_ID.
		NotificationManager mNotificationManager = (NotificationManager) GeofenceJobService.this.getSystemService(Service.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(NOTIFICATION_ID);

		// Clears the flag that the missing-permission branch set, marking the fences as
		// registered.
		Bestandsdaten.getInstance(GeofenceJobService.this.getBaseContext()).pendingGeofence = false;
	};
	//OnError für adding der Geofences
	private OnFailureListener onFailure = e -> {
		if (Fabric.isInitialized()) {
			Crashlytics.logException(e);
		}
		// One builder is shared by all branches; only the text and the tap action differ.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(GeofenceJobService.this.getApplicationContext(), "divGFERROR")
			  .setContentTitle(GeofenceJobService.this.getString(R.string.geofence_fail_title))
			  .setLargeIcon(BitmapFactory.decodeResource(GeofenceJobService.this.getResources(), R.mipmap.ic_launcher))
			  .setSmallIcon(R.drawable.ic_stat_name)
			  .setPriority(NotificationCompat.PRIORITY_MAX)
			  .setVibrate(GeoFenceManager.VIBRATE);
		if (e instanceof ApiException) {
			ApiException api = (ApiException) e;
			// Codes 1000, 1001 and 1002 post their own notification and return early; any other
			// status code ends in the generic text that shows the code number.
			switch (api.getStatusCode()) {
				case 1000:
					mBuilder.setContentText(GeofenceJobService.this.getString(R.string.geofence_fail_location));
					// Set Settings as an action for the notification
					Intent intent1 = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					// The request code comes from the current time cast to int, so each posting
					// gets its own PendingIntent instead of reusing an earlier one.
					PendingIntent pIntent = PendingIntent.getActivity(GeofenceJobService.this, (int) System.currentTimeMillis(), intent1, 0);
					mBuilder.setContentIntent(pIntent);

					NotificationManager mNotificationManager = (NotificationManager) GeofenceJobService.this.getSystemService(Service.NOTIFICATION_SERVICE);
					mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
					return;
				case 1001:
					mBuilder.setContentText(GeofenceJobService.this.getString(R.string.geofence_fail_100));
					// open help page
					String url = "https://help.app-vendor.example/x/oAAB";
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					// Tapping the notification opens the help page in whatever app handles
					// ACTION_VIEW for the link.
					PendingIntent pending = PendingIntent.getActivity(GeofenceJobService.this, 0, intent, 0);
					mBuilder.setContentIntent(pending);
					mNotificationManager = (NotificationManager) GeofenceJobService.this.getSystemService(Service.NOTIFICATION_SERVICE);
					mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
					return;
				case 1002:
					// open help page
					String url2 = "https://help.app-vendor.example/x/ogAB";
					Intent intent2 = new Intent(Intent.ACTION_VIEW);
					intent2.setData(Uri.parse(url2));
					PendingIntent pending2 = PendingIntent.getActivity(GeofenceJobService.this, 0, intent2, 0);
					mBuilder.setContentIntent(pending2);
					mBuilder.setContentText(GeofenceJobService.this.getString(R.string.geofence_fail_parallel));
					mNotificationManager = (NotificationManager) GeofenceJobService.this.getSystemService(Service.NOTIFICATION_SERVICE);
					mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
					return;
				// Attaches a help page as the tap action and then continues into the default
				// handling below.
				case 13:
					// open help page
					String url3 = "https://help.app-vendor.example/x/8gCiAg";
					Intent intent3 = new Intent(Intent.ACTION_VIEW);
					intent3.setData(Uri.parse(url3));
					PendingIntent pending3 = PendingIntent.getActivity(GeofenceJobService.this, 0, intent3, 0);
					mBuilder.setContentIntent(pending3);

					mBuilder.setContentText(GeofenceJobService.this.getString(R.string.geofence_fail_error));
				default:
					if (Fabric.isInitialized()) {
						Crashlytics.logException(new Exception(api.getStatusCode() + " " + api.getMessage()));
					}
					// The status code is passed as a format argument, so a code of 7, for example,
					// appears as the number 7 in the message.
					mBuilder.setContentText(GeofenceJobService.this.getString(R.string.geofence_fail_unkown, api.getStatusCode()));
			}
		} else {
			if (Fabric.isInitialized()) {
				Crashlytics.logException(e);
			}
			// Exceptions that are not ApiException show their own localized message as the
			// notification text.
			mBuilder.setContentText(e.getLocalizedMessage());
		}
		NotificationManager mNotificationManager = (NotificationManager) GeofenceJobService.this.getSystemService(Service.NOTIFICATION_SERVICE);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	};
	protected ArrayList<Geofence> localGeofences;

	@Override
	public int onRunJob(final JobParameters job) {
		Logger.log(Log.DEBUG, TAG, "onStarted()");
		GeofencingClient geofencingClient = LocationServices.getGeofencingClient(this);

		// These two values drive the failure notification after the try; only the case where no
		// user has geofencing enabled sets them.
		boolean error = false;
		String id = "";
		try {
			Bestandsdaten bestandsdaten = Bestandsdaten.getInstance(this.getBaseContext());

			if (bestandsdaten == null) {
				if (Fabric.isInitialized()) {
					Crashlytics.logException(new NullPointerException("Bestandsdaten"));
				}
				stopSelf();
			} else {
				User[] centralUsers = bestandsdaten.centralUsers;
				if (centralUsers != null) {
					// Reset so that each run starts with an empty collection instead of one left
					// from an earlier run.
					this.localGeofences = null;
					for (User centralUser : centralUsers) {
						if (centralUser == null) {
							if (Fabric.isInitialized()) {
								Crashlytics.logException(new NullPointerException("CentralUser null"));
							}
							stopSelf();
						} else if (centralUser.access.statusGeofence) {
							if (this.localGeofences == null) {
								// The first enabled user's list becomes the collection and later
								// users' lists are appended to it; users with 3 and 2 fences give
								// one request with 5.
								this.localGeofences = centralUser.getLocalgeofences();
							} else {
								this.localGeofences.addAll(centralUser.getLocalgeofences());
							}

						}
					}
					// Still null here when the array was empty or no user had statusGeofence set.
					if (this.localGeofences == null) {
						Logger.log(Log.ERROR, TAG, "No geofences, stopping");
						error = true;
						id = "GF2 ";
					} else if (this.localGeofences.size() == 0) {
						Logger.log(Log.ERROR, TAG, "localgeofences length = 0");
						stopSelf();
						return JobService.RESULT_FAIL_NORETRY;
					} else {
						Logger.log(Log.DEBUG, TAG, "Geoactivity!");
						try {
							Logger.log(Log.DEBUG, TAG, "addingFences.");
							// Fine-location permission is checked first; when it is missing, no
							// request is made and the user is notified instead.
							if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
									== PackageManager.PERMISSION_GRANTED) {
								Logger.log(Log.DEBUG, TAG, "getGeofencePendingIntent");
								Intent gfintent = new Intent(this, GeofenceBroadcastReceiver.class);
								// Request code 0 with FLAG_UPDATE_CURRENT keeps one broadcast
								// PendingIntent for the receiver and refreshes its extras on each
								// run.
								PendingIntent pendingIntent = PendingIntent.getBroadcast(
										this, 0, gfintent, PendingIntent.FLAG_UPDATE_CURRENT);
								GeofencingRequest.Builder gb = new GeofencingRequest.Builder();
								// A value of 0 sets no initial trigger flags, so fences the device
								// is already inside do not fire when they are added.
								gb.setInitialTrigger(0);
								gb.addGeofences(this.localGeofences);
								Task<Void> addTask = geofencingClient.addGeofences(gb.build(), pendingIntent);
								// The job result returned below does not reflect whether this
								// registration succeeds; only the listeners see that.
								addTask.addOnFailureListener(this.onFailure).addOnSuccessListener(this.onSuccess);

							} else {
								// The flag stays true until onSuccess in a later run clears it.
								bestandsdaten.pendingGeofence = true;
								NotificationCompat.Builder mBuilder =
										new NotificationCompat.Builder(this, "divGFERROR")
												.setContentTitle(this.getString(R.string.gps_perm_missing_title))
												.setContentText(this.getString(R.string.gps_perm_adding_gf))
												.setSmallIcon(R.drawable.ic_stat_name)
												.setPriority(NotificationCompat.PRIORITY_MAX)
												.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
														R.mipmap.ic_launcher))
												.setVibrate(GeoFenceManager.VIBRATE).setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

								// Set Settings as an action for the notification
								Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, 0);
								mBuilder.setContentIntent(pIntent);

								NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Service.NOTIFICATION_SERVICE);
								mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
							}
						} catch (SecurityException e) {
							// already checked
							Logger.log(Log.ERROR, TAG, "no Permission!");
							// Reached if the add call still throws a SecurityException; shows the
							// same notification as the missing-permission branch but does not set
							// pendingGeofence.
							NotificationCompat.Builder mBuilder =
									new NotificationCompat.Builder(this, "divGFERROR")
											.setContentTitle(this.getString(R.string.gps_perm_missing_title))
											.setContentText(this.getString(R.string.gps_perm_adding_gf))
											.setSmallIcon(R.drawable.ic_stat_name)
											.setPriority(NotificationCompat.PRIORITY_MAX)
											.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
													R.mipmap.ic_launcher))
											.setVibrate(GeoFenceManager.VIBRATE)
											.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

							// Set Settings as an action for the notification
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, 0);
							mBuilder.setContentIntent(pIntent);

							NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Service.NOTIFICATION_SERVICE);
							mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
						}
					}
				} else {
					// A null user array stops the service but leaves error false, so the job is
					// still rescheduled below.
					Logger.log(Log.ERROR, TAG, "No central User and no intent, stopping");
					if (Fabric.isInitialized()) {
						Crashlytics.logException(new NullPointerException("CentralUser no intent"));
					}
					stopSelf();
				}
			}
		} catch (Exception e) {
			// Any exception is only logged; error stays false, so the job reschedules and reports
			// success.
			if (Fabric.isInitialized()) {
				Crashlytics.logException(e);
			}
		}

		// The title is the id followed by the localized string, for example "GF2 " and then the
		// adding-error text.
		if (error) {
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(this, "divGFERROR")
							.setContentTitle(id + this.getString(R.string.geofence_error_adding))
							.setContentText(this.getString(R.string.geofence_error_adding_text))
							.setSmallIcon(R.drawable.ic_stat_name)
							.setPriority(NotificationCompat.PRIORITY_MAX)
							.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
									R.mipmap.ic_launcher))
							.setVibrate(GeoFenceManager.VIBRATE).setAutoCancel(true).setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

			NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Service.NOTIFICATION_SERVICE);
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

			// Returns without rescheduling, so the job does not run again until something else
			// schedules it.
			return JobService.RESULT_FAIL_NORETRY;
		} else {

			try {
				// Scheduling with the same tag and setReplaceCurrent replaces the existing
				// recurring job with this definition.
				FirebaseJobDispatcher jobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
				Job jb = jobDispatcher.newJobBuilder()
						.setService(GeofenceJobService.class)
						.setTag(GeofenceJobService.JOB_TAG)
						.setLifetime(Lifetime.FOREVER)
						.setRecurring(true)
						// Wiederholung nach 8500 bis 8700 Sekunden
						.setTrigger(Trigger.executionWindow(
								8500,
								8700))
						.setConstraints(Constraint.DEVICE_CHARGING)
						.setReplaceCurrent(true)
						.build();
				// 8500 to 8700 seconds is about 142 to 145 minutes, and the charging constraint
				// holds each run back until the device is on a charger.
				jobDispatcher.schedule(jb);
			} catch (Exception e) {
				Logger.log(Log.ERROR, TAG, "rescheduling failed");
				if (Fabric.isInitialized()) {
					Crashlytics.logException(e);
				}
			}
			// Success is also returned when Bestandsdaten, the user array or a user was missing,
			// since those paths never set error.
			return JobService.RESULT_SUCCESS;
		}
	}

}
