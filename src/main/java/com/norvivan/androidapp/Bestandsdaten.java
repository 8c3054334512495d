/*
 * Holds app-wide state in one lazily created instance: the session (an access token and two JWTs
 * read from an encrypted SQLCipher database, plus the active unit and other preferences) and
 * parallel per-unit arrays of model objects rebuilt from stored JSON. Reads go through query on
 * the calling thread. Writes and deletions are queued on a single-thread executor, so they run one
 * at a time in the order they were submitted. All per-unit arrays share indexes: position(ucr)
 * finds a unit's slot in centralUCRs, and that same slot selects its user, cluster, status and
 * item objects. loadCentralData fills the arrays once, and logoutCleanup empties them and the
 * stored session; push registration, notification channels and date formatting helpers sit
 * alongside.
 */
package com.norvivan.androidapp;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.FirebaseMessaging;
import com.norvivan.androidapp.constants.MessageSyncTypes;
import com.norvivan.androidapp.constants.T;
import com.norvivan.androidapp.helper.CryptoMagic;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Alarmitem;
import com.norvivan.androidapp.models.Alarmobject;
import com.norvivan.androidapp.models.Calendarobject;
import com.norvivan.androidapp.models.CentralMonitorObject;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.DMobject;
import com.norvivan.androidapp.models.DMitem;
import com.norvivan.androidapp.models.Dashboard;
import com.norvivan.androidapp.models.EncKeys;
import com.norvivan.androidapp.models.Eventobject;
import com.norvivan.androidapp.models.GeoFence;
import com.norvivan.androidapp.models.Groups;
import com.norvivan.androidapp.models.Localmonitorobject;
import com.norvivan.androidapp.models.Message;
import com.norvivan.androidapp.models.Messengerchannelobject;
import com.norvivan.androidapp.models.Newsobject;
import com.norvivan.androidapp.models.Status;
import com.norvivan.androidapp.models.Statusobject;
import com.norvivan.androidapp.models.Statusplan;
import com.norvivan.androidapp.models.UCR;
import com.norvivan.androidapp.models.User;
import com.norvivan.androidapp.models.Users;
import com.norvivan.androidapp.service.ServiceHandler;

import io.sentry.Sentry;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's data store: session (access token, JWTs, active unit), the per-unit model objects of the last pull and
 * the encrypted database they are kept in. Writes run one after another on {@link #executor}.
 */
public class Bestandsdaten {

    /**
     * Host used to build the default serverURL and the absolute account-update URL in
     * changePassword.
     */
    public static final String diveraHost = "app.alarmserver.example";
    public static final int ADF = 1;
    public static final int CALL_TYPE_VIA_VOLLEY = 1;
    public static final int HIDDEN_PERMISSION = 0;
    public static final int ALL_PERMISSION = 1;
    /**
     * Sentinel group id: getFilteredGroups and getFilteredUsers skip the group filter when they
     * are given this value.
     */
    public static final int ALL_GROUPS = -1;

    public static final TimeZone tzUtc = TimeZone.getTimeZone("UTC");
    /**
     * These formatters are shared static instances that use the German locale and the default time
     * zone; tzUtc is not applied to them here.
     */
    public static final SimpleDateFormat diveraDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY);
    public static final SimpleDateFormat diveraDayFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
    public static final SimpleDateFormat diveraMiddleDateFormat = new SimpleDateFormat("dd.MM. HH:mm", Locale.GERMANY);
    public static final SimpleDateFormat diveraMiddleDateYearFormat = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.GERMANY);
    public static final SimpleDateFormat diveraShortDateFormat = new SimpleDateFormat("dd.MM.", Locale.GERMANY);
    public static final SimpleDateFormat diveraHourDateFormat = new SimpleDateFormat("HH:mm", Locale.GERMANY);

    /**
     * Name of the database file opened by dbHelper; the passphrase below is handed to the
     * SQLCipher helper with it.
     */
    private static final String DB_NAME = "bestandsdaten.db";
    private static final String DB_PASSWORD = "bestandsdaten";
    /**
     * Tables keyed by (ucr, id) with one JSON row per item; typeToTable(Itemtype) maps the first
     * six Itemtype values onto these names.
     */
    private static final String[] ITEM_TABLES = {"alarmitem", "newsitem", "eventitem", "DM", "MESSAGE_CHANNEL", "statusplanitem"};
    /**
     * Tables with one row per unit (ucr is the primary key). The *sorting tables hold a JSON array
     * that getItemSortArray reads, and the others hold a JSON object that getJSONObject reads.
     */
    private static final String[] UCR_TABLES = {"alarmsorting", "newssorting", "eventsorting", "dmsorting",
            "messagechannelsorting", "statusplansorting", "user", "status", "cluster", "ucrobj", "localmonitor",
            "monitor", "dashboard", "consumer", "phonenumbers", "qualification"};

    /**
     * The first six values select an item table; the *_SORTING values select the per-unit sorting
     * tables.
     */
    public enum Itemtype {
        ALARM, NEWS, EVENT, DM, MESSAGE_CHANNEL, STATUSPLAN,
        ALARM_SORTING, NEWS_SORTING, EVENT_SORTING, DM_SORTING, MESSAGE_CHANNEL_SORTING, STATUSPLAN_SORTING
    }

    /**
     * The *_SORTING names match Itemtype's, so typeToTable(Objecttype) can forward them through
     * Itemtype.valueOf(name()).
     */
    public enum Objecttype {
        USER, STATUS, CLUSTER, UCR, LOCAL_MONITOR, CENTRAL_MONITOR, DASHBOARD,
        ALARM_SORTING, NEWS_SORTING, EVENT_SORTING, DM_SORTING, MESSAGE_CHANNEL_SORTING, STATUSPLAN_SORTING
    }

    /**
     * Set once by getMiniInstance and kept for the life of the process.
     */
    public static Bestandsdaten ourInstance;

    public final Context mContext;
    public final SQLiteOpenHelper dbHelper;
    /**
     * Opened lazily by query when it is null or closed; logoutCleanup's executor task also writes
     * through it.
     */
    public SQLiteDatabase db;
    /**
     * A single worker thread means a queued delete never overtakes an earlier queued put, and vice
     * versa. The thread factory wraps each runnable in BestandsdatenLambda51 with the background
     * priority value and names the thread "Bestandsdaten".
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(
            task -> new Thread(new BestandsdatenLambda51(android.os.Process.THREAD_PRIORITY_BACKGROUND, task), "Bestandsdaten"));

    /**
     * "Error!" is the no-token sentinel: hasAccessToken compares against it, and logoutCleanup
     * resets all three tokens to it.
     */
    private String accessToken = "Error!";
    public String jwtApi = "Error!";
    public String jwtWS = "Error!";
    public String serverURL = "https://" + diveraHost;
    /**
     * Stays null unless "ws_server_url" is stored in the preferences.
     */
    public String wsURL;
    /**
     * 0 until a unit is chosen; getUCR and the parameterless getters use this value.
     */
    public int activeUCR;
    public boolean multipleUCR;
    /**
     * 0 means the next pull fetches everything; faultyData and logoutCleanup both reset it to 0.
     */
    public long pullTimestamp;

    /**
     * Parallel arrays: index i of each belongs to centralUCRs[i]. They stay null until
     * loadCentralData or other code fills them.
     */
    public User[] centralUsers;
    public Cluster[] centralClusters;
    public UCR[] centralUCRs;
    public Statusobject[] centralStatusobjects;
    public Alarmobject[] centralAlarmobjects;
    public Newsobject[] centralNewsobjects;
    public Eventobject[] centralEventobjects;
    public DMobject[] centralDMobject;
    public Messengerchannelobject[] centralMCobject;
    public Statusplan[] centralStatusplan;
    public Calendarobject[] centralCalendarobject;
    public Localmonitorobject[] localmonitorobjects;
    public CentralMonitorObject[] centralMonitorObjects;
    /**
     * Not per unit: getDashboards reads storage only while this is null, then returns this one
     * field for any ucr.
     */
    public ArrayList<Dashboard> dashboards;
    public long dashboard_ts;
    /**
     * Default of 60 seconds.
     */
    public int localMonitorDataFetchFrequencySec = 60;

    public boolean pendingGeofence;
    public String geofenceAddress;
    /**
     * Starts true for each new instance; loadSession does not read it from the preferences.
     */
    public boolean geofenceHint = true;
    public boolean geofenceStatusOn;
    public boolean locationPermission;
    public LatLng clickLatLng;

    /**
     * Pixel sizes for 2, 3, 5, 10 and 110 dp, computed once in the constructor from the display
     * density.
     */
    public final int twoDP, threeDP, fiveDP, tenDP, hunderttenDP;

    private Bestandsdaten(Context context) {
        // The application context is preferred so that the long-lived singleton does not keep a
        // short-lived activity context.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Schema version 1: onCreate runs only when the database file is new, and onUpgrade has no
        // work to do while the version stays 1.
        dbHelper = new SQLiteOpenHelper(mContext, DB_NAME, DB_PASSWORD, null, 1, 1, null, null, true) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The composite key lets the same item id exist once for each unit.
                for (String table : ITEM_TABLES) {
                    db.execSQL("CREATE TABLE " + table + " (ucr INTEGER, id INTEGER, json TEXT, first_message_id INTEGER, PRIMARY KEY (ucr, id))");
                }
                // One row per unit in each of these tables, because ucr alone is the primary key.
                for (String table : UCR_TABLES) {
                    db.execSQL("CREATE TABLE " + table + " (ucr INTEGER PRIMARY KEY, json TEXT)");
                }
                // Rows keyed by id; loadSession reads ids 1 (JSON with access_token), 3 (WebSocket
                // JWT) and 4 (API JWT).
                db.execSQL("CREATE TABLE credentials (id INTEGER PRIMARY KEY, value TEXT)");
                db.execSQL("CREATE TABLE KEYS (id INTEGER PRIMARY KEY, value TEXT)");
                // id alone is the primary key, so a geofence id maps to one row and one unit;
                // lookupGEOID depends on this.
                db.execSQL("CREATE TABLE local_geofence (ucr INTEGER, id INTEGER PRIMARY KEY, text TEXT)");
                db.execSQL("CREATE TABLE known_login (username TEXT PRIMARY KEY, auth TEXT)");
                // Messages and their parents use the same shape; getMessages selects rows by
                // message_channel_id and by parent_id or message_id.
                db.execSQL("CREATE TABLE " + T.Type.MESSAGES + " (message_id INTEGER PRIMARY KEY, message_channel_id INTEGER, parent_id INTEGER, value TEXT)");
                db.execSQL("CREATE TABLE " + T.Type.PARENTS + " (message_id INTEGER PRIMARY KEY, message_channel_id INTEGER, parent_id INTEGER, value TEXT)");
                db.execSQL("CREATE TABLE " + MessageSyncTypes.Type.RANDOMJSON + " (id INTEGER PRIMARY KEY, value TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        twoDP = dips(2);
        threeDP = dips(3);
        fiveDP = dips(5);
        tenDP = dips(10);
        hunderttenDP = dips(110);
        // Called last because loadSession queries the database through dbHelper, which must
        // already exist.
        loadSession();
    }

    /**
     * synchronized so that racing threads still create only one instance; the context is only used
     * on the first call.
     */
    public static synchronized Bestandsdaten getMiniInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new Bestandsdaten(context);
        }
        return ourInstance;
    }

    /** @param reload read the stored session again (the login screen does so when it opens) */
    public static synchronized Bestandsdaten getInstance(Context context, boolean reload) {
        // reload only matters for an existing instance, since a new instance loads the session in
        // its constructor anyway.
        if (ourInstance != null && reload) {
            ourInstance.loadSession();
        }
        return getMiniInstance(context);
    }

    public static Bestandsdaten getInstance(Context context) {
        return getInstance(context, false);
    }

    public static SQLiteDatabase getDatabase(Context context, boolean writable) {
        Bestandsdaten bestandsdaten = getMiniInstance(context);
        // Asks the helper on every call and does not touch the cached db field.
        return writable ? bestandsdaten.dbHelper.getWritableDatabase() : bestandsdaten.dbHelper.getReadableDatabase();
    }

    private SharedPreferences prefs() {
        // Every preference of this class lives in the one "DIVERA" file.
        return mContext.getSharedPreferences("DIVERA", Context.MODE_PRIVATE);
    }

    /**
     * Reads preferences first, then the credentials rows. A missing row leaves that token at its
     * current value ("Error!" on first load). For example, row 1 holding {"access_token":"abc"}
     * gives accessToken "abc", and the same row without that key gives "Error!". Rows with a null
     * value or other ids are skipped. Any exception ends the loop, so later rows are not applied.
     */
    private void loadSession() {
        SharedPreferences prefs = prefs();
        activeUCR = prefs.getInt("ucr", 0);
        multipleUCR = prefs.getBoolean("multipleUCR", false);
        geofenceStatusOn = prefs.getBoolean("geofenceswitch", false); // the status page's geofence switch
        pullTimestamp = prefs.getLong("pullTimestamp", 0);
        serverURL = prefs.getString("server_url", "https://" + diveraHost);
        wsURL = prefs.getString("ws_server_url", null);
        try {
            for (String[] row : query("SELECT id, value FROM credentials", 2)) {
                if (row[1] == null) continue;
                switch (Integer.parseInt(row[0])) {
                    case 1:
                        accessToken = new JSONObject(row[1]).optString("access_token", "Error!");
                        break;
                    case 3:
                        jwtWS = row[1];
                        break;
                    case 4:
                        jwtApi = row[1];
                        break;
                }
            }
        } catch (Exception e) {
            Logger.log("Bestandsdaten", Log.ERROR, "loadSession " + e);
            Sentry.captureException(e);
        }
    }

    /** rows of a query, each as its first {@code columns} values */
    private List<String[]> query(String sql, int columns) {
        if (db == null || !db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        List<String[]> rows = new ArrayList<>();
        // try-with-resources closes the cursor even when getString throws; each column is read as
        // a string.
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                String[] row = new String[columns];
                for (int i = 0; i < columns; i++) {
                    row[i] = cursor.getString(i);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    // ---- session

    public String getAccessToken() {
        return accessToken;
    }

    public boolean hasAccessToken() {
        return !"Error!".equals(accessToken);
    }

    /**
     * The field changes at once and saving is queued. The JSON has the shape that loadSession
     * parses from credentials row 1.
     */
    public void setAccessToken(String token) {
        accessToken = token;
        try {
            executor.execute(new BestandsdatenLambda44(this, new JSONObject().put("access_token", token).toString(), 0));
        } catch (JSONException e) {
            Sentry.captureException(e);
        }
    }

    public String getJWT(boolean ws) {
        return ws ? jwtWS : jwtApi;
    }

    public void setJWT(String api, String ws) {
        jwtApi = api;
        jwtWS = ws;
        // The fields change at once and saving is queued; the 0 passed to the task differs from
        // the 1 used by the JSON overload.
        executor.execute(new BestandsdatenLambda52(0, this));
    }

    /**
     * Accepts either separate "jwt_api"/"jwt_ws" keys or a single "jwt" used for both. If
     * "jwt_api" is present but "jwt_ws" is not, getString throws after jwtApi has already been
     * changed, and nothing is queued.
     */
    public void setJWT(JSONObject data) throws JSONException {
        if (data.has("jwt_api")) {
            jwtApi = data.getString("jwt_api");
            jwtWS = data.getString("jwt_ws");
        } else {
            jwtApi = jwtWS = data.getString("jwt");
        }
        executor.execute(new BestandsdatenLambda52(1, this));
    }

    public void setUCR(int ucr, boolean multiple) {
        activeUCR = ucr;
        multipleUCR = multiple;
        // apply() writes the preferences asynchronously; the fields are already updated for
        // readers in this process.
        prefs().edit().putInt("ucr", ucr).putBoolean("multipleUCR", multiple).apply();
    }

    /** the ucr query of a URL for the active unit (callers go on with "&...") */
    public String getUCR() {
        return "?ucr=" + activeUCR;
    }

    public int getActiveUCR() {
        return activeUCR;
    }

    public String getServerURL() {
        return serverURL;
    }

    public void setPullTimestamp(long ts) {
        pullTimestamp = ts;
        prefs().edit().putLong("pullTimestamp", ts).apply();
    }

    public void setUserId(int id) {
        // Only stored in the preferences; logoutCleanup removes it.
        prefs().edit().putInt("userId", id).apply();
    }

    public int getRegID() {
        return prefs().getInt("regID", 0);
    }

    /** the stored data does not fit together: the next pull fetches everything again */
    public void faultyData() {
        Logger.log("Bestandsdaten", Log.WARN, "faulty data, next pull is a full pull");
        setPullTimestamp(0L);
    }

    public void logout(boolean keepDeviceToken) {
        int regID = getRegID();
        // The deregistration task is queued before logoutCleanup's database task, and the single
        // worker thread keeps that order.
        if (!keepDeviceToken && regID > 0) {
            executor.execute(new BestandsdatenLambda51(regID, 0, this));
        }
        logoutCleanup();
    }

    /** forgets the session and every unit's data */
    public void logoutCleanup() {
        accessToken = jwtApi = jwtWS = "Error!";
        activeUCR = 0;
        multipleUCR = false;
        centralUsers = null;
        centralClusters = null;
        centralUCRs = null;
        centralStatusobjects = null;
        centralAlarmobjects = null;
        centralNewsobjects = null;
        centralEventobjects = null;
        centralDMobject = null;
        centralMCobject = null;
        centralStatusplan = null;
        centralCalendarobject = null;
        localmonitorobjects = null;
        centralMonitorObjects = null;
        dashboards = null;
        prefs().edit().remove("ucr").remove("multipleUCR").remove("pullTimestamp").remove("userId").remove("regID").apply();
        pullTimestamp = 0;
        executor.execute(() -> {
            // Passes "1" as the WHERE condition, which SQLite treats as true for every row.
            deleteUCRdataNow("1");
            for (String table : new String[]{"credentials", "KEYS", T.Type.MESSAGES.toString(), T.Type.PARENTS.toString(),
                    MessageSyncTypes.Type.RANDOMJSON.toString()}) {
                // Uses the db field, which query opened during the constructor's loadSession.
                db.delete(table, null, null);
            }
        });
    }

    private void deleteUCRdataNow(String where) {
        // Runs the deletion on the calling thread; logoutCleanup calls it from inside its executor
        // task so the deletion keeps its place in the queue.
        new BestandsdatenLambda44(this, where, 1).run();
    }

    public void loginSharedPrefCleanup() {
        executor.execute(new BestandsdatenLambda52(3, this));
    }

    public static void clearRequiredSharedPrefs(String prefPrefix, Cluster[] clusters, Context context) {
        // Each unit has its own preferences file named prefix + ucr, and every such file is
        // emptied; null entries are skipped.
        for (Cluster cluster : clusters) {
            if (cluster != null) {
                context.getSharedPreferences(prefPrefix + cluster.ucr, Context.MODE_PRIVATE).edit().clear().apply();
            }
        }
    }

    public void changePassword(String oldPassword, String newPassword, Runnable done) {
        // Runs on the executor, so the call waits for earlier queued writes. done is always posted
        // to the main thread, even after a JSONException or a refused change.
        executor.execute(() -> {
            try {
                JSONObject user = new JSONObject().put("old_password", oldPassword).put("new_password", newPassword)
                        .put("new_password_repeat", newPassword);
                JSONObject answer = serverCall(2, activeUCR, "https://" + diveraHost + "/api/v2/account/update", new JSONObject().put("User", user).toString());
                if (answer == null || !answer.optBoolean("success")) // refused (e.g. a wrong old password): the caller's pull brings the prompt back
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(mContext, R.string.pw_change_error, Toast.LENGTH_LONG).show());
            } catch (JSONException e) {
                Sentry.captureException(e);
            }
            new Handler(Looper.getMainLooper()).post(done);
        });
    }

    /** a call with the API JWT; the answer's JSON when it was 200, else null. ucr 0 sends none. */
    public JSONObject serverCall(int method, int ucr, String url, String body) {
        ServiceHandler serviceHandler = new ServiceHandler(mContext);
        Pair<String, Integer> response = serviceHandler.makeServiceCall(method, ucr > 0 ? url + "?ucr=" + ucr : url, body, true);
        if (response == null || response.second != 200) {
            Logger.log("Bestandsdaten", Log.ERROR, "serverCall " + url + " " + (response == null ? "no answer" : response.second));
            return null;
        }
        try {
            return new JSONObject(response.first);
        } catch (JSONException e) {
            Logger.log("Bestandsdaten", Log.ERROR, "serverCall json " + e);
            return null;
        }
    }

    public void executeWithService(ExecutorService executorService, Consumer<ServiceHandler> call) {
        // A new ServiceHandler is made for each task, and it runs on the executor passed in, not
        // on this class's executor.
        executorService.execute(() -> call.accept(new ServiceHandler(mContext)));
    }

    // ---- push

    public void setDeviceToken(String fbToken) {
        try {
            KeyPair pushKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair(); // CryptoMagic decrypts the pushes with its private key
            new CryptoMagic(mContext).sharedPreferences.edit().putString("push_private_key", Base64.encodeToString(pushKeys.getPrivate().getEncoded(), Base64.DEFAULT)).commit();
            JSONObject token = new JSONObject().put("UserDeviceToken", new JSONObject().put("token", fbToken).put("type", "android")
                    .put("public_key", Base64.encodeToString(pushKeys.getPublic().getEncoded(), Base64.NO_WRAP)));
            new Thread(new BestandsdatenLambda43(this, token.toString(), fbToken, 1)).start();
        } catch (JSONException | NoSuchAlgorithmException e) {
            Sentry.captureException(e);
        }
    }

    public void sentSetDeviceTokenErrorToast() {
        // Posted to the main looper because toasts must be shown from the UI thread.
        new Handler(Looper.getMainLooper()).post(new BestandsdatenLambda52(2, this));
    }

    /** -1 not asked yet, 1 declined, 2 accepted */
    public int pushEnabled() {
        // -1 is also returned when the key has never been written.
        return prefs().getInt("pushEnabled", -1);
    }

    public void setPushEnabled(int state) {
        prefs().edit().putInt("pushEnabled", state).apply();
    }

    /** true when push is accepted but this device has no token registered; asks Firebase for the token again */
    public boolean checkPush() {
        if (pushEnabled() == 2 && (getRegID() <= 0 || prefs().getString("FB_TOKEN", "").isEmpty())) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new BestandsdatenLambda49(this));
            return true;
        }
        return false;
    }

    public void createNotificationChannel(boolean reset) {
        // Notification channels only exist from Android O onward, so older versions need no setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = mContext.getSystemService(NotificationManager.class);
        List<String> ids = new ArrayList<>();
        // Ten base ids. With several units, each id is also created once per unit with the unit id
        // appended; units 5 and 9 give "div1", "div15", "div19", "div2", and so on.
        for (String id : new String[]{"div1", "div2", "div3", "div4", "divME", "divIL", "divAC", "divGF", "divGFERROR", "divGFSUCCESS"}) {
            ids.add(id);
            if (multipleUCR && centralUCRs != null) {
                for (UCR ucr : centralUCRs) {
                    if (ucr != null) ids.add(id + ucr.id);
                }
            }
        }
        // Android ignores most settings of a channel that already exists, such as importance and
        // sound, so reset deletes the channels first so they are created again with the new
        // settings.
        if (reset) {
            for (String id : ids) {
                manager.deleteNotificationChannel(id);
            }
        }
        manager.createNotificationChannelGroup(BestandsdatenApiHelper.newAlarmGroup(mContext.getString(R.string.channel_alarm_group_name)));
        manager.createNotificationChannelGroup(BestandsdatenApiHelper.newMessageGroup(mContext.getString(R.string.channel_message_group_name)));
        manager.createNotificationChannelGroup(BestandsdatenApiHelper.newGeofenceGroup(mContext.getString(R.string.channel_geofence_group_name)));
        for (String id : ids) {
            // Strips trailing digits to get the kind. "divGF12" becomes "divGF", but "div15" and
            // plain "div1" both become "div", so the first four characters bring back "div1". This
            // works because the base ids end in a single digit: "div25" becomes "div2", and
            // "div112" becomes "div1".
            String kind = id.replaceAll("[0-9]+$", "");
            if (kind.equals("div")) kind = id.substring(0, 4);
            NotificationChannel channel;
            // The default branch catches the plain "divGF" geofence kind. Only "div1" and "divIL"
            // are created with high importance.
            switch (kind) {
                case "div1":
                    channel = BestandsdatenApiHelper.newHighImportanceChannel(id, mContext.getString(R.string.channel_name_alarm));
                    BestandsdatenApiHelper.setBypassDnd(channel);
                    BestandsdatenApiHelper.clearSound(channel);
                    channel.setGroup("alarmgroup");
                    break;
                case "divIL":
                    channel = BestandsdatenApiHelper.newHighImportanceChannel(id, mContext.getString(R.string.channel_name_alarmll));
                    channel.setGroup("alarmgroup");
                    break;
                case "divAC":
                    channel = BestandsdatenApiHelper.newChannel(id, mContext.getString(R.string.channel_name_alarmcanceled));
                    channel.setGroup("alarmgroup");
                    break;
                case "div2":
                    channel = BestandsdatenApiHelper.newChannel(id, mContext.getString(R.string.channel_name_message));
                    channel.setGroup("messagegroup");
                    break;
                case "div3":
                case "div4":
                    channel = BestandsdatenApiHelper.newChannel(id, mContext.getString(R.string.channel_name_event));
                    channel.setGroup("messagegroup");
                    break;
                case "divME":
                    channel = BestandsdatenApiHelper.newChannel(id, mContext.getString(R.string.channel_name_messenger));
                    channel.setGroup("messagegroup");
                    break;
                case "divGFERROR":
                    channel = BestandsdatenApiHelper.newChannel(id, mContext.getString(R.string.channel_name_geofence_error));
                    channel.setGroup("geofenceGroup");
                    break;
                case "divGFSUCCESS":
                    channel = BestandsdatenApiHelper.newChannel(id, mContext.getString(R.string.channel_name_geofence_success));
                    channel.setGroup("geofenceGroup");
                    break;
                default:
                    channel = BestandsdatenApiHelper.newChannel(id, mContext.getString(R.string.channel_name_geofence));
                    channel.setGroup("geofenceGroup");
                    break;
            }
            // Creating a channel that already exists only updates its name and description, which
            // is why reset matters when other settings change.
            manager.createNotificationChannel(channel);
        }
    }

    // ---- geofences

    public boolean isGeofenceOn() {
        // "geofencecheck" is a separate key from the "geofenceswitch" value that loadSession reads
        // into geofenceStatusOn.
        return prefs().getBoolean("geofencecheck", false);
    }

    public void setGeofenceOn(boolean on) {
        prefs().edit().putBoolean("geofencecheck", on).apply();
    }

    public void setClickLatLng(LatLng latLng) {
        clickLatLng = latLng;
    }

    public void updateLocalgeofences(int ucr, GeoFence[] fences) {
        // The delete is queued before the insert task, and the single worker thread keeps that
        // order, so the new rows are not removed. With null fences the unit's rows are only
        // deleted.
        deleteItems("local_geofence", "ucr = " + ucr);
        if (fences != null) {
            executor.execute(new BestandsdatenLambda58(this, fences, ucr));
        }
    }

    /** the geofence of that id and the unit it belongs to, or null */
    public Pair<GeoFence, Integer> lookupGEOID(int geoID) {
        for (String[] row : query("SELECT ucr FROM local_geofence WHERE id = " + geoID, 1)) {
            int ucr = Integer.parseInt(row[0]);
            User user = getCentralUser(ucr);
            if (user != null && user.geoFences != null) {
                for (GeoFence fence : user.geoFences) {
                    if (fence != null && fence.id == geoID) return new Pair<>(fence, ucr);
                }
            }
        }
        return null;
    }

    public GeoFence getGeofenceWithID(int id) {
        Pair<GeoFence, Integer> found = lookupGEOID(id);
        return found == null ? null : found.first;
    }

    /** loads the users of all units from the database when they are not loaded; their number */
    public int initCentralUsers() {
        loadCentralData();
        // Returns 0 when no units are stored.
        return centralUsers == null ? 0 : centralUsers.length;
    }

    // ---- the per-unit objects

    /** after a restart: rebuilds every unit's objects from the database, in the order the units were stored */
    private synchronized void loadCentralData() {
        if (centralUCRs != null) return;
        List<String[]> rows = query("SELECT ucr, json FROM ucrobj ORDER BY rowid", 2);
        if (rows.isEmpty()) return;
        int n = rows.size();
        UCR[] ucrs = new UCR[n];
        centralUsers = new User[n];
        centralClusters = new Cluster[n];
        centralStatusobjects = new Statusobject[n];
        centralAlarmobjects = new Alarmobject[n];
        centralNewsobjects = new Newsobject[n];
        centralEventobjects = new Eventobject[n];
        centralDMobject = new DMobject[n];
        centralMCobject = new Messengerchannelobject[n];
        centralStatusplan = new Statusplan[n];
        centralCalendarobject = new Calendarobject[n];
        localmonitorobjects = new Localmonitorobject[n];
        centralMonitorObjects = new CentralMonitorObject[n];
        for (int i = 0; i < n; i++) {
            // ucr is an INTEGER primary key, so this column is never null.
            int ucr = Integer.parseInt(rows.get(i)[0]);
            try {
                // If this line throws, ucrs[i] stays null and position() can never find this unit.
                ucrs[i] = new UCR(new JSONObject(rows.get(i)[1]));
                JSONObject json = getJSONObject(Objecttype.USER, ucr);
                if (json != null) centralUsers[i] = new User(json, ucr, i);
                json = getJSONObject(Objecttype.STATUS, ucr);
                if (json != null) centralStatusobjects[i] = new Statusobject(json, ucr, i);
                json = getJSONObject(Objecttype.CLUSTER, ucr);
                if (json != null) centralClusters[i] = new Cluster(ucr, this, json);
                json = getJSONObject(Objecttype.LOCAL_MONITOR, ucr);
                if (json != null) localmonitorobjects[i] = new Localmonitorobject(ucr, json);
                json = getJSONObject(Objecttype.CENTRAL_MONITOR, ucr);
                if (json != null) centralMonitorObjects[i] = new CentralMonitorObject(ucr, json);
                // getItemSortArray returns an empty array when nothing is stored, so these
                // constructors always receive an array.
                centralNewsobjects[i] = new Newsobject(getItemSortArray(Itemtype.NEWS_SORTING, ucr), ucr, this);
                centralAlarmobjects[i] = new Alarmobject(getItemSortArray(Itemtype.ALARM_SORTING, ucr), ucr, this);
                centralEventobjects[i] = new Eventobject(getItemSortArray(Itemtype.EVENT_SORTING, ucr), ucr, this);
                centralStatusplan[i] = new Statusplan(getItemSortArray(Itemtype.STATUSPLAN_SORTING, ucr), ucr, this);
                centralDMobject[i] = new DMobject(getItemSortArray(Itemtype.DM_SORTING, ucr), ucr, this);
                centralMCobject[i] = new Messengerchannelobject(getItemSortArray(Itemtype.MESSAGE_CHANNEL_SORTING, ucr), ucr, this);
            } catch (JSONException e) {
                Logger.log("Bestandsdaten", Log.ERROR, "loadCentralData " + ucr + " " + e);
                faultyData();
            }
        }
        centralUCRs = ucrs;
    }

    /** index of a unit in the per-unit arrays, -1 when unknown */
    private int position(int ucr) {
        loadCentralData();
        if (centralUCRs != null) {
            for (int i = 0; i < centralUCRs.length; i++) {
                if (centralUCRs[i] != null && centralUCRs[i].id == ucr) return i;
            }
        }
        return -1;
    }

    /** the array is read after the position, which may load it */
    private static <X> X at(int position, X[] array) {
        // A null array, a position of -1 or a position past the end all give null instead of
        // throwing.
        return array == null || position < 0 || position >= array.length ? null : array[position];
    }

    /**
     * The same index is valid for every per-unit array, not only the status objects.
     */
    public int getCentralStatusobjectPosition(int ucr) {
        return position(ucr);
    }

    public UCR getCentralUCR(int ucr) {
        return at(position(ucr), centralUCRs);
    }

    public UCR getCentralUCR() {
        return getCentralUCR(activeUCR);
    }

    public User getCentralUser(int ucr) {
        return at(position(ucr), centralUsers);
    }

    public User getCentralUser() {
        return getCentralUser(activeUCR);
    }

    public User getUserbyUCR(int ucr) {
        return getCentralUser(ucr);
    }

    public Cluster getCentralCluster(int ucr) {
        return at(position(ucr), centralClusters);
    }

    /**
     * Searches the clusters of all units by cluster id and returns the first match.
     */
    public Cluster getCentralClusterFromID(int clusterId) {
        loadCentralData();
        if (centralClusters != null) {
            for (Cluster cluster : centralClusters) {
                if (cluster != null && cluster.id == clusterId) return cluster;
            }
        }
        return null;
    }

    public Cluster.Group getCentralGroup(int groupId, int ucr) {
        Cluster cluster = getCentralCluster(ucr);
        return cluster == null ? null : cluster.getGroup(groupId);
    }

    public Cluster.Group getGroupbyID(int groupId) {
        return getCentralGroup(groupId, activeUCR);
    }

    public Statusobject getCentralStatusobject(int ucr) {
        return at(position(ucr), centralStatusobjects);
    }

    public Alarmobject getCentralAlarmobject(int ucr) {
        return at(position(ucr), centralAlarmobjects);
    }

    public Newsobject getCentralNewsobject(int ucr) {
        return at(position(ucr), centralNewsobjects);
    }

    public Eventobject getCentralEventobject(int ucr) {
        return at(position(ucr), centralEventobjects);
    }

    public DMobject getCentralDMobject(int ucr) {
        return at(position(ucr), centralDMobject);
    }

    public Messengerchannelobject getCentralMCobject(int ucr) {
        return at(position(ucr), centralMCobject);
    }

    public Statusplan getCentralStatusplan(int ucr) {
        return at(position(ucr), centralStatusplan);
    }

    public Calendarobject getCentralCalendarobject(int ucr) {
        return at(position(ucr), centralCalendarobject);
    }

    public Localmonitorobject getLocalmonitorobject(int ucr) {
        return at(position(ucr), localmonitorobjects);
    }

    public CentralMonitorObject getCentralMonitorObject(int ucr) {
        return at(position(ucr), centralMonitorObjects);
    }

    public ArrayList<Dashboard> getDashboards(int ucr) {
        if (dashboards == null) {
            // Only consulted while the field is null; the list returned is the field as it stands
            // after that call.
            JSONObject stored = getJSONObject(Objecttype.DASHBOARD, ucr);
            if (stored != null) Dashboard.jsonToObject(this, stored);
        }
        return dashboards;
    }

    public LatLng getClusterAdress() {
        Cluster cluster = getCentralCluster(activeUCR);
        return cluster == null ? null : cluster.cluster_address;
    }

    public Status getStatusWithID(int id) {
        return getStatusWithID(id, getCentralCluster(activeUCR));
    }

    /**
     * Never returns null: an unknown id or a missing cluster gives new Status(mContext, 0).
     */
    public Status getStatusWithID(int id, Cluster cluster) {
        if (cluster != null && cluster.statuses != null) {
            for (Object status : cluster.statuses) {
                if (((Status) status).id == id) return (Status) status;
            }
        }
        return new Status(mContext, 0);
    }

    public int getColorResourceFromStatusWithID(int id) {
        return getStatusWithID(id).colorHex;
    }

    /** the colour of a server colour id (R.color.div1 ...), the no-status colour for others */
    public int getColor(int colorId) {
        // For example, colorId 3 looks up the color resource "div3"; getIdentifier returns 0 when
        // no such resource exists.
        int resource = mContext.getResources().getIdentifier("div" + colorId, "color", mContext.getPackageName());
        return resource == 0 ? Status.NO_STATUS : mContext.getColor(resource);
    }

    public boolean unreadDMs() {
        // Only looks at the active unit's direct messages.
        DMobject dms = getCentralDMobject(activeUCR);
        if (dms != null && dms.dMitems != null) {
            for (DMitem item : dms.dMitems) {
                if (item != null && item.unread) return true;
            }
        }
        return false;
    }

    /**
     * With ALL_GROUPS every group of the unit is returned, otherwise only the group with that id.
     * The list is empty when the unit has no cluster or no groups.
     */
    public ArrayList<Groups> getFilteredGroups(int ucr, int hidden, int permission, int groupId) {
        Cluster cluster = getCentralCluster(ucr);
        ArrayList<Groups> groups = new ArrayList<>();
        if (cluster != null && cluster.groups != null) {
            for (Cluster.Group group : cluster.groups) {
                if (groupId == ALL_GROUPS || group.id == groupId) groups.add(new Groups(group.id, group.name));
            }
        }
        return groups;
    }

    public ArrayList<Users> getFilteredUsers(int ucr, int hidden, int permission, int groupId) {
        Cluster cluster = getCentralCluster(ucr);
        ArrayList<Users> users = new ArrayList<>();
        if (cluster != null && cluster.consumers != null) {
            for (com.norvivan.androidapp.models.Consumer consumer : cluster.consumers) {
                // A consumer matches when its groups array contains the id; a null array matches
                // only ALL_GROUPS.
                if (groupId == ALL_GROUPS || contains(consumer.groups, groupId)) users.add(new Users(consumer));
            }
        }
        return users;
    }

    /** the active unit's users by group id; with {@code ungrouped} those without group under 0 */
    public HashMap<Integer, ArrayList<Users>> getAllUsersInfo(boolean ungrouped) {
        // Returns null when the active unit has no cluster or no consumers.
        Cluster cluster = getCentralCluster(activeUCR);
        if (cluster == null || cluster.consumers == null) return null;
        HashMap<Integer, ArrayList<Users>> byGroup = new HashMap<>();
        for (com.norvivan.androidapp.models.Consumer consumer : cluster.consumers) {
            // A consumer in groups 2 and 5 is added under both keys, as two Users objects. Without
            // ungrouped, consumers with no groups are left out entirely.
            int[] groups = consumer.groups == null || consumer.groups.length == 0 ? (ungrouped ? new int[]{0} : new int[0]) : consumer.groups;
            for (int group : groups) {
                byGroup.computeIfAbsent(group, g -> new ArrayList<>()).add(new Users(consumer));
            }
        }
        return byGroup;
    }

    private static boolean contains(int[] values, int value) {
        // A null array contains nothing.
        if (values != null) for (int v : values) if (v == value) return true;
        return false;
    }

    // ---- the database

    public static String typeToTable(Itemtype type) {
        // The default branch covers STATUSPLAN_SORTING.
        switch (type) {
            case ALARM: return "alarmitem";
            case NEWS: return "newsitem";
            case EVENT: return "eventitem";
            case DM: return "DM";
            case MESSAGE_CHANNEL: return "MESSAGE_CHANNEL";
            case STATUSPLAN: return "statusplanitem";
            case ALARM_SORTING: return "alarmsorting";
            case NEWS_SORTING: return "newssorting";
            case EVENT_SORTING: return "eventsorting";
            case DM_SORTING: return "dmsorting";
            case MESSAGE_CHANNEL_SORTING: return "messagechannelsorting";
            default: return "statusplansorting";
        }
    }

    public static String typeToTable(Objecttype type) {
        switch (type) {
            case USER: return "user";
            case STATUS: return "status";
            case CLUSTER: return "cluster";
            case UCR: return "ucrobj";
            case LOCAL_MONITOR: return "localmonitor";
            case CENTRAL_MONITOR: return "monitor";
            case DASHBOARD: return "dashboard";
            // Sorting types go through Itemtype by name; for example Objecttype.NEWS_SORTING
            // becomes Itemtype.NEWS_SORTING and then "newssorting".
            default: return typeToTable(Itemtype.valueOf(type.name()));
        }
    }

    public JSONObject getItemObject(Itemtype type, int id, int ucr) {
        // (ucr, id) is the primary key, so at most one row is read. A row with bad JSON is logged
        // and the method returns null.
        for (String[] row : query("SELECT json FROM " + typeToTable(type) + " WHERE ucr = " + ucr + " AND id = " + id, 1)) {
            try {
                return new JSONObject(row[0]);
            } catch (JSONException e) {
                Logger.log("Bestandsdaten", Log.ERROR, "getItemObject " + e);
            }
        }
        return null;
    }

    public JSONArray getItemSortArray(Itemtype type, int ucr) {
        // Returns an empty array instead of null when there is no row or its JSON is bad.
        for (String[] row : query("SELECT json FROM " + typeToTable(type) + " WHERE ucr = " + ucr, 1)) {
            try {
                return new JSONArray(row[0]);
            } catch (JSONException e) {
                Logger.log("Bestandsdaten", Log.ERROR, "getItemSortArray " + e);
            }
        }
        return new JSONArray();
    }

    public JSONObject getJSONObject(Objecttype type, int ucr) {
        for (String[] row : query("SELECT json FROM " + typeToTable(type) + " WHERE ucr = " + ucr, 1)) {
            try {
                return new JSONObject(row[0]);
            } catch (JSONException e) {
                Logger.log("Bestandsdaten", Log.ERROR, "getJSONObject " + e);
            }
        }
        return null;
    }

    public String[] getValueStrings(MessageSyncTypes.Type type, String where) {
        // where is added as raw SQL; null selects every row, and no order is requested.
        List<String[]> rows = query("SELECT value FROM " + type + (where == null ? "" : " WHERE " + where), 1);
        String[] values = new String[rows.size()];
        for (int i = 0; i < values.length; i++) values[i] = rows.get(i)[0];
        return values;
    }

    /** stores the objects of each unit of a pull: ucr -> (type -> json) */
    public Future<?> putItems(HashMap items) {
        // submit returns a Future, so a caller can wait until the pull's objects are stored.
        return executor.submit(new BestandsdatenLambda44(this, items, 2));
    }

    public void putItems(Itemtype type, JSONObject[] items, int ucr) {
        executor.execute(new BestandsdatenLambda50(this, type, items, ucr, 0));
    }

    public void updateItems(Itemtype type, int[] ids, JSONObject[] items, int ucr) {
        executor.execute(new BestandsdatenLambda55(this, type, ids, items, ucr));
    }

    /** keeps a unit's items of a type to the ids given, storing the items that came along */
    public void updateItemsTask(Itemtype type, int[] ids, JSONObject[] items, int ucr, int attempt) {
        new BestandsdatenLambda50(this, type, items, ucr, 0).run();
        StringBuilder keep = new StringBuilder();
        for (int id : ids) keep.append(keep.length() == 0 ? "" : ", ").append(id);
        new BestandsdatenLambda43(this, typeToTable(type), "ucr = " + ucr + " AND id NOT IN (" + keep + ")", 0).run();
    }

    public void updateString(Objecttype type, String json, String ucr) {
        // The unit id is passed as a string here.
        executor.execute(new BestandsdatenLambda48(this, type, ucr, json));
    }

    public void updateValueString(int id, String value) {
        executor.execute(new BestandsdatenLambda58(this, id, value, 0));
    }

    public void putValueString(T.Type type, List<ContentValues> values) {
        // The list is copied, so the caller can change its own list after this call without
        // affecting the queued task.
        executor.execute(new BestandsdatenLambda46(this, new ArrayList<>(values), type, 0));
    }

    /** updates the rows {@code where} selects with each of the values */
    public void putValueString(T.Type type, List<ContentValues> values, String where) {
        // The same where clause applies to every value, so for rows matched by several values the
        // last update wins. With CONFLICT_IGNORE, an update that would break a key constraint
        // leaves that row unchanged.
        executor.execute(() -> {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            for (ContentValues row : values) {
                database.updateWithOnConflict(type.toString(), row, where, null, SQLiteDatabase.CONFLICT_IGNORE);
            }
        });
    }

    public void deleteItems(String table, String where) {
        // where is raw SQL that the queued task uses to choose the rows.
        executor.execute(new BestandsdatenLambda43(this, table, where, 0));
    }

    public void deleteUCRdata(String where) {
        // Queued version of deleteUCRdataNow, so it runs after writes queued earlier.
        executor.execute(new BestandsdatenLambda44(this, where, 1));
    }

    public void deleteMessages(int messageId) {
        deleteItems(T.Type.MESSAGES.toString(), "message_id = " + messageId);
    }

    /** stores the messages of server answers ({"success":..,"data":message}) */
    public void putMsg(String[] responses) {
        // Each message is stored under its own id as the key. A bad entry is logged and the
        // remaining responses are still handled.
        for (String response : responses) {
            try {
                JSONObject message = new JSONObject(response).getJSONObject("data");
                Message.putToJSON(this, new JSONObject().put(String.valueOf(message.getInt("id")), message));
            } catch (JSONException | NullPointerException e) {
                Logger.log("Bestandsdaten", Log.ERROR, "putMsg " + e);
            }
        }
    }

    /** a channel's messages, or one thread's: (messages, their parents) */
    public Pair<List<Message>, List<Message>> getMessages(int messageChannelId, int parentId) {
        // For channel 4 and parent 10 this gives "message_channel_id = 4 AND (parent_id = 10 OR
        // message_id = 10)", so the thread includes the parent message itself. A parentId of 0 or
        // less selects the whole channel.
        String where = "message_channel_id = " + messageChannelId
                + (parentId > 0 ? " AND (parent_id = " + parentId + " OR message_id = " + parentId + ")" : "");
        return Message.createFromJson(this, where);
    }

    public EncKeys getEncKeys(Cluster cluster) throws InterruptedException {
        return getEncKeys(cluster.id);
    }

    /** the encryption keys of a cluster, pulling them from the server when they are not stored */
    public EncKeys getEncKeys(int clusterId) throws InterruptedException {
        EncKeys keys = EncKeys.lookupKey(clusterId, this);
        if (keys == null) {
            Thread pull = new Thread(() -> new ServiceHandler(mContext).pullKeys());
            pull.start();
            pull.join();
            keys = EncKeys.lookupKey(clusterId, this);
        }
        return keys;
    }

    // ---- status and calendar

    /** the answer of a status change: {"success":..,"data":status} */
    public void setStatusdata(String response) {
        try {
            setStatusdata(activeUCR, "data", new JSONObject(response));
        } catch (JSONException e) {
            Logger.log("Bestandsdaten", Log.ERROR, "setStatusdata " + e);
        }
    }

    /**
     * The in-memory slot is replaced only if the unit is known and the arrays are loaded; the
     * stored JSON is updated (queued) in either case. A missing key throws JSONException, which is
     * logged, and nothing changes.
     */
    public void setStatusdata(int ucr, String key, JSONObject container) {
        try {
            JSONObject status = container.getJSONObject(key);
            int position = position(ucr);
            if (position >= 0 && centralStatusobjects != null) {
                centralStatusobjects[position] = new Statusobject(status, ucr, position);
            }
            updateString(Objecttype.STATUS, status.toString(), String.valueOf(ucr));
        } catch (JSONException e) {
            Logger.log("Bestandsdaten", Log.ERROR, "setStatusdata " + e);
            Sentry.captureException(e);
        }
    }

    /** a status plan update of the websocket: {"ucr":..,"sorting":[..],"items":{..}} */
    public void setStatusplanData(JSONObject payload) {
        // Without a "ucr" key, the payload applies to the active unit.
        int ucr = payload.optInt("ucr", activeUCR);
        int position = position(ucr);
        try {
            JSONArray sorting = payload.getJSONArray("sorting");
            JSONObject items = payload.optJSONObject("items");
            // The unit's calendar object is cleared along with the new plan, so it has to be built
            // again. Only the sorting is saved to storage here, not the items.
            if (position >= 0 && centralStatusplan != null) {
                centralStatusplan[position] = new Statusplan(sorting, items == null ? new JSONObject() : items, ucr, this);
                centralCalendarobject[position] = null;
            }
            updateString(Objecttype.STATUSPLAN_SORTING, sorting.toString(), String.valueOf(ucr));
        } catch (JSONException e) {
            Logger.log("Bestandsdaten", Log.ERROR, "setStatusplanData " + e);
            Sentry.captureException(e);
        }
    }

    /** a vehicle's new FMS status ({"id":..,"fmsstatus_id":..}) in the clusters of that id */
    public void setFMSStatusdata(int clusterId, JSONObject vehicle) {
        // Changes only the in-memory vehicles of the first cluster with that id; nothing is
        // stored. A missing "fmsstatus_id" keeps the vehicle's current value.
        Cluster cluster = getCentralClusterFromID(clusterId);
        if (cluster == null || cluster.vehicles == null) return;
        for (Cluster.Vehicle current : cluster.vehicles) {
            if (current.id == vehicle.optInt("id")) {
                current.FMSStatusID = vehicle.optInt("fmsstatus_id", current.FMSStatusID);
            }
        }
    }

    public void fetchCalendarData(Date month, int ucr) {
        // Starts a new thread for every call.
        new Thread(new BestandsdatenLambda50(this, month, new ServiceHandler(mContext), ucr, 1)).start();
    }

    public void fetchMonitorData(Alarmitem alarmitem) {
        FillLocalmonitordata(alarmitem, activeUCR);
    }

    public void FillLocalmonitordata(Alarmitem alarmitem, int ucr) {
        new Thread(new BestandsdatenLambda50(this, ucr, alarmitem, new ServiceHandler(mContext))).start();
    }

    /** tells the screens that monitor or calendar data came in */
    public void broadcast(boolean monitor, boolean calendar, boolean success) {
        Intent intent = new Intent("ACTION_NEW_DATA");
        intent.putExtra("monitor", monitor);
        intent.putExtra("monitor_done", monitor);
        intent.putExtra("calendar", calendar);
        intent.putExtra("new_calendar", calendar && success); // PlannerWeekFragment reloads its calendar object
        intent.putExtra("success", success);
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    // ---- formatting

    public int dips(int dp) {
        // Rounds to whole pixels; for example 5 dp at density 2.75 gives 13.75, which rounds to
        // 14.
        return Math.round(dp * mContext.getResources().getDisplayMetrics().density);
    }

    /**
     * Under 24 hours it uses a resource string; otherwise it gives the day that many hours ago, so
     * 48 shows the date two days back. The long constant keeps the product from overflowing: as an
     * int, anything over 596 hours would exceed 2147483647 milliseconds.
     */
    public String textSince(int hours) {
        return hours < 24 ? mContext.getString(R.string.time_passed_xhour, hours)
                : diveraDayFormat.format(new Date(System.currentTimeMillis() - hours * 3600000L));
    }

    /**
     * Uses the shared day formatter with the default time zone, not tzUtc.
     */
    public static String getFormattedDate(Calendar calendar) {
        return diveraDayFormat.format(calendar.getTime());
    }

    public static String getFormattedTime(Calendar calendar) {
        return diveraHourDateFormat.format(calendar.getTime());
    }
}
