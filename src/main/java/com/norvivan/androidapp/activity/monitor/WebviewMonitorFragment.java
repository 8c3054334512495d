/*
 * Lists a unit's dashboards and monitors, read from Bestandsdaten for the static mUcr, in a
 * RecyclerView, and opens the tapped one in a WebviewFragment dialog. updateView builds the list
 * and starts a background DashboardRefreshTask when stored dashboards are missing or stale. A
 * swipe starts the same task, and after a successful fetch the task calls updateView again on the
 * UI thread. Taps arrive through the MonitorAdapter callbacks, which build a URL and query and
 * then either call openWebview directly or go through openSuper, which first asks for a device
 * credential or biometric.
 */
package com.norvivan.androidapp.activity.monitor;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK;
import static androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.activity.messages.WebviewFragment;
import com.norvivan.androidapp.adapter.DummyAdapter;
import com.norvivan.androidapp.adapter.MonitorAdapter;
import com.norvivan.androidapp.helper.DiveraNPException;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.AbstractMonitor;
import com.norvivan.androidapp.models.CentralMonitorObject;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.Dashboard;
import com.norvivan.androidapp.models.Localmonitorobject;
import com.norvivan.androidapp.models.UCR;
import com.norvivan.androidapp.models.User;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executor;

public class WebviewMonitorFragment extends AbstractMonitorFragment implements MonitorAdapter.AdapterCallback {

	/**
	 * mURL and mQuery hold the page waiting behind authentication. openSuper sets them, and the
	 * prompt callbacks and the launcher result read them.
	 */
	public String mURL;
	public String mQuery;
	public SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Launches the system confirm-credential screen after a biometric prompt error. It is null
	 * after onDestroy, and the error callback checks for that.
	 */
	public ActivityResultLauncher activityResultLauncher;
	public RecyclerView recyclerView;
	/**
	 * Static, so all instances share it. Whichever instance last ran onCreate with arguments sets
	 * it, and DashboardRefreshTask reads it when storing fetched dashboards.
	 */
	public static int mUcr;
	/**
	 * Taken from the unit's UCR in updateView. Until then it is false, so non-central pages open
	 * without a prompt.
	 */
	public boolean isSuper = false;
	/**
	 * Set from the central user in updateView and read by DashboardRefreshTask on its worker
	 * thread. False disables both the swipe gesture and the fetch.
	 */
	public boolean hasDashboardPermission = false;

	/**
	 * The unit number travels in the arguments bundle, which the system keeps when it recreates
	 * the fragment; onCreate copies it into mUcr.
	 */
	public static WebviewMonitorFragment newInstance(int ucr) {
		Logger.log("WebviewMonitorFragment", Log.DEBUG, "newInstance: " + ucr);
		WebviewMonitorFragment fragment = new WebviewMonitorFragment();
		Bundle args = new Bundle();
		args.putInt("ucr", ucr);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here because AndroidX requires launchers to be registered before the fragment
		// is started. RESULT_OK opens the pending page; any other result shows a toast.
		activityResultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {

					if (result.getResultCode() == Activity.RESULT_OK) {
						if (mURL != null) {
							openWebview(mURL, mQuery);
						}else{
							Logger.log("WebviewMonitorFragment",Log.ERROR,"mURL == null!");
						}
					} else {
						Logger.log("WebviewMonitorFragment",Log.ERROR,
								"onactivityresult authenticate, Resultcode not okay " + result.getResultCode());
						Toast.makeText(getContext(), getString(R.string.keyguard_failed_toast), Toast.LENGTH_SHORT).show();
					}
				});
		if (getArguments() != null) {
			// Missing arguments leave mUcr at whatever an earlier instance set.
			mUcr = getArguments().getInt("ucr");
		}else{
			Logger.log("WebviewMonitorFragment",Log.ERROR,"GetArguments == null");
		}
	}


	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup mContainer, Bundle savedInstanceState) {
		Logger.log("WebviewMonitorFragment",Log.DEBUG,"onCreateView");

		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_centralmonitor, mContainer, false);

		// recyclerView and swipeRefreshLayout must be assigned before the updateView call below,
		// which uses both.
		recyclerView = v.findViewById(R.id.recycler_view);

		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(() -> {
			Logger.log("WebviewMonitorFragment",Log.DEBUG,"refresh");
			// Each swipe starts a fetch on a new thread; the task posts its own follow-up that
			// stops the indicator.
			Thread t = new Thread(new DashboardRefreshTask(this,0));
			t.start();
		});


		// Must be set before updateView, which only logs and returns when it is null.
		bestandsdaten = Bestandsdaten.getInstance(getContext(),false);

		updateView();
		Activity ac = getActivity();
		// Assumes the host is MainActivity, which receives the container passed to this view.
		if(ac != null){
			((MainActivity)ac).mContainer = mContainer;
		}else{
			Logger.log("WebviewMonitorFragment", Log.ERROR,"activtiy null in ocV");
		}

		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared so that the biometric error callback, which checks for null, launches nothing
		// after destruction.
		activityResultLauncher = null;
	}


	/**
	 * Stores the pending page, then shows a biometric prompt when the device has a secure lock
	 * screen; otherwise it opens the page at once. The canAuthenticate result is only logged,
	 * except that with nothing enrolled on API 30 and up the enrollment settings screen is
	 * started. The prompt is built and shown whatever that result was.
	 */
	public void openSuper(String url, String query){
		mURL = url;
		mQuery = query;

		Context c = getContext();
		FragmentActivity a = getActivity();
		// The context supplies the system managers and strings, and the activity hosts the prompt.
		if (c == null || a == null) {
			Logger.log("WebviewMonitorFragment", Log.ERROR, "context null", new NullPointerException("context on super"));
			return;
		}
		BiometricManager biometricManager = BiometricManager.from(c);
		switch (biometricManager.canAuthenticate(BIOMETRIC_STRONG | DEVICE_CREDENTIAL)) {
			case BiometricManager.BIOMETRIC_SUCCESS:
				Logger.log("WebviewMonitorFragment",Log.DEBUG,"App can authenticate using biometrics.");
				break;
			case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
				Logger.log("WebviewMonitorFragment",Log.ERROR,"No biometric features available on this device.");
				break;
			case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
				Logger.log("WebviewMonitorFragment",Log.ERROR,"Biometric features are currently unavailable.");
				break;
			case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
				// Prompts the user to create credentials that your app accepts.
				Logger.log("WebviewMonitorFragment",Log.ERROR,"Biometric features none enrolled.");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					final Intent enrollIntent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
					enrollIntent.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
							BIOMETRIC_STRONG | DEVICE_CREDENTIAL);
					startActivityForResult(enrollIntent, 123);
				}
				break;
			case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED:
				Logger.log("WebviewMonitorFragment",Log.ERROR,"BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED:");
				break;
			case BiometricManager.BIOMETRIC_STATUS_UNKNOWN:
				Logger.log("WebviewMonitorFragment",Log.ERROR,"BiometricManager.BIOMETRIC_STATUS_UNKNOWN");
				break;
			case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
				Logger.log("WebviewMonitorFragment",Log.ERROR,"Biometric BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED");
				break;
		}

		BiometricPrompt.PromptInfo promptInfo;
		// From API 30 only the device credential is offered; older versions also allow a weak
		// biometric.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

			promptInfo = new BiometricPrompt.PromptInfo.Builder()
					.setTitle(
							getString(R.string.keyguard_title))
					.setSubtitle(getString(R.string.keyguard_text))
					.setAllowedAuthenticators(DEVICE_CREDENTIAL)
					.build();
		}else {
			promptInfo = new BiometricPrompt.PromptInfo.Builder()
					.setTitle(
							c.getString(R.string.keyguard_title))
					.setSubtitle(c.getString(R.string.keyguard_text))
					.setAllowedAuthenticators(BIOMETRIC_WEAK | DEVICE_CREDENTIAL)
					.build();
		}

		// Prompt callbacks run on the main thread, so they may show toasts and touch views
		// directly.
		Executor exe = ContextCompat.getMainExecutor(c);

		BiometricPrompt.AuthenticationCallback cb = new BiometricPrompt.AuthenticationCallback(){
			@Override
			public void onAuthenticationError(int errorCode,
											  @NonNull CharSequence errString) {
				super.onAuthenticationError(errorCode, errString);
				Logger.log("WebviewMonitorFragment",Log.ERROR,errorCode + " onAuthentication Error: " + errString );
				Toast.makeText(getContext(),
						"Authentication error: " + errString, Toast.LENGTH_SHORT)
						.show();
				// After a prompt error, including the user cancelling, a secure lock screen falls
				// back to the system confirm-credential screen. Its result reaches the launcher
				// registered in onCreate. Without a secure lock screen the page opens directly.
				if(getContext() == null){
					Logger.log("WebviewMonitorFragment",Log.ERROR,"onAuthenticatioNError: no context!");
					return;
				}
				KeyguardManager keyguardManager = (KeyguardManager)getContext().getSystemService(Context.KEYGUARD_SERVICE);
				if(keyguardManager.isKeyguardSecure()) {
					Intent authIntent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.keyguard_title), getString(R.string.keyguard_text));
					if(activityResultLauncher != null) {
						activityResultLauncher.launch(authIntent);
					}
				}else{
					// no device credential set, open directly
					openWebview(url, mQuery);
				}
			}

			@Override
			public void onAuthenticationSucceeded(
					@NonNull BiometricPrompt.AuthenticationResult result) {
				super.onAuthenticationSucceeded(result);

				openWebview(mURL, mQuery);
			}

			@Override
			public void onAuthenticationFailed() {
				super.onAuthenticationFailed();
				// A rejected attempt only shows a toast and opens nothing.
				Toast.makeText(getContext(), "Authentication failed",
						Toast.LENGTH_SHORT)
						.show();
			}
		};

		BiometricPrompt biometricPrompt = new BiometricPrompt(a, exe, cb);
		KeyguardManager keyguardManager = (KeyguardManager)c.getSystemService(Context.KEYGUARD_SERVICE);
		// Without a secure lock screen there is nothing to confirm, so the page opens with no
		// prompt.
		if(keyguardManager.isKeyguardSecure()){
			biometricPrompt.authenticate(promptInfo);
		}else{
			openWebview(mURL, mQuery);
		}
	}

	/**
	 * Shows the page as a WebviewFragment dialog titled with the webview_supermonitor string.
	 * Nothing is shown when bestandsdaten or the activity is missing, when the activity is
	 * finishing, or when the activity is not an AppCompatActivity. The last two cases are also
	 * reported to Sentry.
	 */
	public void openWebview(String post, String params) {
		Log.i("WebviewMonitorFragment", "open: " + post);
		if (bestandsdaten == null) {
			Logger.log("WebviewMonitorFragment", Log.ERROR, "openCreateWebview bestandsdaten null", new NullPointerException("bestandsdaten"));
			return;
		}

		Activity activity = getActivity();

		if (activity == null) {
			Logger.log("activity");
			return;
		}
		else if (activity instanceof AppCompatActivity) {
			AppCompatActivity activity1 = (AppCompatActivity) activity;
			Logger.log("WebviewMonitorFragment",Log.DEBUG,"AppCompatActivity");
			if (activity.isFinishing()) {
				Logger.log("WebviewMonitorFragment", Log.ERROR, "activity is finishing on show positiondialog");
				Sentry.captureException(new Exception("Activity is finishing on show positiondialog"));
			} else {
				FragmentManager supportFragmentManager = activity1.getSupportFragmentManager();
				FragmentTransaction ft = supportFragmentManager.beginTransaction();
				// Any fragment tagged EDIT_TAG is removed in the same transaction. Because the
				// transaction is added to the back stack, Back undoes both the removal and the
				// dialog.
				Fragment prev = supportFragmentManager.findFragmentByTag("EDIT_TAG");
				if (prev != null) {
					ft.remove(prev);
				}
				ft.addToBackStack(null);
				WebviewFragment dialogFragment = WebviewFragment.newInstance(post, params, getString(R.string.webview_supermonitor));
				dialogFragment.show(ft, "DIALOG_TAG");
			}
		}else{
			Logger.log("WebviewMonitorFragment",Log.ERROR,"not AppCompatActivity");
			Sentry.captureException(new ClassCastException());
		}
	}

	/** A dashboard of the list: the dashboard page with the JWT, behind the keyguard for super users. */
	public void onDashboardCallback(String dashboardID) {
		Logger.log("WebviewMonitorFragment", Log.DEBUG, "CMF dashboard callback " + dashboardID);
		String url = "https://app.vendor.example/spa-next/dashboard/" + dashboardID;
		// For mUcr 7 the query reads ucr=7&editable=0&theme=dark#jwt= followed by the token, so
		// the token sits after the '#' rather than among the parameters.
		String query = "ucr=" + mUcr + "&editable=0&theme=dark#jwt=" + bestandsdaten.getJWT(false);
		if (isSuper) {
			openSuper(url, query);
		} else {
			openWebview(url, query);
		}
	}

	/** A central monitor (always behind the keyguard) or a web monitor of the unit. */
	public void onMethodCallback(int monitorId, boolean isCentral) {
		Logger.log("WebviewMonitorFragment", Log.DEBUG, "CMF callback " + monitorId + (isCentral ? " central" : " not Central"));
		// Example with monitorId 5 and mUcr 7: a non-central monitor gets
		// localmonitor_id=5&ucr=7&ucr-menu=hidden on the shared monitor page, while a central
		// monitor has its id in the path and only ucr=7&ucr-menu=hidden.
		String query = "ucr=" + mUcr + "&ucr-menu=hidden";
		if (isCentral) {
			openSuper("https://app.vendor.example/zentraler-monitor/" + monitorId + ".html", query);
		} else if (isSuper) {
			openSuper("https://app.vendor.example/monitor/0.html", "localmonitor_id=" + monitorId + "&" + query);
		} else {
			openWebview("https://app.vendor.example/monitor/0.html", "localmonitor_id=" + monitorId + "&" + query);
		}
	}

	/**
	 * Rebuilds the adapter from Bestandsdaten on every call and refreshes hasDashboardPermission
	 * and isSuper along the way. It runs from onCreateView and again from DashboardRefreshTask on
	 * the UI thread, since it touches views.
	 */
	public void updateView(){

		if(bestandsdaten != null) {
			CentralMonitorObject centralMonitorObject = bestandsdaten.getCentralMonitorObject(mUcr);
			Localmonitorobject centralMonitorobject = bestandsdaten.getLocalmonitorobject(mUcr);
			User centralUser = bestandsdaten.getCentralUser();
			if(centralUser != null){
				// When there is no central user, the previous permission value stays in place.
				hasDashboardPermission = centralUser.access.dashboard;
			}else{
				Logger.log("WebviewMonitorFragment", Log.ERROR, "centralUser null");
			}
			if(centralMonitorObject == null && centralMonitorobject == null){
				Logger.log("WebviewMonitorFragment",Log.ERROR,"getCMO returned null");
			}else{
				// Checks central monitors first, then local, then web. Local monitors make the
				// list appear, but they are not added to it below.
				boolean monitorsFound = (centralMonitorObject != null && centralMonitorObject.centralMonitors != null && centralMonitorObject.centralMonitors.length >= 1);
				if (!monitorsFound) {
					monitorsFound = (centralMonitorobject != null && centralMonitorobject.localmonitors != null && centralMonitorobject.localmonitors.length >=1);
				}
				if (!monitorsFound) {
					monitorsFound = (centralMonitorobject != null && centralMonitorobject.webMonitors != null && centralMonitorobject.webMonitors.length >=1);
				}
				if (monitorsFound || hasDashboardPermission) {
					Logger.log("WebviewMonitorFragment",Log.DEBUG,"monitors found");

					Cluster c = bestandsdaten.getCentralCluster(mUcr);

					UCR ucr = bestandsdaten.getCentralUCR(mUcr);
					if (ucr != null){
						isSuper = ucr.isSuper();
					}

					ArrayList<AbstractMonitor> monitors = new ArrayList<>();
					int dashboardAmount = 0;
					// Swipe-to-refresh is offered only to users with dashboard permission.
					swipeRefreshLayout.setEnabled(hasDashboardPermission);
					if (hasDashboardPermission) {
						ArrayList<Dashboard> dashboards = bestandsdaten.getDashboards(mUcr);
						if(dashboards != null && !dashboards.isEmpty()){
							dashboardAmount = dashboards.size();
							Log.i("WebviewMonitorFragment", "dashboardAmount: " + dashboardAmount);
							monitors.addAll(dashboards);
						}
						// Held in seconds and multiplied by 1000 below for Date. A value of 0
						// forces a fetch.
						long dashboard_ts = bestandsdaten.dashboard_ts;

						boolean mustRefresh = false;
						if (dashboard_ts == 0) {
							mustRefresh = true;
						} else {
							Calendar now = Calendar.getInstance();
							boolean isSaturday = now.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY;
							// Saturdays from 11:00 to 12:59 start no fetch, even for data older
							// than two weeks. A stamp of 0 still forces one because it is checked
							// first.
							boolean mittags = now.get(Calendar.HOUR_OF_DAY) >= 11 && now.get(Calendar.HOUR_OF_DAY) < 13;
							if (isSaturday && mittags) {
								mustRefresh = false;
								// dont refresh on saturdays from 11 to 13
							} else {
								// Example: a stamp 15 days old lies before now minus two weeks, so
								// a fetch starts; a stamp 13 days old does not.
								now.add(Calendar.WEEK_OF_YEAR, -2); // update if last update is 2 week ago
								Log.i("Dashboard", new Date(dashboard_ts * 1000).before(now.getTime()) ? "settingsOld true " : "false" + now + " ts" + dashboard_ts);
								mustRefresh = new Date(dashboard_ts * 1000).before(now.getTime());
							}
						}
						if (mustRefresh) {
							Logger.log("WebviewMonitorFragment", Log.DEBUG, "refresh");
							// The fetch runs on its own thread, and its result comes back here
							// through a posted updateView.
							Thread t = new Thread(new DashboardRefreshTask(this, 0)) ;
							t.start();
						}
					}
					// List order is stored dashboards, then central monitors, then web monitors,
					// then the marker entry built below.
					if(monitorsFound){
						if(centralMonitorObject != null && centralMonitorObject.centralMonitors != null) {
							monitors.addAll(Arrays.asList(centralMonitorObject.centralMonitors));
						}
						if (centralMonitorobject != null && centralMonitorobject.webMonitors != null){
							monitors.addAll(Arrays.asList(centralMonitorobject.webMonitors));
						}
					}

					if (hasDashboardPermission) {
						// Marker entry flagged isDashboard that carries the count of stored
						// dashboards for the adapter. It is added even when that count is 0.
						Dashboard d = new Dashboard();
						d.isCentral = false;
						d.isDashboard = true;
						d.id = -1337;
						d.dashboardAmount = dashboardAmount;
						monitors.add(d);
					}else{
						Log.i("WebviewMonitorFragment", "no dashboards");
					}
					// The cluster is only tested for null. Without it, a placeholder DummyAdapter
					// replaces the list and the case is reported to Sentry.
					if(c != null ) {
						recyclerView.setAdapter(new MonitorAdapter(getContext(), monitors, this, bestandsdaten.dashboard_ts));

						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						} else {
							Logger.log("adapter");
						}
					}else{
						Logger.log("WebviewMonitorFragment", Log.ERROR, "createView centralcluster null");
						recyclerView.setAdapter(new DummyAdapter(getContext(),false, DummyAdapter.Type.MONITOR));
						Sentry.captureException(new DiveraNPException("centralCluster", 0));
					}
				} else {
					// Reached when neither object holds monitors and there is no dashboard
					// permission; a placeholder adapter is shown instead.
					Logger.log("WebviewMonitorFragment", Log.ERROR, centralMonitorObject == null    ? "centralMonitorObject == null"
							: centralMonitorObject.centralMonitors == null ? "centralmonitors null"
							: "centralmonitorslenth <1"
					);
					try {
						recyclerView.setAdapter(new DummyAdapter(getContext(),false, DummyAdapter.Type.MONITOR));
					} catch (Exception e) {
						Sentry.captureException(e);
					}
				}
			}
		}else{
			// With no Bestandsdaten, no adapter is set and the permission flags keep their
			// previous values.
			Logger.log("WebviewMonitorFragment", Log.ERROR, "bestandsdaten null in oncreateview", new NullPointerException("Bestandsdaten null"));
		}
	}
}
