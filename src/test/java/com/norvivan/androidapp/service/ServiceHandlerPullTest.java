package com.norvivan.androidapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Pair;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.backend.Backend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ServiceHandler's pull against the backend stand-in, over HTTPS to the host names the app uses (stubs/hosts). */
@RunWith(RobolectricTestRunner.class)
public class ServiceHandlerPullTest {
    private Context context;
    private Bestandsdaten bestandsdaten;

    @Before
    public void signIn() throws Exception {
        Backend.start();
        context = RuntimeEnvironment.getApplication();
        Bestandsdaten.ourInstance = null;
        bestandsdaten = Bestandsdaten.getInstance(context, false);
        JSONObject login = new JSONObject().put("Login", new JSONObject()
                .put("username", "anna.brand@ff-musterstadt.example").put("password", "Florian-112"));
        Pair<String, Integer> response = new ServiceHandler(context)
                .makeServiceCall(2, "https://app.portal.example/api/v2/auth/login?jwt=true", login.toString(), false);
        JSONObject data = new JSONObject(response.first).getJSONObject("data");
        bestandsdaten.setAccessToken(data.getJSONObject("user").getString("access_token"));
        bestandsdaten.setJWT(data.getString("jwt_api"), data.getString("jwt_ws"));
        bestandsdaten.setUCR(data.getInt("default_user_cluster_relation"), false);
    }

    @Test
    public void pulledUnitWithStatusesAndVehiclesIsStoredAndRebuiltFromTheDatabase() {
        assertTrue(new ServiceHandler(context).pull().getBooleanExtra("success", false));

        Bestandsdaten.ourInstance = null; // a restart: a new store reads the session and the unit back
        Bestandsdaten restarted = Bestandsdaten.getInstance(context, false);
        Cluster cluster = restarted.getCentralCluster(restarted.activeUCR);
        assertEquals("Freiwillige Feuerwehr Musterstadt", cluster.name);
        assertEquals("Einsatzbereit", restarted.getStatusWithID(1).name);
        assertEquals("HLF 20", cluster.getVehicle(401).shortname);
        assertEquals(1, restarted.getCentralStatusobject(restarted.activeUCR).status_id);
    }

    @Test
    public void expiredJwtIsAnswered401AndRefreshedWithTheAccessKey() throws Exception {
        String expired = bestandsdaten.getJWT(false);
        Backend.start().expireTokens();

        assertTrue(new ServiceHandler(context).pull().getBooleanExtra("success", false));

        assertNotEquals(expired, bestandsdaten.getJWT(false));
        Bestandsdaten.ourInstance = null;
        assertEquals(bestandsdaten.getJWT(true), Bestandsdaten.getInstance(context, false).getJWT(true));
    }
}
