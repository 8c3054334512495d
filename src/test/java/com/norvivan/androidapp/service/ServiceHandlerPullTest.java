package com.norvivan.androidapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.norvivan.androidapp.Bestandsdaten;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ServiceHandler's pull against a local server: while a test runs, the https URLs the app builds (its backend
 * host names) are opened on the local server's port; the JVM trusts the server's certificate.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceHandlerPullTest {
    private static final URL DIRECT; // made before the factory below: keeps the JDK's https handler
    private static volatile int localPort; // > 0 while a test runs

    static {
        try {
            DIRECT = new URL("https://127.0.0.1/");
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                int port = localPort;
                return new URL(DIRECT, port > 0 ? "https://127.0.0.1:" + port + url.getFile() : url.toString()).openConnection();
            }
        });
    }

    private final MockWebServer server = new MockWebServer();
    private Context context;

    @Before
    public void startServer() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        HttpsURLConnection.setDefaultSSLSocketFactory(
                new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        localPort = server.getPort();
        context = RuntimeEnvironment.getApplication();
        Bestandsdaten.ourInstance = null;
    }

    @After
    public void stopServer() throws Exception {
        localPort = 0;
        server.shutdown();
    }

    @Test
    public void pulledUnitIsStoredAndRebuiltFromTheDatabase() throws Exception {
        Bestandsdaten bestandsdaten = Bestandsdaten.getInstance(context, false);
        bestandsdaten.setAccessToken("accesskey-anna");
        bestandsdaten.setJWT("jwt-api-1", "jwt-ws-1");
        server.enqueue(new MockResponse().setBody(fixture("pull-ucrs.json")));

        Intent intent = new ServiceHandler(context).pull();

        assertTrue(intent.getBooleanExtra("success", false));
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertTrue(request.getPath(), request.getPath().startsWith("/api/v2/pull/ucrs?ts=0"));
        assertEquals("Bearer jwt-api-1", request.getHeader("Authorization"));

        // a restart: a new store reads session and unit back from the database
        Bestandsdaten.ourInstance = null;
        Bestandsdaten restarted = Bestandsdaten.getInstance(context, false);
        assertEquals("accesskey-anna", restarted.getAccessToken());
        assertEquals(11, restarted.activeUCR);
        assertEquals("Feuerwehr Musterstadt", restarted.getCentralCluster(11).name);
        assertEquals("Komme", restarted.getStatusWithID(2).name);
        assertEquals("anna@ff.example", restarted.getCentralUser(11).email);
        assertEquals(2, restarted.getCentralStatusobject(11).status_id);
        assertEquals(100, restarted.getCentralUCR().cluster_id);
        assertEquals(1, restarted.getCentralNewsobject(11).unread);
        assertEquals(301, restarted.getCentralNewsobject(11).newsitems[0].id);
    }

    @Test
    public void expiredJwtIsRefreshedWithTheAccessKeyAndThePullRetried() throws Exception {
        Bestandsdaten bestandsdaten = Bestandsdaten.getInstance(context, false);
        bestandsdaten.setAccessToken("accesskey-anna");
        bestandsdaten.setJWT("jwt-expired", "jwt-expired");
        server.enqueue(new MockResponse().setResponseCode(401).setBody("{\"success\":false,\"message\":\"Token expired\"}"));
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"data\":{\"jwt_api\":\"jwt-api-2\",\"jwt_ws\":\"jwt-ws-2\"}}"));
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"data\":{\"ts\":1733900123}}"));

        new ServiceHandler(context).pull();

        assertEquals("Bearer jwt-expired", server.takeRequest(10, TimeUnit.SECONDS).getHeader("Authorization"));
        RecordedRequest refresh = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/api/v2/auth/jwt", refresh.getPath());
        assertEquals("accesskey-anna", new JSONObject(refresh.getBody().readUtf8()).getString("accesskey"));
        assertEquals("Bearer jwt-api-2", server.takeRequest(10, TimeUnit.SECONDS).getHeader("Authorization"));
        assertEquals(1733900123L, bestandsdaten.pullTimestamp);
        Bestandsdaten.ourInstance = null;
        assertEquals("jwt-ws-2", Bestandsdaten.getInstance(context, false).getJWT(true));
    }

    private static String fixture(String name) throws Exception {
        try (InputStream in = ServiceHandlerPullTest.class.getResourceAsStream("/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
