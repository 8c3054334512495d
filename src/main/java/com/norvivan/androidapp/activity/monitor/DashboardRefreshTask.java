/*
 * Runs one step of the dashboard refresh for the given fragment. Kind 0 fetches the dashboard list
 * on a worker thread, parses it into the fragment's Bestandsdaten, stores the raw response and
 * posts a follow-up task to the UI thread through the swipe layout. The follow-up is kind 1 after
 * an HTTP 200, which redraws the list, and kind 2 otherwise, which only stops the spinner.
 */
package com.norvivan.androidapp.activity.monitor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Dashboard;
import com.norvivan.androidapp.service.ServiceHandler;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

final class DashboardRefreshTask implements Runnable {
	final WebviewMonitorFragment fragment;
	/**
	 * 0 is the network fetch and must run off the UI thread; 1 redraws after a success; any other
	 * value only stops the refresh indicator.
	 */
	private final int kind;

	public DashboardRefreshTask(WebviewMonitorFragment fragment, int kind) {
		this.kind = kind;
		this.fragment = fragment;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0:
				if (fragment.hasDashboardPermission) {
					Context c = fragment.getContext();
					// When the fragment has no context, the task ends here and posts no follow-up.
					if (c == null) {
						return;
					}
					ServiceHandler sh = new ServiceHandler(c);
					ArrayList<Pair<String, String>> params = new ArrayList<>();
					params.add(new Pair<>("template_type", "1337"));
					Pair<String, Integer> webPair = sh.makeServiceCallWithParams(1, "https://app.alerting.example/api/v2/dashboards", params);
					if (webPair.second == 200) {
						Logger.log("WebviewMonitorFragment", Log.DEBUG, "refresh success: " + webPair.second + " m:" + webPair.first);
						try {
							// A parse failure is only logged: the raw response is still stored
							// below and the list is still redrawn.
							Dashboard.jsonToObject(fragment.bestandsdaten, new JSONObject(webPair.first));
						} catch (JSONException e) {
							Logger.log("Dashboard", Log.ERROR, "jsonEc " + e, e);
						}
						fragment.bestandsdaten.updateString(Bestandsdaten.Objecttype.DASHBOARD, webPair.first, String.valueOf(WebviewMonitorFragment.mUcr));
						fragment.swipeRefreshLayout.post(new DashboardRefreshTask(fragment, 1));
						return;
					} else {
						Logger.log("WebviewMonitorFragment", Log.ERROR, "refresh failed! " + webPair.second + " m:" + webPair.first);
						try {
							// The toast goes through the main looper because this code runs on the
							// worker thread.
							Handler mainHandler = new Handler(Looper.getMainLooper());
							mainHandler.post(() -> Toast.makeText(c, c.getString(R.string.monitor_dashboard_server_error, webPair.second), Toast.LENGTH_LONG).show());
						} catch (Exception e) {
							Logger.log("WebviewMonitorFragment", Log.ERROR, "refreshDashboardConfig " + e, e);
						}
					}
				} else {
					Logger.log("WebviewMonitorFragment", Log.DEBUG, "no dashboard perm");
				}
				fragment.swipeRefreshLayout.post(new DashboardRefreshTask(fragment,2));
				break;
			case 1:
				if (fragment.isAdded()) {
					fragment.updateView();
					fragment.swipeRefreshLayout.setRefreshing(false);
				}
				break;
			default:
				fragment.swipeRefreshLayout.setRefreshing(false);
				break;
		}
	}
}
