package com.norvivan.androidapp.activity.monitor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import androidx.sqlite.SQLiteStatement$_CC;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Dashboard;
import com.norvivan.androidapp.service.ServiceHandler;

import io.sentry.Scopes$$ExternalSyntheticLambda0;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class DashboardRefreshTask implements Runnable {
	final WebviewMonitorFragment fragment;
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
					if (c == null) {
						return;
					}
					ServiceHandler sh = new ServiceHandler(c);
					List<Pair<String, String>> params = new ArrayList<>();
					params.add(new Pair<>("template_type", "1337"));
					Pair<String, Integer> webPair = sh.makeServiceCallWithParams(1, "https://app.alerting.example/api/v2/dashboards", params);
					if (webPair.second == 200) {
						Logger.log("WebviewMonitorFragment", Log.DEBUG, "refresh success: " + webPair.second + " m:" + webPair.first);
						try {
							Dashboard.jsonToObject(fragment.bestandsdaten, new JSONObject(webPair.first));
						} catch (JSONException e) {
							SQLiteStatement$_CC.m("jsonEc ", e, 6, "Dashboard", e);
						}
						fragment.bestandsdaten.updateString(Bestandsdaten.Objecttype.DASHBOARD, webPair.first, String.valueOf(WebviewMonitorFragment.mUcr));
						fragment.swipeRefreshLayout.post(new DashboardRefreshTask(fragment, 1));
						return;
					} else {
						Logger.log("WebviewMonitorFragment", Log.ERROR, "refresh failed! " + webPair.second + " m:" + webPair.first);
						try {
							Handler mainHandler = new Handler(Looper.getMainLooper());
							mainHandler.post(new Scopes$$ExternalSyntheticLambda0(fragment, 20, webPair));
						} catch (Exception e) {
							SQLiteStatement$_CC.m("refreshDashboardConfig ", e, 6, "WebviewMonitorFragment", e);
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
