package com.norvivan.androidapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Pair;
import com.norvivan.backend.Backend;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's pull and JWT refresh against the backend stand-in, over HTTPS to the host names the app uses
 * (stubs/hosts). The calls mirror ServiceHandler.makeServiceCall until ServiceHandler is in the build.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendPullTest {
  private static final String HOST = "https://app.alarmserver.example";
  private static Backend backend;

  @BeforeClass
  public static void startBackend() {
    backend = Backend.start();
  }

  @Test
  public void pullDeliversTheSeedUnitWithStatusesAndVehicles() throws Exception {
    String jwt = login().getString("jwt_api");
    Pair<String, Integer> pull = call("GET", HOST + "/api/v2/pull/ucrs?ts=0", null, jwt);
    assertEquals(200, (int) pull.second);
    JSONObject ucr = new JSONObject(pull.first).getJSONObject("data").getJSONObject("ucr");
    JSONObject unit = ucr.getJSONObject("items").getJSONObject(String.valueOf(ucr.getInt("default")));
    JSONObject cluster = unit.getJSONObject("cluster");
    assertEquals("Freiwillige Feuerwehr Musterstadt", cluster.getString("name"));
    assertEquals("Einsatzbereit", cluster.getJSONObject("status").getJSONObject("1").getString("name"));
    assertEquals("HLF 20", cluster.getJSONObject("vehicle").getJSONObject("401").getString("shortname"));
    assertEquals(1, unit.getJSONObject("status").getInt("status_id"));
  }

  @Test
  public void expiredJwtIsAnswered401AndRefreshedWithTheAccessKey() throws Exception {
    JSONObject login = login();
    backend.expireTokens();
    assertEquals(401, (int) call("GET", HOST + "/api/v2/pull/ucrs?ts=0", null, login.getString("jwt_api")).second);

    String body = new JSONObject().put("accesskey", login.getJSONObject("user").getString("access_token")).toString();
    Pair<String, Integer> refreshed = call("POST", HOST + "/api/v2/auth/jwt", body, null);
    assertEquals(200, (int) refreshed.second);
    String jwt = new JSONObject(refreshed.first).getJSONObject("data").getString("jwt_api");
    assertNotEquals(login.getString("jwt_api"), jwt);
    assertEquals(200, (int) call("GET", HOST + "/api/v2/pull/ucrs?ts=0", null, jwt).second);
  }

  private static JSONObject login() throws Exception {
    JSONObject credentials = new JSONObject().put("username", "anna.brand@ff-musterstadt.example").put("password", "Florian-112");
    Pair<String, Integer> response = call("POST", "https://app.portal.example/api/v2/auth/login?jwt=true",
        new JSONObject().put("Login", credentials).toString(), null);
    JSONObject json = new JSONObject(response.first);
    assertTrue(json.getBoolean("success"));
    return json.getJSONObject("data");
  }

  private static Pair<String, Integer> call(String method, String url, String body, String jwt) throws Exception {
    HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
    connection.setRequestMethod(method);
    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
    if (jwt != null) connection.setRequestProperty("Authorization", "Bearer " + jwt);
    if (body != null) {
      connection.setDoOutput(true);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    int code = connection.getResponseCode();
    try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
      return new Pair<>(new String(in.readAllBytes(), StandardCharsets.UTF_8), code);
    }
  }
}
