/*
 * Runs ServiceHandler's pull against the server with a signed-in user and checks what ends up
 * stored. A pull result is judged by the boolean "success" extra of the returned Intent, and
 * SignedIn.fresh() builds a new data store from the saved session to prove that the unit,
 * statuses, vehicles and tokens survive a restart. The second test expires the server's tokens
 * first, so the pull must recover from a 401 by getting a new JWT with the access key.
 */
package com.norvivan.androidapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.activity.SignedIn;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.backend.Backend;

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
        context = RuntimeEnvironment.getApplication();
        bestandsdaten = SignedIn.as("anna.brand@ff-musterstadt.example", "Florian-112");
    }

    @Test
    public void pulledUnitWithStatusesAndVehiclesIsStoredAndRebuiltFromTheDatabase() {
        assertTrue(new ServiceHandler(context).pull().getBooleanExtra("success", false));

        Bestandsdaten restarted = SignedIn.fresh(); // a restart: a new store reads the session and the unit back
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

        // The pull succeeded with the old token rejected, so a new JWT must have been fetched and
        // kept.
        assertNotEquals(expired, bestandsdaten.getJWT(false));
        // A newly built store reads the same token, so the refreshed token was saved and not only
        // held in memory.
        assertEquals(bestandsdaten.getJWT(true), SignedIn.fresh().getJWT(true));
    }
}
