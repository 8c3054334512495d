/*
 * Shows a full-screen alarm popup that can appear over the lock screen, built from the push
 * intent's extras and the locally cached alarm, and lets the user answer with a status button or
 * open the alarm location in a map app. onCreate reads general settings and extras and calls
 * showDialog. showDialog looks up the cached Alarmitem, calls fillResponse to lay out status
 * buttons and detail rows, and starts a RequestThread that fetches the alarm from the server and
 * posts further fillResponse calls to the main looper. The UI thread and the background threads
 * share mAlarmitem, readRequest and closing. hideDialog and onDestroy set closing so the thread
 * stops scheduling work, and the close paths post a closed or deleted notification and confirm the
 * alert through MessagingService.
 */
package com.norvivan.androidapp.activity.messages;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.activity.MainActivity;
import com.norvivan.androidapp.elements.ResponseButton;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.listener.OnServerResponse;
import com.norvivan.androidapp.models.Alarmitem;
import com.norvivan.androidapp.models.Alarmobject;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.Status;
import com.norvivan.androidapp.models.Statusobject;
import com.norvivan.androidapp.models.UCR;
import com.norvivan.androidapp.models.User;
import com.norvivan.androidapp.runnable.SetRMRunnable;
import com.norvivan.androidapp.service.MessagingService;
import com.norvivan.androidapp.service.ServiceHandler;
import com.norvivan.androidapp.service.SoundPlayer;
import com.norvivan.androidapp.service.SoundService;

import io.sentry.Sentry;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnServerResponse so that a server callback with caller code 3 can interrupt the
 * pending RequestThread and end its wait early.
 */
public class AlertActivity extends Activity implements OnServerResponse {

    /**
     * Stays -1 until the "UUcr" extra is read. It selects the cached cluster, user and status
     * data, the per-UCR popup preferences file, the read URL and the notification tag.
     */
    public int mUCR = -1;
    /**
     * Set from the cached Alarmobject in showDialog, then replaced by RequestThread with the
     * server's copy. It stays null when the alarm id is not cached and no fetch has succeeded, and
     * fillResponse(200) refuses to render in that case.
     */
    public Alarmitem mAlarmitem;
    /**
     * Intent extras, kept so that confirmAlert and the notification's MainActivity intent get the
     * original push data.
     */
    public Bundle extras;
    /**
     * Read from the "IITEMID" extra. It is used in the fetch and read URLs, in status responses
     * and in the notification id.
     */
    public int mAlarmID;
    /**
     * The thread currently fetching the alarm. A 404 retry replaces it, so interrupt calls always
     * target the most recent one.
     */
    public RequestThread mRequestThread;
    /**
     * Text from the "MMessage" extra, shown in the popup and reused as the body of the closed or
     * deleted notification.
     */
    public String mText = "Alarm!";
    /**
     * Container that fillResponse clears and refills. It is assigned in showDialog, so
     * fillResponse must not run before showDialog has looked it up.
     */
    public RelativeLayout responsePlace;
    /**
     * True once the alarm is known to be read, either from the server item or after showMap. While
     * it is true, the refreshes posted by RequestThread skip fillResponse, and showMap sends no
     * second read request.
     */
    public boolean readRequest = false;
    /**
     * General setting passed to MessagingService.createRealNotID, so the notification id follows
     * the same combining rule as the push notifications.
     */
    public boolean pushCombine = false;
    /**
     * When set, fillResponse shows the alternate map icon and builds map-trip URIs, and showMap
     * starts the intent without resolving it first.
     */
    public boolean maptrip = false;
    /**
     * Split-screen setting. On Android N and later, showMap then launches the map app adjacent in
     * a new task.
     */
    public boolean parallelMode = false;
    public Uri adressUri;
    /**
     * Starts as the launching intent. showDialog replaces it with a MainActivity intent that
     * carries the extras.
     */
    public Intent intent;
    /**
     * Set by hideDialog, onDestroy and a failed fetch. RequestThread checks it before and after
     * the network call, and fillResponse finishes again when it is already set.
     */
    public boolean closing;
    /**
     * Deadline computed once from the popup-time setting on the first fillResponse that reaches
     * the details. Any later fillResponse after this moment closes the popup instead of drawing.
     */
    public Date endDate;


    /**
     * Draws the popup for a response code. For 200 it builds the status button grid or a "closed"
     * message, then fills the vehicle, group, cluster, title, address and message rows from
     * mAlarmitem and the cached data. It returns true only after a full draw. For any other code
     * it shows the code as an error with a close button, schedules a redraw with 200 after one
     * minute unless the code is 503, and returns whether the code was 503.
     */
    public final boolean fillResponse(int resp) {
        Logger.log("AlertActivity", Log.DEBUG, "fillResponse " + resp);
        // The deadline check comes first, so an expired popup closes whatever code is passed in,
        // including the delayed 200 redraws.
        if (endDate != null) {
            Date now = new Date();
            if (now.after(endDate)) {
                Logger.log("AlertActivity", Log.DEBUG, endDate.toString() + " endDate reached " + now);
                hideDialog();
                return false;
            }
        }
        // Only 200 means "draw the alarm". Every other value, including the 333 that showDialog
        // passes itself, goes to the error branch at the end.
        if (resp == 200) {
            responsePlace.removeAllViews();
            if (responsePlace == null) {
                Logger.log("AlertActivity", Log.ERROR, "responcePlace null in Fillresponse");
                Sentry.captureException(new NullPointerException("responce place fillresponse"));
                return false;
            }
            if (mAlarmitem == null) {
                Logger.log("AlertActivity", Log.ERROR, "mALarmitem null in Fillresponse");
                Sentry.captureException(new NullPointerException("mAlarmitem fillresponse"));
                return false;
            }
            final Bestandsdaten b = Bestandsdaten.getInstance(this, false);
            // A deleted alarm posts a notification with null extras, so it gets no content intent,
            // then confirms the alert and closes without drawing.
            if (mAlarmitem.deleted) {
                sentNotification(mText, null, true);
                MessagingService.confirmAlert(this, extras, mUCR);
                hideDialog();
                return false;
            }
            // A closed alarm posts a notification that keeps the extras, so tapping it opens
            // MainActivity with the alarm data, then confirms the alert and closes.
            if (mAlarmitem.closed) {
                sentNotification(mText, extras, false);
                MessagingService.confirmAlert(this, extras, mUCR);
                hideDialog();
                return false;
            }
            // Holds the view id of the last status button so the show button can be placed below
            // the grid. -1 means no button was added.
            int vis = -1;
            // tsResponse is in epoch seconds. A value of 0 means there is no response deadline, so
            // the current time is converted to seconds for the comparison.
            long tsnow = System.currentTimeMillis() / 1000;
            final Cluster centralCluster = b.getCentralCluster(mUCR);
            // Response buttons are offered only when the alarm addresses this user, the deadline
            // is open and the cluster allows alarm responses. A missing cluster also passes, so
            // only the show button appears. Any other case goes to the "responses closed" branch.
            if (mAlarmitem.ucrSelfAddressed && (mAlarmitem.tsResponse == 0 || mAlarmitem.tsResponse > tsnow) && (centralCluster == null || centralCluster.settings.alarmResponse)) {
                if (centralCluster != null) {
                    ArrayList<Status> statusses = centralCluster.statuses_alarm;
                    if (statusses == null) {
                        Logger.log("AlertActivity", Log.ERROR, "fillresponse statusses null");
                        Sentry.captureException(new NullPointerException("statuses_alarm"));
                    } else {
                        // One ResponseButton per alarm status of the cluster, in list order.
                        ResponseButton btn[] = new ResponseButton[statusses.size()];
                        Display display;
                        Point size;
                        int statlen = btn.length;
                        int buttonSize;
                        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
                        display = wm.getDefaultDisplay();
                        size = new Point();
                        display.getSize(size);
                        int width = size.x;
                        // More than three statuses get 19 % of the screen width per button so that
                        // four fit in a row. Three or fewer get 28 %. On a 1080 px wide screen,
                        // five statuses give 205 px and three give 302 px, before the 100 dp cap
                        // below.
                        if (statlen > 3) {
                            buttonSize = (int) (width * 0.19f);
                        } else {
                            buttonSize = (int) (width * 0.28f);
                        }
                        try {
                            // Caps the button edge at 100 dp converted to pixels. At a density of
                            // 3.0 that is 300 px, so the 302 px example above becomes 300 px. A
                            // failed conversion is only reported, and the width-based size is
                            // kept.
                            int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
                            if (buttonSize > dp) {
                                buttonSize = dp;
                            }
                        } catch (Exception e) {
                            Logger.log("AlertActivity", Log.ERROR, "max dp " + e);
                            Sentry.captureException(e);
                        }
                        ContextThemeWrapper ctw;
                        // -99 stays when no current Statusobject is cached for this UCR.
                        int selectedStatus = -99;
                        Statusobject sto = b.getCentralStatusobject(mUCR);
                        if (sto != null) {
                            selectedStatus = sto.status_id;
                        }
                        int activeB = R.style.Theme_Transparent;
                        ctw = new ContextThemeWrapper(this, activeB);
                        for (int a = 0; a < btn.length; a++) {
                            Status status = statusses.get(a);
                            btn[a] = new ResponseButton(ctw, status, true);
                            int curId = status.id;
                            RelativeLayout.LayoutParams paramsBtn = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
                            paramsBtn.setMargins(b.fiveDP, b.fiveDP, b.fiveDP, 0);
                            // The buttons form a grid of four per row. The first row aligns to the
                            // top, and each later button sits BELOW the button four positions
                            // earlier; index 5, for example, lies under index 1.
                            if (a < 4) {
                                paramsBtn.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            } else {
                                paramsBtn.addRule(RelativeLayout.BELOW, btn[a - 4].getId());
                            }
                            // Indices 0 and 1 get fixed resource ids, and every other index uses
                            // its own position as its id. Indices 2 and 3 fall to the default
                            // branch and sit RIGHT_OF their left neighbour, so index 2 refers to
                            // statusgeber2. Indices 4, 8 and so on start a new row at the left
                            // edge. The ids of earlier buttons are always set before a later
                            // button refers to them.
                            switch (a) {
                                case 0:
                                    paramsBtn.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                    btn[a].setId(R.id.statusgeber1);
                                    break;
                                case 1:
                                    paramsBtn.addRule(RelativeLayout.RIGHT_OF, R.id.statusgeber1);
                                    btn[a].setId(R.id.statusgeber2);
                                    break;
                                case 4:
                                    paramsBtn.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                    btn[a].setId(a);
                                    break;
                                default:
                                    btn[a].setId(a);
                                    if (a % 4 == 0) {
                                        paramsBtn.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                        paramsBtn.addRule(RelativeLayout.BELOW, btn[a - 4].getId());
                                    } else {
                                        paramsBtn.addRule(RelativeLayout.RIGHT_OF, btn[a - 1].getId());
                                        paramsBtn.addRule(RelativeLayout.ALIGN_BOTTOM, btn[a - 1].getId());
                                    }

                            }

                            // Selection order: the user's own status for this alarm from the
                            // server wins. Without one, the cached current status gets the
                            // response highlight, and every other button is left unselected.
                            if (mAlarmitem.ucrSelfStatusId > 0) {
                                btn[a].setSelected(mAlarmitem.ucrSelfStatusId == curId);
                            } else if (selectedStatus == curId) {
                                btn[a].setSelectedResponse();
                            } else {

                                btn[a].setSelected(false);
                            }
                            btn[a].setOnClickListener(new StatusOnClick());
                            btn[a].setFocusable(false);
                            responsePlace.addView(btn[a], paramsBtn);
                        }
                        // Records the last button's id so the show button is placed below the
                        // whole grid.
                        if (btn.length > 0) {
                            vis = btn[btn.length - 1].getId();
                        }
                    }
                } else {
                    Logger.log("AlertActivity", Log.ERROR, "Cluster == null in fillresponse " + mUCR);
                    Sentry.captureException(new NullPointerException("Cluster in fillresponse"));
                }

                // The show button under the grid opens the map, and showMap also closes the popup
                // and marks the alarm as read.
                Button button = new Button(new ContextThemeWrapper(this, R.style.diveraRedButton));
                button.setText(R.string.push_alert_show);
                button.setFocusable(false);
                button.setTextColor(getColor(R.color.text_on_light));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMap();
                    }
                });
                RelativeLayout.LayoutParams paramsButton = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                paramsButton.addRule(RelativeLayout.CENTER_HORIZONTAL);
                // These margins are raw pixels, not dp.
                paramsButton.setMargins(4, 64, 4, 4);
                if (vis > -1) {
                    paramsButton.addRule(RelativeLayout.BELOW, vis);
                }
                responsePlace.addView(button, paramsButton);
            } else {
                // The responses are closed or not allowed here. The layout shows a message with
                // only a show button, and the text sits ABOVE the button by way of its
                // popup_button id.
                Logger.log("AlertActivity", Log.DEBUG, "time out! " + mAlarmitem.tsResponse + " Sys:" + System.currentTimeMillis() / 1000);
                TextView textMessage = new TextView(this);
                textMessage.setText(R.string.popup_rm_closed);
                Button button = new Button(new ContextThemeWrapper(this, R.style.diveraRedButton));
                button.setFocusable(false);
                button.setText(R.string.push_alert_show);
                button.setTextColor(getColor(R.color.text_on_light));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMap();
                    }
                });
                button.setId(R.id.popup_button);

                RelativeLayout.LayoutParams paramsButton = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                paramsButton.addRule(RelativeLayout.CENTER_HORIZONTAL);
                paramsButton.setMargins(4, 64, 4, 4);
                responsePlace.addView(button, paramsButton);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(4, 4, 4, 4);
                params.addRule(RelativeLayout.ABOVE, R.id.popup_button);
                textMessage.setTextColor(getColor(R.color.text_on_dark));
                responsePlace.addView(textMessage, params);
            }
            // Checked after the response area is built. A popup already marked as closing finishes
            // again instead of filling in the details.
            if (closing) {
                Logger.log("AlertActivity", Log.ERROR, "already closing");
                hideDialog();
                return false;
            }
            // Hides both loading indicators once the alarm content is available.
            View loading2 = findViewById(R.id.loading2);
            loading2.setVisibility(View.INVISIBLE);
            View loading = findViewById(R.id.loading);
            loading.setVisibility(View.GONE);
            View vehicleRow = findViewById(R.id.vehicleRow);
            TextView vehicle = findViewById(R.id.vehicle);
            View groupRow = findViewById(R.id.groupRow);
            TextView groups = findViewById(R.id.groups);
            TextView adress = findViewById(R.id.adress);
            View clusterRow = findViewById(R.id.clusterRow);
            TextView clusters = findViewById(R.id.cluster);
            AppCompatImageButton mapButton = findViewById(R.id.mapIB);
            mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMap();
                }
            });
            mapButton.setImageResource(maptrip ? R.drawable.ic_maptrip : R.drawable.ic_map_marker_white_24dp);
            View addressRow = findViewById(R.id.addressRow);
            addressRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMap();
                }
            });
            TextView message = findViewById(R.id.message);
            View messageRow = findViewById(R.id.messageRow);
            TextView pushmessage = findViewById(R.id.pushmessage);
            View titleRow = findViewById(R.id.titleRow);
            TextView title = findViewById(R.id.title);
            // The popup settings are stored per UCR in the file "AlarmPopupSettingsFragment"
            // followed by mUCR, so each account has its own display options.
            SharedPreferences prefs = getSharedPreferences("AlarmPopupSettingsFragment" + mUCR, MODE_PRIVATE);
            // The popup-time setting counts steps of five minutes. A value of 3 gives 15 minutes,
            // so endDate = now + 900000 ms. Because endDate is only set while null, later redraws
            // do not extend the deadline.
            if (prefs.getInt(getString(R.string.key_popup_time), 0) > 0 && endDate == null) {
                long now = System.currentTimeMillis();
                long when = now + TimeUnit.MINUTES.toMillis(5 * (prefs.getInt(getString(R.string.key_popup_time), 0)));
                endDate = new Date(when);
            }
            // The group, vehicle and cluster rows appear only when the group setting is on.
            // Otherwise the vehicle and group rows are hidden further down.
            if (prefs.getBoolean(getString(R.string.key_alarm_popup_group), false)) {
                if (centralCluster != null) {
                    int clusterUcr = centralCluster.ucr;
                    // Each group id is resolved in the central cluster, and each found name is
                    // appended with a ", " separator. Ids that cannot be resolved are logged and
                    // skipped, and an alarm without groups hides the row.
                    if (mAlarmitem.groups.length > 0) {
                        groupRow.setVisibility(View.VISIBLE);
                        StringBuilder groupSb = new StringBuilder();
                        for (int g : mAlarmitem.groups) {
                            Cluster.Group group = centralCluster.getGroup(g);
                            if (group != null && group.name != null) {
                                groupSb.append(group.name).append(", ");
                            } else {
                                Logger.log("AlertActivity", Log.ERROR, "group not found: " + g);
                            }

                        }
                        groups.setText(groupSb.toString());
                    } else {
                        groupRow.setVisibility(View.GONE);
                    }

                    // An alarm for more than one cluster lists the vehicles of the own cluster
                    // first. Ids whose name in the own cluster contains "Error" are collected so
                    // they can be looked up in the other clusters of the alarm.
                    if (mAlarmitem.cluster != null && mAlarmitem.cluster.length > 1) {
                        if (mAlarmitem.vehicles.length > 0) {
                            vehicleRow.setVisibility(View.VISIBLE);
                            StringBuilder vehic = new StringBuilder();
                            boolean firstEntry = true;
                            ArrayList<Integer> vehiclesError = new ArrayList<>();
                            for (int vid : mAlarmitem.vehicles) {
                                Cluster.Vehicle vehicleobject = centralCluster.getVehicle(vid);
                                if (vehicleobject.name.contains("Error")) {
                                    vehiclesError.add(vid);
                                } else if (!firstEntry) {
                                    vehic.append(", ").append(vehicleobject.name);
                                } else {
                                    vehic.append(vehicleobject.name);
                                    firstEntry = false;
                                }
                            }
                            // For every alarm cluster in the cache, the collected ids that resolve
                            // there are appended as a new line of the form "Short (name, name)".
                            // If no own vehicle was listed yet, the first such line is labelled
                            // with the UCR short name, falling back to the own cluster's short
                            // name, instead of that cluster's short name.
                            for (int c : mAlarmitem.cluster) {
                                Cluster cluster = b.getCentralClusterFromID(c);
                                if (cluster != null) {
                                    // The error flag stays true until the first vehicle of this
                                    // cluster has been written, so the closing parenthesis is
                                    // added only when an opening one was written.
                                    boolean error = true;
                                    for (int errorID : vehiclesError) {
                                        Cluster.Vehicle vehicleobject = cluster.getVehicle(errorID);
                                        if (!vehicleobject.shortname.contains("Error")) {
                                            if (error) {
                                                if (firstEntry) {
                                                    firstEntry = false;
                                                    //Eigenes Cluster
                                                    UCR ucr = b.getCentralUCR(clusterUcr);
                                                    String shortName = centralCluster.shortname;
                                                    if (ucr != null && ucr.shortname != null && !ucr.shortname.trim().isEmpty()) {
                                                        shortName = ucr.shortname;
                                                    }
                                                    vehic.append("\n").append(shortName).append(" (").append(vehicleobject.name);
                                                } else {
                                                    vehic.append("\n").append(cluster.shortname).append(" (").append(vehicleobject.name);
                                                }
                                                error = false;
                                            } else {
                                                vehic.append(", ").append(vehicleobject.name);
                                            }
                                        }
                                    }
                                    if (!error) {
                                        vehic.append(")");
                                    }
                                }
                            }
                            vehicle.setText(vehic);
                        } else {
                            vehicleRow.setVisibility(View.GONE);
                        }
                        clusterRow.setVisibility(View.VISIBLE);
                        // Builds the cluster row as "name (short[, active])" entries joined with
                        // ", ". The UCR short name is used when it is present and not blank,
                        // otherwise the cluster's own short name. The active label depends on the
                        // central cluster's ucr equalling mUCR, a test that gives the same result
                        // for every entry.
                        StringBuilder clustersb = new StringBuilder();
                        boolean first = true;
                        int unknown = 0;
                        for (int id : mAlarmitem.cluster) {
                            Log.i("AlertActivity", "clusterID: " + id);
                            Cluster c = b.getCentralClusterFromID(id);
                            if (c != null) {
                                String locationtext = c.name;
                                UCR connectedUCR = b.getCentralUCR(c.ucr);
                                String shortname = "";
                                if (connectedUCR != null && connectedUCR.shortname != null && !connectedUCR.shortname.trim().isEmpty()) {
                                    shortname = connectedUCR.shortname;
                                    locationtext += " (" + shortname + ((clusterUcr == mUCR) ? (", " + getString(R.string.alarmdetail_activecluster)) : "") + ")";
                                } else {
                                    locationtext += " (" + c.shortname + ((clusterUcr == mUCR) ? (", " + getString(R.string.alarmdetail_activecluster)) : "") + ")";

                                }
                                if (!first) {
                                    clustersb.append(", ").append(locationtext);
                                } else {
                                    clustersb.append(locationtext);
                                    first = false;
                                }
                            } else {
                                // Ids that are not in the cluster cache are looked up among the
                                // children of the central cluster and appended through the child's
                                // string form. Ids that still cannot be resolved are only counted.
                                Cluster.Child child = getChild(centralCluster, id);
                                if (child == null) {
                                    unknown++;
                                } else {
                                    if (!first) {
                                        clustersb.append(", ").append(child);
                                    } else {
                                        clustersb.append(child);
                                        first = false;
                                    }
                                }
                            }
                        }
                        // Unresolved ids are summarised at the end. Two named clusters and two
                        // unknown ids give "A (x), B (y) & " followed by the unknown-units text
                        // formatted with 2.
                        if (unknown > 0) {
                            if (!first) {
                                clustersb.append(" & ");
                            }
                            clustersb.append(getString(R.string.alarmdetail_unkownunits, unknown));
                        }
                        clusters.setText(clustersb.toString());

                    } else {
                        // A single-cluster alarm hides the cluster row and joins the own cluster's
                        // vehicle names with a plain comma and no space.
                        clusterRow.setVisibility(View.GONE);
                        if (mAlarmitem.vehicles.length > 0) {
                            vehicleRow.setVisibility(View.VISIBLE);
                            StringBuilder vehic = new StringBuilder();
                            boolean firstEntry = true;
                            for (int vid : mAlarmitem.vehicles) {
                                Cluster.Vehicle vehicleobject = centralCluster.getVehicle(vid);
                                if (!firstEntry) {
                                    vehic.append(",").append(vehicleobject.name);
                                } else {
                                    vehic.append(vehicleobject.name);
                                    firstEntry = false;
                                }
                            }
                            vehicle.setText(vehic);
                        } else {
                            vehicleRow.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // The group setting is on but no cluster is cached, so the rows keep their
                    // current visibility and the case is only reported.
                    Sentry.captureException(new NullPointerException("cluster"));
                }
            } else {
                vehicleRow.setVisibility(View.GONE);
                groupRow.setVisibility(View.GONE);
            }
            // The end drawable of the push message text shows an alarm-light icon when the user's
            // settings say this priority and editable state should be marked.
            User centralUser = b.getCentralUser(mUCR);
            if (centralUser != null) {
                boolean showPriority = centralUser.showPriority(mAlarmitem.priority, mAlarmitem.editable);
                if (pushmessage == null) {
                    Logger.log("AlertActivity", Log.ERROR, "setCompoundsPrio view null!");
                } else {
                    pushmessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, showPriority ? R.drawable.ic_alarm_light_white_18dp : 0, 0);
                }
            }
            // Title, address and message rows are shown only with the details setting on. An empty
            // title or display text hides its row.
            if (prefs.getBoolean(getString(R.string.key_alarm_popup_details), false)) {
                if (!mAlarmitem.title.isEmpty()) {
                    titleRow.setVisibility(View.VISIBLE);
                    title.setText(mAlarmitem.title);
                } else {
                    titleRow.setVisibility(View.GONE);
                }
                // Coordinates count as missing when either one is exactly 0. With coordinates but
                // no address, the row shows a placeholder and a coordinate URI. With neither, the
                // row is hidden and adressUri is null, so showMap does nothing. With an address,
                // the URI uses the coordinates when present and the address text alone otherwise.
                if (mAlarmitem.address.isEmpty()) {
                    if (mAlarmitem.lat != 0 && mAlarmitem.lng != 0) {
                        //Kein Adrese. Koordinaten vorhanden:
                        addressRow.setVisibility(View.VISIBLE);
                        adressUri = AlarmDetailFragment.convertUri(mAlarmitem.lat, mAlarmitem.lng, maptrip);
                        adress.setText(R.string.alarm_coordinates_only);
                    } else {
                        //weder Adresse noch Koordinaten
                        addressRow.setVisibility(View.GONE);
                        adressUri = null;
                    }
                } else {
                    //Adresse vorhanden:
                    addressRow.setVisibility(View.VISIBLE);
                    adress.setText(mAlarmitem.address);
                    if (mAlarmitem.lat != 0 && mAlarmitem.lng != 0) {
                        adressUri = AlarmDetailFragment.convertUri(mAlarmitem.lat, mAlarmitem.lng, mAlarmitem.address, maptrip);
                    } else {
                        adressUri = AlarmDetailFragment.convertUri(mAlarmitem.address);
                    }
                }
                if (mAlarmitem.displayText.isEmpty()) {
                    messageRow.setVisibility(View.GONE);
                } else {
                    messageRow.setVisibility(View.VISIBLE);
                    message.setText(mAlarmitem.displayText);
                }
            } else {
                addressRow.setVisibility(View.GONE);
                messageRow.setVisibility(View.GONE);
                titleRow.setVisibility(View.GONE);
            }
            Logger.log("AlertActivity", Log.DEBUG, "fillResponse done!");
            return true;
        } else {
            // Error path: the code appears in a formatted message with a close button in place of
            // the status grid.
            Logger.log("AlertActivity", Log.ERROR, "fillresponse for Error: " + resp);
            responsePlace.removeAllViews();
            Context c = getApplicationContext();
            TextView tv = new TextView(c);
            tv.setText(getString(R.string.popupservice_response_error, resp));
            tv.setTextColor(getResources().getColor(R.color.text_on_dark));
            responsePlace.addView(tv);
            // The buttons are themed from the application context, falling back to the base
            // context when that is null.
            Context baseContext = getApplicationContext();
            if (baseContext == null) {
                Logger.log("AlertActivity", Log.DEBUG, "basecontext");
                baseContext = getBaseContext();
            }

            if (baseContext != null) {
                ContextThemeWrapper ctw = new ContextThemeWrapper(baseContext, R.style.diveraRedButton);
                Button button = new Button(ctw);
                button.setText(R.string.push_alert_close);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideDialog();
                    }
                });
                button.setFocusable(false);
                button.setTextColor(getColor(R.color.text_on_light));
                RelativeLayout.LayoutParams paramsButton = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                paramsButton.setMargins(4, 64, 4, 4);
                paramsButton.addRule(RelativeLayout.CENTER_HORIZONTAL);
                findViewById(R.id.loading).setVisibility(View.GONE);
                if (responsePlace != null) {
                    responsePlace.addView(button, paramsButton);
                }
                // Any code other than 503 starts a plain thread that waits 60 s and then redraws
                // with 200 on the UI thread. Because of the endDate check at the top, an expired
                // popup closes at that point instead.
                if (resp != 503) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(60000);
                            } catch (InterruptedException e) {
                            }
                            runOnUiThread(() -> fillResponse(200));
                        }
                    }).start();
                }
                return resp == 503;
            } else {
                Logger.log("AlertActivity", Log.ERROR, "Context still null in Fillresponse");
                Sentry.captureException(new NullPointerException("context in fillresponse"));
                return false;
            }

        }
    }

    /**
     * The window features and lock-screen flags are set before super.onCreate and setContentView,
     * because requestWindowFeature must come before the content view is set. API 26 exactly uses
     * window flags plus requestDismissKeyguard, API 27 and later use the Activity setters with
     * requestDismissKeyguard, and older versions rely on FLAG_DISMISS_KEYGUARD.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Logger.log("AlertActivity", Log.DEBUG, "onCreated");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            this.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            keyguardManager.requestDismissKeyguard(this, null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true);
            setShowWhenLocked(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            keyguardManager.requestDismissKeyguard(this, null);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            this.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_FULLSCREEN |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        // Reset before any drawing, so a new instance does not start out in the closing state.
        closing = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);
        intent = getIntent();
        if (intent != null) {
            // The combine, map-trip and split-screen settings are read before showDialog, because
            // fillResponse, showMap and sentNotification use them.
            SharedPreferences prefs = getSharedPreferences("GeneralSettingsFragment", MODE_PRIVATE);
            pushCombine = prefs.getBoolean(getString(R.string.key_combine_push), false);
            maptrip = prefs.getBoolean(getString(R.string.key_maptrip), false);
            parallelMode = prefs.getBoolean(getString(R.string.key_splitscreen), false);
            extras = intent.getExtras();
            if (extras != null) {
                // mUCR is taken from the extras here and again inside showDialog, so it is known
                // even on the non-alarm path.
                if (extras.containsKey("UUcr")) {
                    mUCR = extras.getInt("UUcr");
                }
                // A missing "TTitle" falls back to a fixed app title, and a missing "MMessage"
                // falls back to "Alarm!".
                String tt = extras.getString("TTitle", "DIVERA24/7");
                mText = extras.getString("MMessage", "Alarm!");
                Logger.log("AlertActivity", Log.DEBUG, tt + ":t  m:" + mText);
                showDialog(tt);
            } else {

                Logger.log("AlertActivity", Log.ERROR, "no extras");

                showDialog("DIVERA24/7");
            }
        } else {
            Logger.log("AlertActivity", Log.ERROR, "intent == null!");
            // Without an intent there is no alarm to show, so the activity ends at once.
            finish();
        }
    }

    /**
     * Marks the popup as closing and interrupts the fetch thread. Its sleep then ends, it sees
     * closing and returns without posting anything.
     */
    @Override
    public final void onDestroy() {
        Logger.log("AlertActivity", Log.DEBUG, "onDestroy");
        closing = true;
        if (mRequestThread != null) {
            try {
                mRequestThread.interrupt();
            } catch (Exception e) {
                Sentry.captureException(e);
            }
        }
        super.onDestroy();
    }

    /**
     * Builds the base popup for the current extras. It needs a cached access token, holds a timed
     * wake lock while building, and wires the close X. For alarm pushes it draws the cached alarm
     * through fillResponse and starts RequestThread; other pushes only get a close button. Any
     * exception is reported and the message view shows the exception text.
     */
    public final void showDialog(String title) {
        PowerManager.WakeLock wakeLock = null;
        try {
            Context c = getApplicationContext();
            Bestandsdaten b = Bestandsdaten.getInstance(c, false);
            if (b == null) {
                Sentry.captureException(new NullPointerException("bestandsdaten on showDialog"));
                return;
            }
            String accessToken = b.getAccessToken();
            // When the cached access token equals the error marker the popup is not built, so the
            // activity stays with its bare layout.
            if (accessToken.equals("Error!")) {

                Logger.log("AlertActivity", Log.ERROR, "noAccesstoken = no Popup");
                return;
            }
            PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
            // The dim wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on. The 90 s timeout
            // releases it even if the build throws before the explicit release below.
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "divera:AlertActivity");
            wakeLock.acquire(90 * 1000L);
            if (c == null) {
                c = getBaseContext();
            }
            RelativeLayout.LayoutParams paramsButton = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            paramsButton.setMargins(4, 64, 4, 4);
            paramsButton.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // Must be looked up before fillResponse, which writes into this container.
            responsePlace = findViewById(R.id.responsePlace);

            // The close X posts the closed or deleted notification, confirms the alert with null
            // extras and finishes. The deleted flag is read from the current mAlarmitem and is
            // false when none is loaded.
            ImageView closeX = findViewById(R.id.close);
            closeX.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sentNotification(mText, extras, mAlarmitem == null ? false : mAlarmitem.deleted);
                    MessagingService.confirmAlert(AlertActivity.this, null, mUCR);
                    hideDialog();
                }
            });

            if (extras != null) {
                // The "AAlarm" extra separates alarm pushes from other messages. Non-alarm
                // messages get only a close button and no server fetch.
                boolean isAlarm = extras.getBoolean("AAlarm", false);
                if (isAlarm) {
                    // Replaces the field with a MainActivity intent that carries the extras in a
                    // new task.
                    intent = new Intent(getApplicationContext(), MainActivity.class);
                    if (extras.containsKey("UUcr")) {
                        mUCR = extras.getInt("UUcr");
                        final Cluster centralCluster = b.getCentralCluster(mUCR);
                        // Tags error reports from this point on with the UCR as the user id.
                        io.sentry.protocol.User user = new io.sentry.protocol.User();
                        user.setId(String.valueOf(mUCR));
                        Sentry.setUser(user);
                        mAlarmID = extras.getInt("IITEMID");
                        if (responsePlace != null) {
                            Alarmobject a_alarm = b.getCentralAlarmobject(mUCR);
                            if (a_alarm != null && centralCluster != null) {
                                // A cluster versionID above 1 is passed as the paying flag, which
                                // shortens the delayed refresh from 60 s to 20 s.
                                int v = centralCluster.versionID;
                                intent.putExtras(extras);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mAlarmitem = a_alarm.getAlarm(mAlarmID);
                                if (mAlarmitem != null) {
                                    // An alarm that is already read sets readRequest, so the
                                    // background refreshes skip redraws and showMap sends no read
                                    // call.
                                    if (!mAlarmitem.unread) {
                                        readRequest = true;
                                    }
                                    // The cached data is drawn at once. The thread then sleeps
                                    // before fetching only when the alarm addresses the user;
                                    // otherwise it fetches straight away.
                                    fillResponse(200);
                                   mRequestThread = new RequestThread(mAlarmitem.ucrSelfAddressed, v > 1 ? true : false);
                                   mRequestThread.start();
                                } else {
                                   // An alarm that is not cached is fetched immediately without a
                                   // delay. Until the fetch succeeds, only a show button is
                                   // offered.
                                   mRequestThread = new RequestThread(false, v > 1 ? true : false);
                                   mRequestThread.start();
                                    Button button = new Button(new ContextThemeWrapper(c, R.style.diveraRedButton));
                                    button.setFocusable(false);
                                    button.setText(R.string.push_alert_show);
                                    button.setTextColor(getColor(R.color.text_on_light));
                                    button.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            showMap();
                                        }
                                    });
                                    responsePlace.addView(button, paramsButton);
                                }
                            } else {
                                // A missing alarm object or cluster is shown as error code 333.
                                // Since that is not 503, a redraw with 200 is scheduled after a
                                // minute.
                                fillResponse(333);
                                Logger.log("AlertActivity", Log.ERROR, "alarmobject or cluster null");
                                Sentry.captureException(new NullPointerException((a_alarm == null ? "alarmobject null " : "alarmobject not null ") +
                                        (centralCluster == null ? " cluster null" : " cluster not null")));
                            }
                        }
                    }
                } else {
                    Button button = new Button(new ContextThemeWrapper(c, R.style.diveraRedButton));
                    button.setText(R.string.push_alert_close);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            hideDialog();
                        }
                    });
                    button.setTextColor(getColor(R.color.text_on_light));
                    button.setFocusable(false);
                    findViewById(R.id.loading).setVisibility(View.GONE);
                    if (responsePlace != null) {
                        responsePlace.addView(button, paramsButton);
                    }
                }
            } else {
                // Without extras a close button is offered that also posts the notification and
                // confirms the alert.
                intent = new Intent(getApplicationContext(), MainActivity.class);
                Button button = new Button(new ContextThemeWrapper(c, R.style.diveraRedButton));
                button.setText(R.string.push_alert_close);
                button.setTextColor(getColor(R.color.text_on_light));
                button.setFocusable(false);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sentNotification(mText, extras, mAlarmitem == null ? false : mAlarmitem.deleted);
                        MessagingService.confirmAlert(AlertActivity.this, extras, mUCR);
                        hideDialog();
                    }
                });
                if (responsePlace != null) {
                    responsePlace.addView(button, paramsButton);
                }
            }
            TextView tv = findViewById(R.id.pushtitle);
            tv.setText(title);
            TextView tvm = findViewById(R.id.pushmessage);
            tvm.setText(mText);
            // The explicit release on success; the wake lock timeout covers the paths that throw.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
            // Recovery shows the title and appends the exception to the message. A failure inside
            // this recovery is only logged and reported.
            Logger.log("AlertActivity", Log.ERROR, "showdialog error " + e);
            Sentry.captureException(e);
            try {
                findViewById(R.id.loading).setVisibility(View.GONE);
                TextView tv = findViewById(R.id.pushtitle);
                tv.setText(title);
                TextView tvm = findViewById(R.id.pushmessage);
                tvm.setText(mText + "\n" + e);
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Exception e1) {
                Logger.log("AlertActivity", Log.ERROR, "showdialog error recovery error " + e1);
                Sentry.captureException(e1);
            }
        }
    }

    /**
     * Sets closing first, so the background thread stops posting redraws, then interrupts it and
     * finishes the activity. Both steps report their exceptions instead of throwing.
     */
    public final void hideDialog() {
        Logger.log("AlertActivity", Log.DEBUG, "hideDialog");
        closing = true;
        if (mRequestThread != null) {
            try {
                mRequestThread.interrupt();
            } catch (Exception e) {
                Sentry.captureException(e);
            }
        }
        try {
            finish();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
    }

    /**
     * The ucr query parameter is added only when several UCRs exist, so single-account users call
     * the endpoint with the alarm id alone.
     */
    public final String readActionUrl(Bestandsdaten b) {
        if (b.multipleUCR) {
            return "https://app.norvivan.com/api/v2/alarms/read?ucr=" + mUCR + "&id=" + mAlarmID;
        } else {
            return "https://app.norvivan.com/api/v2/alarms/read?id=" + mAlarmID;
        }
    }

    /**
     * Caller code 3 interrupts the fetch thread, which ends its refresh sleep and fetches at once
     * unless the popup is closing. Other caller codes are only logged.
     */
    @Override
    public final void onServerResponse(String result, int caller, int status) {
        if (caller == 3) {
            if (mRequestThread != null) {
                mRequestThread.interrupt();
            } else {
                Logger.log("AlertActivity", Log.ERROR, "onServerResponse mRequestThread null");
            }
        } else {
            Logger.log("AlertActivity", Log.DEBUG, "onServerResponse: unkown caller: " + caller);
        }
    }

    /**
     * Handles a tap on a status button. It marks the tapped button as selected, stops the alarm
     * sound, sends the chosen status for this UCR and alarm on a new thread through SetRMRunnable,
     * and confirms the alert. The popup stays open.
     */
    public class StatusOnClick implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            ResponseButton b = (ResponseButton) v;
            if (!b.isSelected()) {
                b.setSelected(true);
            }
            Logger.log("AlertActivity", Log.DEBUG, "StatusOnClick");
            SharedPreferences sharedPreferences = getSharedPreferences("DIVERA_LOCALSETTINGS", MODE_PRIVATE);
            // On SDK 35 and below, unless the local setting asks for the old way, the sound is
            // stopped through the SoundPlayer singleton; otherwise a stop action is sent to
            // SoundService.
            if (Build.VERSION.SDK_INT <= 35 && !sharedPreferences.getBoolean("use_old_way_of_playing_sounds", false)) {
                SoundPlayer.getInstance(AlertActivity.this).stopSound();
            } else {
                Intent intent = new Intent(AlertActivity.this, SoundService.class);
                intent.setAction("ACTION_STOP_PLAYBACK");
                startService(intent);
            }

            AlertActivity responseActivity = AlertActivity.this;
            new Thread(new SetRMRunnable(responseActivity, responseActivity.mUCR, responseActivity.mAlarmID, b.getStatusID(), null, v.getContext())).start();
            MessagingService.confirmAlert(AlertActivity.this, extras, mUCR);
        }
    }

    /**
     * Fetches the alarm from the server on a background thread, optionally after a delay. It
     * replaces mAlarmitem and the cached item on success, retries a first 404 once with a new
     * thread, and shows any other status as an error through fillResponse. All view work is posted
     * to the main looper.
     */
    public class RequestThread extends Thread {
        public final AlertActivity activity = AlertActivity.this;
        /**
         * Taken from the activity's base context when the thread is created. run does nothing when
         * it is null.
         */
        public final Context context;
        public final boolean payingCustomer;
        /**
         * True means sleep before fetching: 20 s for paying customers and 60 s otherwise.
         */
        public final boolean refresh;
        /**
         * Distinguishes the single 404 retry from the first attempt.
         */
        public final boolean retry;

        /**
         * First attempt, so a 404 may still be retried once.
         */
        public RequestThread(boolean refresh, boolean paying) {
            this.context = getBaseContext();
            this.refresh = refresh;
            this.payingCustomer = paying;
            retry = false;
        }

        /**
         * The int argument is not read. This overload only marks the thread as the retry, so a
         * second 404 falls to the error branch instead of looping.
         */
        public RequestThread(boolean refresh, boolean paying, int retry) {
            this.context = getBaseContext();
            this.refresh = refresh;
            this.payingCustomer = paying;
            this.retry = true;
        }

        @Override
        public final void run() {
            if (context != null) {
                if (refresh) {
                    long duration = payingCustomer ? 20000L : 60000L;
                    try {
                        Thread.sleep(duration);
                    } catch (InterruptedException e) {
                        if (closing) {
                            return;
                        }
                    }
                }
                if (!closing) {
                    // Redraws from the current item before the network call, unless the alarm is
                    // read or no item is loaded.
                    new Handler(Looper.getMainLooper()).post(
                            () -> {
                                if (!readRequest && mAlarmitem != null) {
                                    fillResponse(200);
                                }
                            }
                    );
                    ServiceHandler serviceHandler = new ServiceHandler(context);
                    Bestandsdaten b = Bestandsdaten.getInstance(context, false);
                    ArrayList nameValuePairs = new ArrayList<>();
                    // The alarm is requested by id and UCR through ServiceHandler with method code
                    // 1 and an empty parameter list.
                    String url = "https://app.norvivan.com/api/v2/alarms/" + mAlarmID + "?ucr=" + mUCR;
                    Pair<String, Integer> resp = serviceHandler.makeServiceCall(1, url, nameValuePairs);
                    if (resp != null) {
                        Logger.log("AlertActivity", Log.DEBUG, resp.second + " " + (resp.first != null ? resp.first : "resp.first null"));
                        if (resp.second == 200 && resp.first != null) {
                            try {
                                JSONObject json = new JSONObject(resp.first);
                                boolean success = json.optBoolean("success", false);
                                if (success) {
                                    JSONObject data = json.getJSONObject("data");
                                    // Checked again after the network call, because the popup may
                                    // have closed or the thread may have been interrupted during
                                    // the request.
                                    if (isInterrupted() || closing) {
                                        Logger.log("AlertActivity", Log.ERROR, "interrupted");
                                        return;
                                    } else {
                                        // The server item replaces the cached one. A read item
                                        // sets readRequest, which also suppresses the redraw
                                        // posted right after.
                                        mAlarmitem = new Alarmitem(data);
                                        if (!mAlarmitem.unread) {
                                            readRequest = true;
                                        }
                                        new Handler(Looper.getMainLooper()).post(
                                                () -> {
                                                    if (!readRequest && mAlarmitem != null) {
                                                        fillResponse(200);
                                                    }

                                                }
                                        );
                                        Bestandsdaten.Itemtype type = Bestandsdaten.Itemtype.ALARM;
                                        // Stores the fresh data in the shared cache and makes it
                                        // the last alarm item of the UCR's alarm object.
                                        b.putItems(type, new JSONObject[]{data}, mUCR);
                                        Alarmobject alarmobject = b.getCentralAlarmobject(mUCR);
                                        if (alarmobject != null) {
                                            alarmobject.lastAlarmitem = mAlarmitem;
                                        } else {
                                            Logger.log("AlertActivity", Log.ERROR, "Alarmobject null " + mUCR);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                Sentry.captureException(e);
                            }
                        } else if (resp.second == 404 && !retry) {
                            try {
                                Thread.sleep(1500);
                            } catch (InterruptedException e) {
                                Logger.log("AlertActivity", Log.ERROR, "sleeper " + e);
                            }
                            mRequestThread = new RequestThread(refresh, payingCustomer, 0);
                            mRequestThread.start();
                        } else {
                            // Any other status sets closing, so no further refresh runs, and shows
                            // the status code through the error branch of fillResponse.
                            Logger.log("AlertActivity", Log.ERROR, resp.second + " RequestItem response " + (resp.first != null ? resp.first : ""));
                            closing = true;
                            new Handler(Looper.getMainLooper()).post(
                                    () -> {
                                        fillResponse(resp.second);
                                    }
                            );
                        }
                    } else {
                        // A null result pair is reported, and the popup is redrawn from the
                        // current item when it is unread.
                        Sentry.captureException(new NullPointerException("Resp pair!"));
                        new Handler(Looper.getMainLooper()).post(
                                () -> {
                                    if (!readRequest && mAlarmitem != null) {
                                        fillResponse(200);
                                    }
                                }
                        );
                }
                }
            }
        }
    }

    /**
     * Opens adressUri in a map app, then closes the popup, marks the alarm as read once and
     * confirms the alert. Without a URI it only logs, and the popup stays open.
     */
    public final void showMap() {
        if (adressUri != null) {
            Intent mapActivity = new Intent(Intent.ACTION_VIEW);
            mapActivity.setData(adressUri);
            if (parallelMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Log.i("AlertActivity", "paralell");
                mapActivity.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
                mapActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // In map-trip mode startActivity is called without resolving first, and a failure is
            // shown to the user as a toast with the exception text. Otherwise an unresolvable
            // intent gets the no-app toast.
            if (maptrip) {
                try {
                    startActivity(mapActivity);
                } catch (Exception e) {
                    Logger.log("AlertActivity", Log.ERROR, "showMap() maptrip e " + e);
                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
                }
            } else {
                if (mapActivity.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapActivity);
                } else {
                    Logger.log("AlertActivity", Log.ERROR, "showMap() couldnt resolve activity!");
                    Toast.makeText(this, R.string.mapintent_no_app, Toast.LENGTH_LONG).show();
                }
            }
            hideDialog();
            // The flag is set before the request thread starts, so repeated taps send only one
            // read call. The local item is also marked as read.
            if (!readRequest) {
                readRequest = true; //nicht gelesen:

                // Calls the read URL with a 10 s read timeout and logs only the response code. An
                // IOException is reported, and the connection is always disconnected.
                Runnable readrequester = () -> {
                    HttpURLConnection conn = null;
                    try {
                        String url = readActionUrl(Bestandsdaten.getInstance(getBaseContext(), false));
                        URL www = new URL(url);
                        conn = (HttpURLConnection) www.openConnection();
                        conn.setReadTimeout(10000);
                        conn.connect();
                        Logger.log("AlertActivity", Log.DEBUG, "read Request Response " + conn.getResponseCode());
                    } catch (IOException e) {
                        Sentry.captureException(e);
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                };
                new Thread(readrequester).start();
                if (mAlarmitem != null) {
                    mAlarmitem.unread = false;
                }
            }
            MessagingService.confirmAlert(getBaseContext(), extras, mUCR);
        } else {
            Logger.log("AlertActivity", Log.ERROR, "showMAp: uri null");
        }
    }

    /**
     * Posts the "alarm closed" or "alarm deleted" notification on channel "divAC" with the given
     * text, tagged with the UCR. The content intent to MainActivity is added only when extras are
     * given, and the notification is posted only when POST_NOTIFICATIONS is granted.
     */
    public final void sentNotification(String text, final Bundle extras, boolean deleted) {
        Logger.log("AlertActivity", Log.DEBUG, "cancel sentNotification: " + text);
        Context context = getBaseContext();

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        Bestandsdaten b = Bestandsdaten.getInstance(context, false);
        if (b == null) {
            Sentry.captureException(new NullPointerException("Bestandsdaten in sent Notification"));
            return;
        }
        NotificationCompat.Builder notifi = new NotificationCompat.Builder(this, "divAC");
        int smallicon = R.drawable.ic_logo_small;
        notifi.setSmallIcon(smallicon);
        notifi.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        notifi.setColor(Color.RED);
        notifi.setContentText(text);
        notifi.setWhen(System.currentTimeMillis());
        notifi.setAutoCancel(true);
        notifi.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notifi.setLights(Color.BLUE, 1000, 1000);
        notifi.setVibrate(MessagingService.VIBRATION_PATTERN_ALARM);
        notifi.setPriority(NotificationCompat.PRIORITY_MAX);
        // The custom sound is set only before Android O, because from O on the notification
        // channel decides the sound.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            String uri = "android.resource://" + getBaseContext().getPackageName() + "/raw/alarmcancel";
            Uri sound = Uri.parse(uri);
            if (sound != null) {
                notifi.setSound(sound);
            }
        }
        if (deleted) {
            notifi.setContentTitle(getString(R.string.popup_alarmdeleted));
        } else {
            notifi.setContentTitle(getString(R.string.popup_alarmclosed));
        }
        if (extras != null) {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            i.putExtras(extras);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(i);
            // A random request code keeps this PendingIntent from matching and replacing earlier
            // ones that target the same intent.
            Random generator = new Random();
            int requestCode = generator.nextInt();

            PendingIntent contentIntent = stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_IMMUTABLE);
            notifi.setContentIntent(contentIntent);
        }
        Notification not = notifi.build();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            // The id comes from createRealNotID with the combine setting and alarm id, and mUCR is
            // the tag.
            notificationManagerCompat.notify(String.valueOf(mUCR), MessagingService.createRealNotID(1, pushCombine, mAlarmID), not);
        } else {
            Logger.log("AlertActivity", Log.ERROR, "Notifications not enabled");
            return;
        }
    }

    /**
     * Returns the first non-null child of the cluster whose cluster_id matches. A cluster without
     * children or without a match gives null, which fillResponse counts as an unknown unit.
     */
    private Cluster.Child getChild(Cluster cluster, int clusterID) {
        if(cluster.children==null){
            return null;
        }
        for (Cluster.Child child : (ArrayList<Cluster.Child>) cluster.children) {
            if (child != null) {
                if (child.cluster_id == clusterID) {
                    return child;
                }
            }
        }
        return null;
    }

}
