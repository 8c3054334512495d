package com.norvivan.androidapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.service.ServiceHandler;
import com.norvivan.backend.Backend;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Test setup: a seed account signed in the way LoginActivity stores it (access token, JWTs, unit), against the stand-in. */
public final class SignedIn {
    private SignedIn() {
    }

    public static Bestandsdaten as(String email, String password) throws Exception {
        // The backend must be running before the first request.
        Backend.start();
        // The store is rebuilt before logging in, so the login writes into this test's store and
        // not one left over from earlier.
        fresh();
        JSONObject login = new JSONObject().put("Login", new JSONObject().put("username", email).put("password", password));
        Pair<String, Integer> response = new ServiceHandler(RuntimeEnvironment.getApplication())
                .makeServiceCall(2, "https://app.portal.example/api/v2/auth/login?jwt=true", login.toString(), false);
        JSONObject data = new JSONObject(response.first).getJSONObject("data");
        Bestandsdaten bestandsdaten = Bestandsdaten.getInstance(RuntimeEnvironment.getApplication(), true);
        bestandsdaten.setAccessToken(data.getJSONObject("user").getString("access_token"));
        bestandsdaten.setJWT(data.getString("jwt_api"), data.getString("jwt_ws"));
        // The second argument is true only when the account has more than one relation.
        bestandsdaten.setUCR(data.getInt("default_user_cluster_relation"), data.getJSONArray("ucr").length() > 1);
        new ServiceHandler(RuntimeEnvironment.getApplication()).pull(); // LoginActivity's PullThread
        return bestandsdaten;
    }

    /**
     * A new process's store, made for this test's application at once: a thread an earlier test left running (a pull)
     * would otherwise make it for that test's application, whose stored session (e.g. its pull timestamp) the next
     * sign-in then reads.
     */
    public static Bestandsdaten fresh() {
        // The reset and the re-creation happen under one lock on the class. Code that locks the
        // class cannot run between the two steps.
        synchronized (Bestandsdaten.class) {
            Bestandsdaten.ourInstance = null;
            return Bestandsdaten.getInstance(RuntimeEnvironment.getApplication(), false);
        }
    }

    /** The device is online (NetworkUtility asks before every request). */
    public static void online() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Only the internet capability is added. That is what the online check looks for here.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** A direct message for the signed-in relation: the server sends one for every report it receives. */
    public static void directMessage() {
        new ServiceHandler(RuntimeEnvironment.getApplication())
                .makeServiceCall(2, "https://app.alerting-portal.example/api/v2/reports", "{\"Report\":{}}", true);
    }

    /** Attaches a file as the user does: the add button (then "file" where a chooser offers the camera too), the granted read permission, the picker's answer, upload. */
    public static void attach(Activity activity, View add, boolean chooser, String name) throws Exception {
        // The file holds its own name, so an uploaded file can be matched to the call that
        // attached it.
        File file = File.createTempFile(name, ".txt");
        Files.writeString(file.toPath(), name);
        // The read permission is granted before the click, so no permission prompt stands between
        // the click and the picker.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // performClick fires even on a hidden view, so the check that the button is shown makes
        // the test match what a user can reach.
        assertTrue(add.isShown());
        add.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Position 1 of the chooser is the file entry. The camera entry comes before it.
        if (chooser) ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker must be the document picker, because only its result is answered below.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // Answers the picker with the temporary file's URI, as a successful pick would.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
        // The upload dialog is opened by the picker result, so it is the latest dialog once the
        // looper is idle.
        AlertDialog upload = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) upload.findViewById(R.id.description)).setText(name);
        upload.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Waits at most 300 rounds of 50 ms, about 15 seconds. Every round idles the main looper,
        // so callbacks that background work posted can run.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle before the final check, so a condition that became true on the last round
        // is still seen. On failure the message is "timed out".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The alarm sound's reset tasks run on the process's serial AsyncTask executor: lets them end before the next test. */
    public static void asyncTasksDone() throws InterruptedException {
        CountDownLatch idle = new CountDownLatch(1);
        // The serial executor runs tasks in order. This task runs only after every task queued
        // before it, so the latch confirms that those tasks have finished.
        AsyncTask.SERIAL_EXECUTOR.execute(idle::countDown);
        // 60 s bounds the wait, so a stuck task fails the test instead of hanging the run.
        assertTrue(idle.await(60, TimeUnit.SECONDS));
    }
}
