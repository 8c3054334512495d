package com.norvivan.androidapp.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.DiveraNPException;
import com.norvivan.androidapp.listener.GeofenceFragmentInterface;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.helper.MultipartUtility;
import com.norvivan.androidapp.models.Alarmobject;
import com.norvivan.androidapp.models.Calendarobject;
import com.norvivan.androidapp.models.CentralMonitorObject;
import com.norvivan.androidapp.models.Cluster;
import com.norvivan.androidapp.models.DMobject;
import com.norvivan.androidapp.models.Eventobject;
import com.norvivan.androidapp.models.Localmonitorobject;
import com.norvivan.androidapp.models.Message;
import com.norvivan.androidapp.models.Messengerchannelobject;
import com.norvivan.androidapp.models.NewFile;
import com.norvivan.androidapp.models.Newsobject;
import com.norvivan.androidapp.models.Security;
import com.norvivan.androidapp.models.Statusobject;
import com.norvivan.androidapp.models.Statusplan;
import com.norvivan.androidapp.models.UCR;
import com.norvivan.androidapp.models.User;

import io.sentry.Sentry;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance has its own token-refresh flag mJWTrequested and its own thread id, so one
 * instance covers one chain of requests. The Context field is static and shared by all instances,
 * and every constructor call that gets a Context overwrites it. mJWTrequested starts false and is
 * set once a token has been fetched, or once fetching one proved impossible. Nothing in this class
 * clears it, so afterwards a further 401 on the same instance returns code 4001 instead of
 * starting another refresh. This is what stops a refresh-and-retry loop.
 */
public class ServiceHandler {

    // FIXME das hält Android Context fest

    public static Context mContext;
    /**
     * Store of tokens, settings and per-unit object arrays. It is null after the no-argument
     * constructor, and pull() and pullKeys() check for that and report it instead of throwing.
     */
    public Bestandsdaten bestandsdaten;

    // eine doppelte boolean Anknüpfung innerhalb eines Aufrufs für Accesstoken Probleme
    public boolean mJWTrequested;
    /**
     * Kernel thread id of the creating thread, taken from android.os.Process.myTid(). It is used
     * only as a prefix in log lines, so interleaved logs of concurrent request chains can be told
     * apart. It stays -1 if the lookup throws.
     */
    public int threadID;

    /**
     * The flag starts false and the thread id starts at -1, so a failed myTid() below leaves a
     * recognisable value. The store is looked up through Bestandsdaten.getInstance with the
     * context that was resolved here.
     */
    public ServiceHandler(Context context) {
        mJWTrequested = false;
        threadID = -1;
        try{
            // getApplicationContext() gives the process-wide context, which can start the login
            // activity later with FLAG_ACTIVITY_NEW_TASK. A null context makes this call throw
            // NullPointerException, and the catch below handles that case.
            mContext = context.getApplicationContext();
            // The ternary covers a getApplicationContext() that returns null: the store lookup
            // then uses the given context instead.
            bestandsdaten = Bestandsdaten.getInstance(mContext == null ? context : mContext, false);
        } catch (Exception e) {
            Sentry.captureException(e);
            // With a usable context the lookup is repeated with that context directly. Without
            // one, the existing singleton field is taken, and mContext keeps whatever value an
            // earlier instance stored, because the field is static.
            if(context != null){
                mContext = context;
                bestandsdaten = Bestandsdaten.getInstance(mContext, false);
            } else {
                bestandsdaten = Bestandsdaten.ourInstance;
            }
        }

        try {
            // If this call throws, the failure is only reported to Sentry, and threadID keeps the
            // -1 set above.
            threadID = android.os.Process.myTid();
        }catch(Exception e){
            Sentry.captureException(e);
        }
    }

    /**
     * Leaves bestandsdaten null, threadID 0 and mJWTrequested false, and does not touch the static
     * mContext. pull() and pullKeys() detect the null store and return null or false.
     */
    public ServiceHandler() {
    }

    @SneakyThrows
    public static String streamStringBuilder(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        return builder.toString();
    }

    /**
     * Decides whether a 401 body means the selected unit was rejected. The body must be a JSON
     * object; anything else throws JSONException, which both callers catch and log before going on
     * to a token refresh. The text comes from the message field, else the error field, else the
     * placeholder 'neither'. Only an exact, case-sensitive 'Invalid ucr' logs the user out and
     * returns true, and the callers then return null without refreshing the token.
     */
    public final boolean checkInvalidUCR(String error) throws JSONException {
        // An empty body counts as "not a unit error", so the caller falls through to the token
        // refresh. The body is empty when the error stream could not be read.
        if (error.isEmpty()) {
            Logger.log("ServiceHandler", Log.ERROR, "checkInvalidUCR error is empty");
            return false;
        }

        JSONObject jsonError = new JSONObject(error);
        String message = "neither";

        // Example: {"message":"Invalid ucr","error":"x"} takes the message field and returns true.
        // {"error":"Invalid ucr"} also returns true. {"status":401} keeps 'neither' and returns
        // false.
        if (jsonError.has("message")) {
            message = jsonError.optString("message");
        } else if (jsonError.has("error")) {
            message = jsonError.optString("error");
        }

        Logger.log("ServiceHandler", Log.ERROR, " error message " + message);
        if(message.equals("Invalid ucr")){
            kickoutUser();
            return true;
        }
        return false;
    }

    /**
     * Clears the stored login through logoutCleanup when a store exists, then opens the login
     * activity, named by string, in a new task. Callers include checkInvalidUCR, a token refresh
     * that gets 401 or 403, and the pull endpoints when they answer 401 or 403. Those callers then
     * return null, false or the refusing response.
     */
    public final void kickoutUser() {
        Logger.log("ServiceHandler", Log.ERROR, "kickout user!");

        // A null store only skips the cleanup; the login screen still opens.
        if (bestandsdaten != null) {
            bestandsdaten.logoutCleanup();
        }

        Intent intent = new Intent().setClassName(mContext, "com.norvivan.androidapp.activity.login.LoginActivity");
        // Starting an activity from a non-Activity context such as the application context
        // requires FLAG_ACTIVITY_NEW_TASK. mContext is normally the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Uploads one file with a title and description as multipart form data and returns the Pair
     * from MultipartUtility.finish(). Its second element is read as the Integer status code. The
     * current token is passed as it is, and this method does no token refresh of its own.
     * postParameters may be null. When it is not null it must hold Pair<String, String> entries,
     * because they are cast unchecked and any other element throws ClassCastException out of this
     * method.
     */
    public final Pair makeMPServiceCall(String url, NewFile file, List postParameters, String fileName) {
        Logger.log("ServiceHandler", Log.DEBUG, threadID + " Making File ServiceCall to " + url);
        try {
            Log.i("ServiceHandler", "File 1");
            Charset utf8 = StandardCharsets.UTF_8;
            MultipartUtility multipart = new MultipartUtility(url, bestandsdaten.getJWT(false));
            // add file headers
            Log.i("ServiceHandler", "File 2");
            // Title and description are added before the file part and the extra fields after it,
            // so the parts appear in the request body in the order of these calls.
            multipart.addFormField("Attachment[title]", file.title);
            multipart.addFormField("Attachment[description]", file.description);
            // Add uploaded file.
            multipart.addFilePart(fileName,file,mContext);
            // add report headers
            if (postParameters != null) {
                for (Object object : postParameters) {
                    @SuppressWarnings("unchecked")
                    Pair<String, String> parameter = (Pair<String, String>) object;
                    multipart.addFormField(parameter.first, parameter.second);
                }
            }
            Log.i("ServiceHandler", "File 3");

            Pair response = multipart.finish();

            // The cast expects finish() to put an Integer in second. Here the value is only
            // logged, and the Pair is returned unchanged.
            int code = (Integer) response.second;
            Logger.log("ServiceHandler", Log.DEBUG, threadID + " file makeServiceCall responseCode: " + code);
            return response;

        } catch (UnknownHostException | SSLException | InterruptedIOException | SocketException e) {

                Logger.log("ServiceHandler", Log.ERROR, threadID + " Unkownhost etc: " + e);
                if (url.contains("app.alarmserver.example")) {
                    url = url.replace("app.alarmserver.example", "www.alarmserver.example");
                    // nächster Versuch mit anderer URL
                    return makeMPServiceCall(url, file, postParameters, fileName);
                } else {
                    // fake code 400 No Internet
                    return new Pair<>(" ", 400);
                }
        } catch (IOException e) {
            // Any other I/O error is logged at debug level and returned with the local code 666.
            // This keeps it apart from the 400 used for the network errors above.
            Logger.log("ServiceHandler", Log.DEBUG, threadID + " mSC iO: " + e);
            return new Pair<>(" ", 666);
        }
    }

    /**
     * Sends a report as one multipart request: the JSON object first through addJsonBody when it
     * is not null, then each file as a part named 'Report[uploads][]'. The trailing [] is the
     * form-field convention for several values under one name. files must not be null; an empty
     * list sends only the JSON part. Token handling, host fallback and the codes 400 and 666 work
     * as in makeMPServiceCall.
     */
    public final Pair makeReportServiceCall(String url, ArrayList<NewFile> files, JSONObject postParameters) {
        Logger.log("ServiceHandler", Log.DEBUG, threadID + " Making Report + File ServiceCall to " + url);
        try {
            Log.i("ServiceHandler", "makeReportServiceCall: File");
            Charset utf8 = StandardCharsets.UTF_8;
            MultipartUtility multipart = new MultipartUtility(url, bestandsdaten.getJWT(false));
            if (postParameters != null) {
                multipart.addJsonBody(postParameters);
            }
            // Add uploaded files.
            for (NewFile file : files) {
                // Every file uses the same field name, so the order of the list is the order of
                // the parts.
                multipart.addFilePart("Report[uploads][]", file, mContext);
            }

            Pair response = multipart.finish();

            int code = (Integer) response.second;
            Logger.log("ServiceHandler", Log.DEBUG, threadID + " makeReportServiceCall responseCode: " + code);
            return response;
        } catch (UnknownHostException | SSLException | InterruptedIOException | SocketException e) {

            Logger.log("ServiceHandler", Log.ERROR, threadID + " Unkownhost etc: " + e);
            if (url.contains("app.alarmserver.example")) {
                url = url.replace("app.alarmserver.example", "www.alarmserver.example");
                //nächster Versuch mit anderer URL
                return makeReportServiceCall(url, files, postParameters);
            } else {
                // Without the app. host in the URL there is no second host to try, so the network
                // error becomes code 400 with a blank body.
                return new Pair<>(" ", 400);
            }
        } catch (IOException e) {
            Logger.log("ServiceHandler", Log.DEBUG, threadID + " mSC iO: " + e);
            return new Pair<>(" ", 666);
        }
    }

    /**
     * Sends a form-encoded request built from name/value pairs and returns (body, code) when the
     * response body can be read. postParameters must not be null and must hold only Pair<String,
     * String>. Method 1 sends the query in the URL for GET, method 2 writes it as a POST body, and
     * methods 3 and 4 write it as the body of PUT and DELETE. Apart from the unit check on 401,
     * error bodies are not passed back: callers get (" ", code) and only see the status.
     */
    public final Pair makeServiceCall(int method, String url, ArrayList postParameters) {
        HttpsURLConnection urlConnection = null;
        Logger.log("ServiceHandler", Log.DEBUG, threadID + " Making ServiceCall to " + url + " m: " + method);

        try {
            Uri.Builder builder = new Uri.Builder();
            // Uri.Builder percent-encodes names and values. For example
            // [("ts","1700"),("ts_news","0")] becomes ts=1700&ts_news=0.
            for (Object object : postParameters) {
                @SuppressWarnings("unchecked")
                Pair<String, String> parameter = (Pair<String, String>) object;
                builder.appendQueryParameter(parameter.first, parameter.second);
            }
            // getEncodedQuery returns null when no pairs were added, and the length checks below
            // treat that as "no query". A one-character query is skipped too, because of the > 1
            // test.
            String query = builder.build().getEncodedQuery();
            Logger.log("ServiceHandler", Log.DEBUG, threadID + " Query build: " + query);

            // URLs containing /auth/ skip this pre-check and get no Authorization header below, so
            // the token request itself never depends on an existing token.
            if (!url.contains("/auth/")) {
                // 'Error!' from getJWT counts as "no usable token". The first time on this
                // instance, a refresh runs and its result is returned. After a refresh has
                // happened, the request continues and sends that value in the Authorization
                // header.
                if (bestandsdaten.getJWT(false).equals("Error!")){
                    if(!mJWTrequested){
                        Logger.log("ServiceHandler", Log.WARN, threadID + " 2: default Error! jwt, getting a fresh JWT first");
                        return requestJWTthenRetry(method, url, postParameters);
                    } else {
                        Logger.log("ServiceHandler", Log.ERROR, "2: jwt already requested but still default, aborting!");
                    }

                }
            }

            // Read and connect timeouts of 30 s and 40 s are set only for GET and POST. PUT and
            // DELETE keep the connection defaults.
            switch (method) {
                case 1:
                    if (query != null && query.length() > 1) {
                        urlConnection = (HttpsURLConnection) new URL(url + "?" + query).openConnection();
                    } else {
                        Logger.log("ServiceHandler", Log.DEBUG, threadID + " query zu klein, Anfrage ohne Query!");
                        urlConnection = (HttpsURLConnection) new URL(url).openConnection();
                    }
                    urlConnection.setReadTimeout(30000);
                    urlConnection.setConnectTimeout(40000);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);
                    urlConnection.setRequestProperty("Content-Type", "multipart/x-www-form-urlenconded");
                    if (!url.contains("/auth/")) {
                        urlConnection.setRequestProperty("Authorization", "Bearer " + bestandsdaten.getJWT(false));
                    }
                    break;
                case 2:
                    urlConnection = (HttpsURLConnection) new URL(url).openConnection();
                    urlConnection.setReadTimeout(30000);
                    urlConnection.setConnectTimeout(40000);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    // Chunked streaming with length 0 lets HttpURLConnection choose its default
                    // chunk size, and the body is sent without first being buffered to work out a
                    // Content-Length.
                    urlConnection.setChunkedStreamingMode(0);
                    urlConnection.setRequestProperty("Content-Type", "multipart/x-www-form-urlenconded");
                    if (!url.contains("/auth/")) {
                        urlConnection.setRequestProperty("Authorization", "Bearer " + bestandsdaten.getJWT(false));
                    }

                    // The body is written and closed before getResponseCode, which is the call
                    // that completes the request and reads the status line.
                    if (query != null && query.length() > 1) {
                        OutputStream os = urlConnection.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(
                                new OutputStreamWriter(os, StandardCharsets.UTF_8));
                        writer.write(query);
                        writer.flush();
                        writer.close();
                        os.close();
                    }


                    break;
                case 3:
                    urlConnection = (HttpsURLConnection) new URL(url).openConnection();
                    urlConnection.setRequestMethod("PUT");
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type", "multipart/form-data");
                    urlConnection.setRequestProperty("Accept","application/json");

                    if (!url.contains("/auth/")) {
                        urlConnection.setRequestProperty("Authorization", "Bearer " + bestandsdaten.getJWT(false));
                    }
                    // PUT and DELETE write through an OutputStreamWriter without a charset, so the
                    // platform default encoding applies. The query is already percent-encoded
                    // ASCII, so the bytes are the same as with UTF-8.
                    if (query != null && query.length() > 1) {
                        OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                        out.write(query);
                        out.flush();
                        out.close();
                    }
                    break;
                case 4:
                    urlConnection = (HttpsURLConnection) new URL(url).openConnection();
                    urlConnection.setRequestMethod("DELETE");
                    urlConnection.setRequestProperty("Content-Type", "multipart/form-data");
                    urlConnection.setRequestProperty("Accept","application/json");

                    if (!url.contains("/auth/")) {
                        urlConnection.setRequestProperty("Authorization", "Bearer " + bestandsdaten.getJWT(false));
                    }
                    if (query != null && query.length() > 1) {
                        OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                        out.write(query);
                        out.flush();
                        out.close();
                    }
                    break;
                default:
                    break;
            }


            // responseString stays empty unless an error body is read below. A readable success
            // body is returned directly from inside the try.
            int responseCode;
            String responseString = "";

            // Three outcomes are separated here. A readable input stream returns the body at once.
            // A status that makes getInputStream throw goes on to the status handling below, with
            // the error body in responseString. A network failure while getting the status
            // triggers the host fallback.
            try {
                responseCode = urlConnection.getResponseCode();
                Logger.log("ServiceHandler", Log.DEBUG, threadID + " makeServiceCall 1 responseCode: " + responseCode);
                try {
                    InputStream in = urlConnection.getInputStream();
                    return new Pair<>(ServiceHandler.streamStringBuilder(in), responseCode);
                } catch (IOException e) { // Android throws FileNotFoundException for every error code, the JVM only for 404
                    Logger.log("ServiceHandler", Log.ERROR, threadID + " Input Stream empty 1, RC: " + responseCode + " query: " + query + " " + e);
                    try {
                        // getErrorStream returns null when there is no error body.
                        // streamStringBuilder then throws, the error is only logged, and
                        // responseString stays empty, so checkInvalidUCR returns false.
                        responseString = streamStringBuilder(urlConnection.getErrorStream());
                        Logger.log("ServiceHandler", Log.ERROR, threadID + " EMessage: " + responseString);
                    } catch (Exception e2) {
                        Logger.log("ServiceHandler", Log.ERROR, threadID + " fnf " + e2);
                    }
                }
            } catch (UnknownHostException | SSLException | InterruptedIOException | SocketException e) {
                Logger.log("ServiceHandler", Log.ERROR, threadID + " Unkownhost etc: " + e);
                // Only this getResponseCode step has the host fallback. Network errors raised
                // while opening the connection or writing the body are IOExceptions thrown
                // earlier, and the outer IOException catch handles them instead.
                if (url.contains("app.alarmserver.example")) {
                    url = url.replace("app.alarmserver.example", "www.alarmserver.example");
                    // nächster Versuch mit anderer URL
                    return makeServiceCall(method, url, postParameters);
                } else {
                    return new Pair<>(" ", 400);
                }
            }

            // A 401 is first checked for a rejected unit, which logs out and returns null.
            // Otherwise one token refresh is tried through requestJWTthenRetry, and its Pair is
            // returned: the retried call's result or the token endpoint's answer. If this instance
            // already refreshed, the local code 4001 is returned instead of 401.
            if (responseCode == 401) {
                try {
                    if(checkInvalidUCR(responseString)) {
                        return null;
                    }
                } catch (Exception e) {
                    Logger.log("ServiceHandler", Log.ERROR,  threadID +" jwt error checkUcr " + e); //when not Json
                }

                Logger.log("ServiceHandler", Log.DEBUG, threadID + " requesting new JWT");
                if(!mJWTrequested){
                    return requestJWTthenRetry(method, url, postParameters);
                } else {
                    Logger.log("ServiceHandler", Log.ERROR, "1 401 but allready got new jwt");
                    return new Pair<>(" ", 4001);
                }
            } else if (responseCode > 0) {
                // Any other positive status returns a blank body with the code, including 4xx and
                // 5xx codes other than 401. getResponseCode reports -1 when the response is not
                // valid HTTP, and a status of 0 or below is mapped to 400.
                return new Pair<>(" ", responseCode);
            } else {
                return new Pair<>(" ", 400);
            }
        } catch (MalformedURLException e) {
            // MalformedURLException is a subclass of IOException, so this catch must stay before
            // the IOException catch. A malformed URL returns ("malformed", 404) at once, without
            // host fallback or refresh.
            Logger.log("ServiceHandler", Log.ERROR, threadID + " malformed: " + e);
            return new Pair<>("malformed", 404);
        } catch (IOException e) {
            // Reached when opening the connection, writing the body or another I/O step throws
            // outside the inner try. The status is read again because the exception may come from
            // a request that was answered. A 401 repeats the refresh of requestJWTthenRetry
            // inline, without its 'Error!' access-key check. Any other positive code returns a
            // blank body. If urlConnection is still null, the NullPointerException is caught below
            // and the method ends with null.
            Logger.log("ServiceHandler", Log.DEBUG, threadID + " mSC iO: " + e);
            // bei 401 neues JWT holen und den Aufruf wiederholen
            try {
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == 401) {
                    Logger.log("ServiceHandler", Log.DEBUG, threadID + " requesting new JWT");
                    if (mJWTrequested) {
                        Logger.log("ServiceHandler", Log.ERROR, "2 401 but allready got new jwt");
                    } else {
                        // Same {"accesskey": ...} body as requestJWTthenRetry. It goes through the
                        // JSON variant with needsJWT false, so no Authorization header is sent and
                        // the key is masked in the log.
                        JSONObject postData = new JSONObject();
                        postData.put("accesskey", bestandsdaten.getAccessToken());
                        Pair response = makeServiceCall(2, "https://app.alarmserver.example/api/v2/auth/jwt", postData.toString(), false);
                        Logger.log("ServiceHandler", Log.DEBUG, threadID + " after jwt request: " + (response != null ? response.second : "no response"));
                        if (response != null) {
                            String responseString = (String) response.first;
                            int jwtResponseCode = (Integer) response.second;
                            if (jwtResponseCode == 200) {
                                // The flag is set as soon as the token endpoint answers 200,
                                // before the body is parsed. Even a token body that cannot be
                                // parsed therefore stops this instance from asking again.
                                mJWTrequested = true;
                                Logger.log("ServiceHandler", Log.DEBUG, threadID + " response: C:" + jwtResponseCode);
                                try {
                                    JSONObject jsonResponse = new JSONObject(responseString);
                                    if (jsonResponse.getBoolean("success")) {
                                        bestandsdaten.setJWT(jsonResponse.getJSONObject("data"));
                                        // The retry runs on this same instance with mJWTrequested
                                        // already true, so a further 401 there ends with 4001
                                        // instead of another refresh.
                                        return makeServiceCall(method, url, postParameters);
                                    }
                                } catch (JSONException e3) {
                                    Logger.log("ServiceHandler", Log.ERROR, threadID + " JSON 1-2: " + e3);
                                }
                            } else if (jwtResponseCode == 401) {
                                Logger.log("ServiceHandler", Log.ERROR, threadID + " 401 another 401");
                                // A 401 or 403 from the token endpoint is taken as a refusal of
                                // the stored access key, so the user is logged out. The method
                                // still returns 4001 below.
                                kickoutUser();
                            } else if (jwtResponseCode == 403) {
                                Logger.log("ServiceHandler", Log.ERROR, threadID + " 401 to 403");
                                kickoutUser();
                            }
                        }
                    }
                    // Reached on every 401 path that did not return the retried result: the flag
                    // was already set, the token request failed, success was false, or the user
                    // was logged out.
                    return new Pair<>(" ", 4001);
                } else if (responseCode > 0) {
                    // A non-401 status that was set despite the exception is passed on with a
                    // blank body. A status of 0 or below falls through to the final null.
                    return new Pair<>(" ", responseCode);
                }
            } catch (IOException | NullPointerException | JSONException e2) {
                // NullPointerException is listed because urlConnection is still null when the
                // failure happened before openConnection returned.
                Logger.log("ServiceHandler", Log.ERROR, threadID + " ioFB " + e2);
                Sentry.captureException(e2);
            }
        } catch (Exception e) {
            // Any other exception, such as a ClassCastException from a list element that is not a
            // Pair, is reported to Sentry, and the method returns null. Callers must therefore
            // handle a null Pair as well as the local codes.
            Logger.log("ServiceHandler", Log.DEBUG,  threadID +" mSC : " + e);
            Sentry.captureException(e);
        } finally {
            // disconnect runs on every path, including the early returns inside the try. By then
            // any body has already been read into a String.
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    Logger.log("ServiceHandler", Log.ERROR,  threadID + " " + e);
                }
            }
        }
        // null results from the generic exception path, and from an IOException whose status was
        // neither 401 nor positive.
        return null;
    }

    /**
     * Posts a JSON object with the token. When the account has several units, the active one is
     * appended as a query: url '.../x' with activeUCR 42 is sent as '.../x?ucr=42'. With a single
     * unit the URL is used unchanged. data must not be null, because toString() is called on it.
     */
    public final Pair makeServicePostCall(String url, JSONObject data) {
        //Nichts an data
        if(bestandsdaten.multipleUCR){
            return makeServiceCall(2, url + "?ucr=" + bestandsdaten.activeUCR, data.toString(), true);
        } else {
            return makeServiceCall(2, url, data.toString(), true);
        }
    }

    /**
     * A ucr of -99 delegates to the variant above, which decides from multipleUCR. Any other
     * number, including 0, is appended as ?ucr=<number> whatever multipleUCR says.
     */
    public final Pair makeServicePostCall(int ucr, String url, JSONObject data) {
        if (ucr != -99){
            return makeServiceCall(2, url + "?ucr=" + ucr, data.toString(), true);
        } else {
            return makeServicePostCall(url, data);
        }
    }

    /**
     * When several units exist, a ("ucr", activeUCR) pair is added to the caller's own list. The
     * list is changed in place, so passing the same list again adds a second pair. The call then
     * goes to the form-encoded makeServiceCall.
     */
    public final Pair makeServiceCallWithParams(int method, String url, ArrayList params) {
        if(bestandsdaten.multipleUCR){
            params.add(new Pair<>("ucr", String.valueOf(bestandsdaten.activeUCR)));
        }
        return makeServiceCall(method, url, params);
    }

    public final Pair makeServiceCall(int method, String url) {
        // The empty data string fails the length > 1 test, so no body is written for any method.
        // Only the token header and the URL are sent.
        return makeServiceCall(method, url, "", true);
    }

    /**
     * JSON counterpart of the form-encoded variant. data is sent as the request body for methods
     * 2, 3 and 4 when it is longer than one character; GET sends none. needsJWT false leaves out
     * the Authorization header and the token pre-check and masks data in the log, and the token
     * request itself uses this mode. Unlike the form variant, an error status returns the error
     * body with its code, and any failure other than a malformed URL goes through the host
     * fallback at the end.
     */
    public final Pair makeServiceCall(@SuppressWarnings("SameParameterValue") int method, String url, String data, boolean needsJWT) {
        HttpsURLConnection urlConnection = null;
        Exception error = null;
        // Anfragen ohne JWT sind Anmeldeanfragen, deren Inhalt nicht ins Log gehört
        String loggedData = needsJWT ? data : "***";
        Logger.log("ServiceHandler", Log.DEBUG, threadID + " Making ServiceCall to " + url + " m: " + method + (data != null ? " request: " + loggedData : " no json"));

        try {
            // The pre-check works as in the form variant: the 'Error!' token is replaced once
            // before the request is sent. After a refresh on this instance, the request goes out
            // with whatever getJWT returns.
            if (needsJWT && bestandsdaten.getJWT(false).equals("Error!")){

                if(!mJWTrequested){
                    Logger.log("ServiceHandler", Log.WARN, "jwt default Error! value, getting fresh jwt first");
                    return requestJWTthenRetry(method, url, data, needsJWT);
                } else {
                    Logger.log("ServiceHandler", Log.ERROR, "jwt already requested but still default, aborting!");
                }

            }

            switch (method) {
                case 1:
                    urlConnection = (HttpsURLConnection) new URL(url).openConnection();
                    urlConnection.setReadTimeout(30000);
                    urlConnection.setConnectTimeout(40000);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);
                    urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    if (needsJWT) {
                        urlConnection.setRequestProperty("Authorization", "Bearer " + bestandsdaten.getJWT(false));
                    }
                    break;
                case 2:
                    urlConnection = (HttpsURLConnection) new URL(url).openConnection();
                    urlConnection.setReadTimeout(30000);
                    urlConnection.setConnectTimeout(40000);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setChunkedStreamingMode(0);
                    urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    if (needsJWT) {
                        urlConnection.setRequestProperty("Authorization", "Bearer " + bestandsdaten.getJWT(false));
                    }
                    // A one-character body is skipped by the > 1 test. A serialized JSON object is
                    // at least '{}', two characters, so every object passed in from
                    // makeServicePostCall is sent.
                    if (data != null && data.length() > 1) {
                        OutputStream os = urlConnection.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(
                                new OutputStreamWriter(os, StandardCharsets.UTF_8));
                        writer.write(data);
                        writer.flush();
                        writer.close();
                        os.close();
                    }
                    break;
                case 3:
                    urlConnection = (HttpsURLConnection) new URL(url).openConnection();
                    urlConnection.setRequestMethod("PUT");
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    if (needsJWT) {
                        urlConnection.setRequestProperty("Authorization", "Bearer " + bestandsdaten.getJWT(false));
                    }
                    Logger.log("ServiceHandler", Log.DEBUG,  threadID + " Put with : " + loggedData);
                    if (data != null && data.length() > 1) {
                        OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                        out.write(data);
                        out.flush();
                        out.close();
                    }
                    break;
                case 4:
                    urlConnection = (HttpsURLConnection) new URL(url).openConnection();
                    urlConnection.setRequestMethod("DELETE");
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    if (needsJWT) {
                        urlConnection.setRequestProperty("Authorization", "Bearer " + bestandsdaten.getJWT(false));
                    }
                    urlConnection.setRequestProperty("Accept", "application/json");
                    if (data != null && data.length() > 1) {
                        OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                        out.write(data);
                        out.flush();
                        out.close();
                    }
                    break;
                default:
                    Logger.log("ServiceHandler", Log.ERROR,  threadID + " Unkownd method " + method);
                    urlConnection = null;
                    break;
            }


            int responseCode;
            responseCode = urlConnection.getResponseCode();

            Logger.log("ServiceHandler", Log.DEBUG, threadID + " makeServiceCall 2 responseCode: " + responseCode);
            String responseString = "";

            // Unlike the form variant, there is no separate catch around getResponseCode. Network
            // failures reach the generic catch, and from there the host fallback after the finally
            // block.
            try {
                InputStream in = urlConnection.getInputStream();
                return new Pair<>(ServiceHandler.streamStringBuilder(in), responseCode);
            } catch (IOException e) {
                Logger.log("ServiceHandler", Log.ERROR, threadID + " Input Stream empty 2, RC: " + responseCode + " query: " + loggedData + " " + e);
                try {
                    // getErrorStream is null when no error body exists. The NullPointerException
                    // this causes is caught and logged, leaving responseString empty for the
                    // checks below.
                    responseString = streamStringBuilder(urlConnection.getErrorStream());
                    Logger.log("ServiceHandler", Log.ERROR, threadID + " EMessage: " + responseString);
                } catch (Exception e2) {
                    Logger.log("ServiceHandler", Log.ERROR, threadID + " ise " + e2);
                }
            }

            // Same 401 handling as the form variant. A rejected unit logs out and returns null, a
            // first 401 refreshes once and repeats this call with the same data, and a repeated
            // 401 returns 4001.
            if (responseCode == 401) {
                try {
                    if(checkInvalidUCR(responseString)) {
                        return null;
                    }
                } catch (Exception e) {
                    Logger.log("ServiceHandler", Log.ERROR, threadID + " jwt error checker " + e); //when not Json
                }
                Logger.log("ServiceHandler", Log.DEBUG,  threadID + " requesting new JWT");
                if(!mJWTrequested){
                    return requestJWTthenRetry(method, url, data, needsJWT);
                } else {
                    Logger.log("ServiceHandler", Log.ERROR, "3 401 but allready got new jwt");
                    return new Pair<>(" ", 4001);
                }
            } else if (responseCode > 0) {
                // Codes that made getInputStream throw come back with the error body, so callers
                // can parse server messages. A code of 0 or below skips this and falls through to
                // the host fallback.
                return new Pair<>(responseString, responseCode);
            }
        } catch (MalformedURLException e) {
            // Returns at once with ("malformed", 404), so a malformed URL never reaches the host
            // fallback below.
            Logger.log("ServiceHandler", Log.ERROR, threadID + " malformed: " + e);
            return new Pair<>("malformed", 404);
        } catch (Exception e) {
            Logger.log("ServiceHandler", Log.ERROR,  threadID + " " + e);
            // The exception is kept so that its localized message becomes the returned body when
            // no fallback host applies.
            error = e;
        } finally {
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    Logger.log("ServiceHandler", Log.ERROR,  threadID + " " + e);
                }
            }
        }
        if (url.contains("app.alarmserver.example")) {
            // nächster Versuch mit anderer URL
            url = url.replace("app.alarmserver.example", "www.alarmserver.example");
            return makeServiceCall(method, url, data, needsJWT);
        }
        if (error != null) {
            return new Pair<>(error.getLocalizedMessage(), 400);
        }
        return new Pair<>("Ende", 400);
    }

    /**
     * Fetches a new token with the stored access key and repeats the form-encoded call with it. On
     * 200 with success true, the token is stored through setJWT and the original call's result is
     * returned. Otherwise the token endpoint's own Pair is returned, after a logout if it answered
     * 401 or 403. A JSONException while building the request body returns the local code 415 with
     * the exception message.
     */
    public final Pair requestJWTthenRetry(int method, String url, ArrayList postParameters) {
        // diese Methode wird nur aus makeServiceCall mit ArrayList post oder get aufgerufen!!!
        if (bestandsdaten.getAccessToken().equals("Error!")){
            // An access key equal to 'Error!' is treated as "no key". The flag is set so later
            // calls on this instance do not try again, and null is returned, which callers handle
            // like any other failed request.
            Logger.log("ServiceHandler", Log.ERROR,  "no valid Accesstoken for requesting JWT");
            mJWTrequested = true;
            return null;
        }

        try {
            JSONObject postData = new JSONObject();
            postData.put("accesskey", bestandsdaten.getAccessToken());
            // das hier bestellt ein neues jwt mit dem accesstoken
            Pair response = makeServiceCall(2, "https://app.alarmserver.example/api/v2/auth/jwt", postData.toString(), false);
            // A null response skips all handling below and is returned as null.
            if (response != null) {
                String responseString = (String) response.first;
                int responseCode = (Integer) response.second;


                if(responseCode == 200){
                    // Set before parsing, so even a malformed token body stops further refreshes
                    // on this instance. The retried call below therefore cannot start another
                    // refresh and ends with 4001 on a second 401.
                    mJWTrequested = true;
                    Logger.log("ServiceHandler", Log.DEBUG,  threadID + " response: C:" + responseCode);
                    try {
                        JSONObject jsonResponse = new JSONObject(responseString);
                        if (jsonResponse.getBoolean("success")) {
                            JSONObject newJWT_json = jsonResponse.getJSONObject("data");
                            bestandsdaten.setJWT(newJWT_json);
                            // The retry reuses the same method, URL and parameter list. A list
                            // already extended by makeServiceCallWithParams is sent with its
                            // single ucr pair again, not with a second one.
                            return makeServiceCall(method, url, postParameters);
                        }
                        Logger.log("ServiceHandler", Log.ERROR, "response not success!");
                    } catch (JSONException e) {
                        Logger.log("ServiceHandler", Log.ERROR,  threadID + " JSON 1-2: " + e);
                    }
                } else if(responseCode == 401){
                    Logger.log("ServiceHandler", Log.ERROR,  threadID + " 401 another 401");
                    kickoutUser();
                } else if (responseCode == 403) {
                    Logger.log("ServiceHandler", Log.ERROR,  threadID + " 401 to FORBIDDEN");
                    kickoutUser();
                }
            }
            // Returned for every outcome except a successful retry, so the caller then sees the
            // token endpoint's body and code.
            return response;
        } catch (JSONException e) {
            Logger.log("ServiceHandler", Log.ERROR,  "requestJWT then retry: " + e);
            return new Pair<>(e.getLocalizedMessage(), 415);
        }
    }


    /**
     * JSON-body counterpart of the method above. It has the same 'Error!' key check, flag timing
     * and logout on 401 or 403, and returns 415 on a JSONException. After storing the new token it
     * repeats the call with the original data and needsJWT value. A JSONException while building
     * the request body is also reported to Sentry.
     */
    public final Pair requestJWTthenRetry(int method, String url, String data, boolean needsJWT) {
        if (bestandsdaten.getAccessToken().equals("Error!")){
            Logger.log("ServiceHandler", Log.ERROR,  "no valid Accesstoken for requesting JWT");
            mJWTrequested = true;
            return null;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("accesskey", bestandsdaten.getAccessToken());
            // das hier bestellt ein neues jwt mit dem accesstoken
            Pair response = makeServiceCall(2, "https://app.alarmserver.example/api/v2/auth/jwt", postData.toString(), false);
            Logger.log("ServiceHandler", Log.DEBUG, threadID + " after jwt request: " + response.second);

            String responseString = (String) response.first;
            int responseCode = (Integer) response.second;

            if(responseCode == 200){
                mJWTrequested = true;
                Logger.log("ServiceHandler", Log.DEBUG,  threadID + " response: C:" + responseCode);
                try {
                    JSONObject jsonResponse = new JSONObject(responseString);
                    if (jsonResponse.getBoolean("success")) {
                        JSONObject newJWT_json = jsonResponse.getJSONObject("data");
                        bestandsdaten.setJWT(newJWT_json);
                        // The repeated call sees mJWTrequested true, so another 401 ends there
                        // with 4001 instead of calling back into this method.
                        return makeServiceCall(method, url, data, needsJWT);
                    }
                } catch (JSONException e) {
                    Logger.log("ServiceHandler", Log.ERROR,  threadID + " JSON 1-2: " + e);
                }
            } else if(responseCode == 401){
                Logger.log("ServiceHandler", Log.ERROR,  threadID + " 401 another 401");
                kickoutUser();
            } else if (responseCode == 403) {
                Logger.log("ServiceHandler", Log.ERROR,  threadID + " 401 -> 403");
                kickoutUser();
            }
            return response;
        } catch (JSONException e) {
            Logger.log("ServiceHandler", Log.ERROR,  "requestJWTthenRetry with object " + e);
            Sentry.captureException(e);
            return new Pair<>(e.getLocalizedMessage(), 415); //Code für Fake
        }
    }


    /**
     * Runs a pull and reports the outcome through the listener's snackbar, passing 0 on success
     * and 2 on failure as the first argument. Any non-null Intent counts as success, including one
     * whose success extra is false.
     */
    public final void pull(GeofenceFragmentInterface activity){


        // With a context the texts come from string resources. Without one, the missing context is
        // reported to Sentry, the same pull still runs, and fixed German texts are shown.
        if (mContext != null) {
            Intent intent = pull();
            if (intent != null) {
                activity.callSnackbar(0, mContext.getString(R.string.snackbar_pull_succ));
            } else {
                activity.callSnackbar(2, mContext.getString(R.string.snackbar_pull_failed));
            }
        } else {
            Logger.log("ServiceHandler", Log.ERROR, threadID + " pull mListener context null");
            Sentry.captureException(new NullPointerException("SH pull mListener context null"));
            Intent intent = pull();
            if (intent != null) {
                activity.callSnackbar(0, "Aktualisierung erfolgreich.");
            } else {
                activity.callSnackbar(2, "Aktualisierung fehlgeschlagen!");
            }
        }
    }


    /**
     * Fetches all changes since the stored pull timestamp and applies them to the per-unit arrays
     * of the store. It returns null on failure: after a logout on 401 or 403, or after
     * faultyData() on malformed JSON, a missing stored user, cluster or unit record, or an
     * unexpected exception. Otherwise it returns an Intent with action ACTION_NEW_DATA limited to
     * this package and a 'pull' extra. The Intent is built and returned but not sent. The method
     * must run off the main thread, because it does blocking network I/O and waits for the
     * database write.
     */
    public final Intent pull() {
        if(bestandsdaten == null) {
            Sentry.captureException(new NullPointerException("Bestandsdaten"));
            return null;
        }
        try {
            Logger.log("ServiceHandler", Log.DEBUG, threadID + " pull");

            // The list is raw and holds Pair<String, String> entries, as the form-encoded
            // makeServiceCall expects. ts always carries the stored pull timestamp.
            ArrayList listParams = new ArrayList();
            listParams.add(new Pair<>("ts", String.valueOf(bestandsdaten.pullTimestamp)));
            // A 0 timestamp for an area is sent only when the first slot of its local array is
            // empty. Areas never loaded locally therefore start from zero, while the others rely
            // on the general ts. On a first run every array is null, so every ts_* parameter goes
            // out as 0.
            if(bestandsdaten.centralNewsobjects == null || bestandsdaten.centralNewsobjects[0] == null) {
                listParams.add(new Pair<>("ts_news", "0"));
            }
            if(bestandsdaten.centralEventobjects == null || bestandsdaten.centralEventobjects[0] == null) {
                listParams.add(new Pair<>("ts_event", "0"));
            }
            if(bestandsdaten.centralAlarmobjects == null || bestandsdaten.centralAlarmobjects[0] == null) {
                listParams.add(new Pair<>("ts_alarm", "0"));
            }
            // Only slot 0 is checked here. An empty slot for a later unit does not reset its
            // timestamp, and the loop below refills such slots from the database.
            if(bestandsdaten.localmonitorobjects == null || bestandsdaten.localmonitorobjects[0] == null){
                Logger.log("ServiceHandler", Log.ERROR, "pull lmo null");
                listParams.add(new Pair<>("ts_localmonitor", "0"));
                listParams.add(new Pair<>("ts_monitor", "0"));
            } else {
                Log.i("ServiceHandler", "pull lmo not null");
            }
            if(bestandsdaten.centralMonitorObjects == null){
                listParams.add(new Pair<>("ts_localmonitor", "0"));
            }

                if(bestandsdaten.centralStatusplan == null) {
                    listParams.add(new Pair<>("ts_statusplan", "0"));
                }
                if(bestandsdaten.centralStatusobjects == null) {
                    listParams.add(new Pair<>("ts_status", "0"));
                }


            if(bestandsdaten.centralDMobject == null) {
                listParams.add(new Pair<>("ts_direct_message", "0"));
            }
            if(bestandsdaten.centralMCobject == null) {
                listParams.add(new Pair<>("ts_message_channel", "0"));
                listParams.add(new Pair<>("ts_message", "0"));
            } else {
                Logger.log("ServiceHandler", Log.DEBUG, threadID + " bestandsdaten.centralDMobject==null");
            }

            // Uses the form-encoded GET, with token refresh and host fallback. A null result skips
            // straight to the final null return: it comes from a rejected unit, an exception or a
            // missing access key.
            Pair responsePair = makeServiceCall(1, "https://app.alarmserver.example/api/v2/pull/ucrs", listParams);

            String responseString;
            int responseCode;

            if(responsePair != null) {

                Intent newDataIntent = new Intent();
                newDataIntent.setAction("ACTION_NEW_DATA");
                newDataIntent.putExtra("pull", true);
                // setPackage limits any delivery of this Intent to components of this app.
                newDataIntent.setPackage(mContext.getPackageName());


                responseString = (String) responsePair.first;
                responseCode = (Integer) responsePair.second;
                if (responseCode == 200) {
                    Logger.log("ServiceHandler", Log.DEBUG, threadID + " response: C:" + responseCode + " Str " + responseString);
                    try {
                        JSONObject jsonResponse = new JSONObject(responseString);
                        // success false in the body is only logged and ends with null, without
                        // faultyData().
                        if (jsonResponse.getBoolean("success")) {
                            JSONObject data = jsonResponse.getJSONObject("data");

                            // The server's ts is stored first, before any unit is processed.
                            bestandsdaten.setPullTimestamp(data.getLong("ts"));
                            // The user block is optional. When present, its id and security
                            // settings are stored, and an expired password adds the pw_expired
                            // extra to the Intent.
                            if(data.has("user")){
                                JSONObject user = data.getJSONObject("user");

                                bestandsdaten.setUserId(user.getInt("id"));
                                Logger.log("ServiceHandler", Log.DEBUG, "userId " + user.getInt("id"));

                                if(user.has("security")){
                                    JSONObject security = user.getJSONObject("security");
                                    Security.putToJSON(bestandsdaten, security);

                                    if(security.optBoolean("pw_expired")) {
                                        Logger.log("ServiceHandler", Log.DEBUG, "pw expired " + security);
                                        newDataIntent.putExtra("pw_expired", true);
                                    }
                                }
                            }
                            // A response without a ucr block is not treated as an error. The
                            // Intent returns early with success false and no area flags.
                            if(!data.has("ucr")){
                                Logger.log("ServiceHandler", Log.DEBUG, threadID + " no UCR = no new data!");
                                newDataIntent.putExtra("success", false);
                                return newDataIntent;
                            }
                            JSONObject ucrData = data.getJSONObject("ucr");

                            JSONObject jsonUcrs = ucrData.getJSONObject("items");
                            // defaultUCR is applied below when only one unit exists, or when
                            // several exist and activeUCR is still 0.
                            int defaultUCR = ucrData.getInt("default");
                            int ucrLength = 1;
                            // Three cases: an empty name array throws, and the outer catch turns
                            // that into faultyData() and null. A non-null array sets ucrLength to
                            // its size. A null array is reported, and ucrLength keeps its initial
                            // 1.
                            if(jsonUcrs.names() != null  && jsonUcrs.names().length() == 0){
                                Logger.log("ServiceHandler", Log.ERROR, "keine UCRS!");
                                throw new Exception("Keine UCR!");

                            } else if(jsonUcrs.names() != null){

                                ucrLength = jsonUcrs.names().length();
                                Logger.log("ServiceHandler", Log.DEBUG, "ucrLength: " + ucrLength);
                            } else {

                                Logger.log("ServiceHandler", Log.ERROR, "itemsObj.names() == null!" + jsonUcrs);
                                Sentry.captureException(new DiveraNPException("itemsObj.names"));
                            }

                            // With one unit, its default is selected with false as the second
                            // argument. With several units, the default is selected with true only
                            // when activeUCR is 0. Otherwise the current selection is kept and
                            // multipleUCR is set, so later requests add ?ucr=. Example: 3 units
                            // and activeUCR 17 keep 17 and set multipleUCR.
                            if(ucrLength == 1) {
                                bestandsdaten.setUCR(defaultUCR, false);
                            } else if(ucrLength > 1) {

                                if(bestandsdaten.activeUCR == 0) {
                                    bestandsdaten.setUCR(defaultUCR, true);
                                } else {
                                    bestandsdaten.multipleUCR = true;
                                }
                            }

                            // itemStrings maps each unit id string to that unit's changed objects
                            // as JSON text, keyed by object type. It is filled inside the lock and
                            // written by putItems after the lock is released, so readers are let
                            // go before the database write starts.
                            HashMap itemStrings = new HashMap<>();
                            long st = System.nanoTime();
                            // Set when any unit's user object is replaced. It later decides
                            // whether the geofence work is queued.
                            boolean usersUpdated = false;
                            synchronized (bestandsdaten) { // readers (Bestandsdaten.position, so every getCentral*) wait until each unit has all its objects again
                            // wird gesetzt, wenn sich die Anzahl der UCRs geändert hat
                            boolean clustersOfUCRchange = false;
                            // Each per-unit array is recreated empty when it is missing or when
                            // the number of units changed, so index i always fits ucrLength.
                            // Recreating drops every cached object, and the loop then refills each
                            // slot from the response or the database.
                            if(bestandsdaten.centralUsers == null || bestandsdaten.centralUsers.length != ucrLength) {
                                bestandsdaten.centralUsers = new User[ucrLength];
                                Log.i("ServiceHandler", "length new " + bestandsdaten.centralUsers.length);
                            } else{
                                Log.i("ServiceHandler", "length allready set " + bestandsdaten.centralUsers.length);
                            }
                            if(bestandsdaten.centralClusters == null || bestandsdaten.centralClusters.length != ucrLength) {
                                bestandsdaten.centralClusters = new Cluster[ucrLength];
                            }

                            if(bestandsdaten.centralStatusobjects == null || bestandsdaten.centralStatusobjects.length != ucrLength){
                                bestandsdaten.centralStatusobjects = new Statusobject[ucrLength];

                            }

                            if(bestandsdaten.centralEventobjects == null || bestandsdaten.centralEventobjects.length != ucrLength){
                                bestandsdaten.centralEventobjects = new Eventobject[ucrLength];

                            }
                            if(bestandsdaten.centralAlarmobjects == null || bestandsdaten.centralAlarmobjects.length != ucrLength){
                                bestandsdaten.centralAlarmobjects = new Alarmobject[ucrLength];

                            }
                            if(bestandsdaten.centralNewsobjects == null || bestandsdaten.centralNewsobjects.length != ucrLength){
                                bestandsdaten.centralNewsobjects = new Newsobject[ucrLength];

                            }

                            if(bestandsdaten.localmonitorobjects == null || bestandsdaten.localmonitorobjects.length != ucrLength){
                                Logger.log("ServiceHandler", Log.DEBUG, "lmo pull settingup localmonitorobjects");
                                bestandsdaten.localmonitorobjects = new Localmonitorobject[ucrLength];
                            }

                            if(bestandsdaten.centralMonitorObjects == null || bestandsdaten.centralMonitorObjects.length != ucrLength){
                                Logger.log("ServiceHandler", Log.DEBUG, "cmo pull settingup centralmo");
                                bestandsdaten.centralMonitorObjects = new CentralMonitorObject[ucrLength];
                            }
                            // Unlike the other arrays, a size change of the unit array also sets
                            // clustersOfUCRchange. That triggers the deletion of stored data for
                            // units no longer delivered and keeps the same deletion from running
                            // again inside the loop.
                            if(bestandsdaten.centralUCRs == null) {
                                Logger.log("ServiceHandler", Log.DEBUG, "centralUCRS is null, creating new UCR array");
                                bestandsdaten.centralUCRs = new UCR[ucrLength];
                            } else if (bestandsdaten.centralUCRs.length != ucrLength) {
                                Logger.log("ServiceHandler", Log.WARN, "centralUCRS had " + bestandsdaten.centralUCRs.length + " items, now " + ucrLength + ", creating new UCR array");
                                if (bestandsdaten.centralUCRs.length == 1) {
                                    Logger.log("ServiceHandler", Log.WARN, "user chanced from single to multi ucr");
                                }
                                clustersOfUCRchange = true;
                                bestandsdaten.centralUCRs = new UCR[ucrLength];
                            }

                            if(bestandsdaten.centralStatusplan == null || bestandsdaten.centralStatusplan.length != ucrLength){
                                bestandsdaten.centralStatusplan = new Statusplan[ucrLength];
                            }

                            if(bestandsdaten.centralCalendarobject == null || bestandsdaten.centralCalendarobject.length != ucrLength){
                                bestandsdaten.centralCalendarobject = new Calendarobject[ucrLength];
                            }

                            if(bestandsdaten.centralDMobject == null || bestandsdaten.centralDMobject.length != ucrLength) {
                                bestandsdaten.centralDMobject = new DMobject[ucrLength];
                            }

                            if(bestandsdaten.centralMCobject == null || bestandsdaten.centralMCobject.length != ucrLength) {
                                bestandsdaten.centralMCobject = new Messengerchannelobject[ucrLength];
                            }

                            if(clustersOfUCRchange && jsonUcrs.names() != null) {
                                // s_dm is set on the Intent whenever stored unit data is deleted
                                // here.
                                newDataIntent.putExtra("s_dm", true);
                                // Daten aller UCRs, die nicht mehr geliefert werden, aus der Datenbank löschen
                                try {
                                    // Builds a condition that lists the delivered unit ids as
                                    // quoted literals, doubling any embedded single quote. For ids
                                    // 12 and 34 it yields ucr NOT IN ('12', '34'), which is passed
                                    // to deleteUCRdata.
                                    StringBuilder builder = new StringBuilder();
                                    builder.append("ucr").append(" NOT IN (");
                                    JSONArray names = jsonUcrs.names();
                                    if (names != null) {
                                        // g marks the first entry, which gets no leading comma.
                                        // Every later entry is written as ", '<id>'".
                                        for (int h = 0, g = 1; h < names.length(); h++) {
                                            String name = names.getString(h).replace("'", "''");
                                            if (g == 1) {
                                                builder.append("'").append(name).append("'");
                                                g = 0;
                                            } else {
                                                builder.append(", '").append(name).append("'");
                                            }
                                        }
                                        bestandsdaten.deleteUCRdata(builder.append(")").toString());
                                    } else {
                                        Logger.log("ServiceHandler", Log.ERROR, "ucrchange builder keys null ");
                                        Sentry.captureException(new DiveraNPException("itemObj.names() / keys"));
                                    }
                                } catch (NullPointerException e) {
                                    Logger.log("ServiceHandler", Log.ERROR, "ucrchange builder caused " + e);
                                    Sentry.captureException(e);
                                }
                            }


                            // Index i follows the order of names(), so slot i of every per-unit
                            // array belongs to the same unit during this pull. Each area follows
                            // one pattern: data in the response replaces the slot and is queued in
                            // itemStringObj for saving. Without it, a missing slot or one holding
                            // another unit id is rebuilt from the database, and a matching slot is
                            // kept.
                            for (int i = 0; i < jsonUcrs.names().length(); i++) {
                                HashMap<Bestandsdaten.Objecttype, String> itemStringObj = new HashMap<>();
                                Bestandsdaten.Objecttype objecttype;

                                String current = jsonUcrs.names().getString(i);
                                // Unit keys must be numeric. A non-numeric key throws
                                // NumberFormatException, which the outermost catch turns into
                                // faultyData() and null.
                                int ucrId = Integer.parseInt(current);
                                Logger.log("ServiceHandler", Log.DEBUG, threadID + " " + i + " ucr: " + ucrId);

                                JSONObject jsonItemsObject = jsonUcrs.getJSONObject(current);
                                objecttype = Bestandsdaten.Objecttype.USER;
                                // A new user object marks five areas on the Intent and also
                                // replaces the unit's local geofences with the user's geoFences.
                                if (jsonItemsObject.has("user")) {
                                    JSONObject jsonUserObject = jsonItemsObject.getJSONObject("user");
                                    Logger.log("ServiceHandler", Log.DEBUG, threadID + " cUl: " + bestandsdaten.centralUsers.length + " USER: " + jsonUserObject);

                                    newDataIntent.putExtra("messages", true);
                                    newDataIntent.putExtra("status", true);
                                    newDataIntent.putExtra("monitor", true);
                                    newDataIntent.putExtra("vehicle", true);
                                    newDataIntent.putExtra("settings", true);


                                    // The user, status and cluster constructors also receive the
                                    // slot index i alongside the unit id.
                                    bestandsdaten.centralUsers[i] = new User(jsonUserObject, ucrId, i);
                                    itemStringObj.put(objecttype, jsonUserObject.toString());

                                    // geofence here
                                    bestandsdaten.updateLocalgeofences(ucrId, bestandsdaten.centralUsers[i].geoFences);
                                    usersUpdated = true;

                                } else {
                                    // A missing user is fatal. If it is neither in the response
                                    // nor in the database, the pull stops with faultyData() and
                                    // null, and the return releases the lock. Slots already
                                    // rebuilt for earlier units stay as they are.
                                    if (bestandsdaten.centralUsers[i] == null || bestandsdaten.centralUsers[i].ucr != ucrId) {
                                        JSONObject localUser = bestandsdaten.getJSONObject(objecttype, ucrId);

                                        if (localUser != null) {
                                            bestandsdaten.centralUsers[i] = new User(localUser, ucrId, i);
                                            usersUpdated = true;

                                        } else {
                                            Logger.log("ServiceHandler", Log.ERROR, "no user in pull, but no user in DB!");
                                            bestandsdaten.faultyData();
                                            return null;
                                        }
                                    } else {

                                        Logger.log("ServiceHandler", Log.DEBUG, threadID + " keeping user");
                                    }
                                }


                                // Status is optional. When it is neither delivered nor stored,
                                // only an error is logged, and the slot keeps its previous value,
                                // which may be null or belong to another unit.
                                objecttype = Bestandsdaten.Objecttype.STATUS;
                                if (jsonItemsObject.has("status")) {
                                    JSONObject jsonStatusObject = jsonItemsObject.getJSONObject("status");

                                    newDataIntent.putExtra("status", true);
                                    newDataIntent.putExtra("calendar", true);

                                    Logger.log("ServiceHandler", Log.DEBUG, threadID + " STATUS: " + jsonStatusObject);
                                    itemStringObj.put(objecttype, jsonStatusObject.toString());
                                    bestandsdaten.centralStatusobjects[i] = new Statusobject(jsonStatusObject, ucrId, i);

                                } else {
                                    // statusumstellung wenn nötig
                                    if (bestandsdaten.centralStatusobjects[i] == null || bestandsdaten.centralStatusobjects[i].ucr != ucrId) {
                                        JSONObject localStatus = bestandsdaten.getJSONObject(objecttype, ucrId);
                                        if (localStatus != null) {
                                            bestandsdaten.centralStatusobjects[i] = new Statusobject(localStatus, ucrId, i);
                                        } else {
                                            Logger.log("ServiceHandler", Log.ERROR, "centralStatusobject, no JSON");
                                        }
                                    } else {
                                        Logger.log("ServiceHandler", Log.DEBUG, threadID + " keeping status");
                                    }
                                }

                                // Cluster follows the user rule: missing from both response and
                                // database, it aborts the pull.
                                objecttype = Bestandsdaten.Objecttype.CLUSTER;
                                if (jsonItemsObject.has("cluster")) {
                                    JSONObject jsonClusterObject = jsonItemsObject.getJSONObject("cluster");

                                    newDataIntent.putExtra("messages", true);
                                    newDataIntent.putExtra("status", true);
                                    newDataIntent.putExtra("monitor", true);
                                    newDataIntent.putExtra("vehicle", true);
                                    newDataIntent.putExtra("settings", true);

                                    Logger.log("ServiceHandler", Log.DEBUG, threadID + " CLUSTER: " + jsonClusterObject);

                                    bestandsdaten.centralClusters[i] = new Cluster(ucrId, bestandsdaten, jsonClusterObject);
                                    Log.d("ServiceHandler", "after new cluster");
                                    itemStringObj.put(objecttype, jsonClusterObject.toString());
                                    Log.d("ServiceHandler", "after put strings");
                                } else {


                                    if (bestandsdaten.centralClusters[i] == null || bestandsdaten.centralClusters[i].ucr != ucrId) {
                                        JSONObject localCluster = bestandsdaten.getJSONObject(objecttype, ucrId);
                                        if (localCluster != null) {
                                            bestandsdaten.centralClusters[i] = new Cluster(ucrId, bestandsdaten, localCluster);
                                        } else {
                                            Logger.log("ServiceHandler", Log.ERROR, "no cluster in pull, but no cluster in DB!");
                                            bestandsdaten.faultyData();
                                            return null;
                                        }
                                    } else {
                                        Logger.log("ServiceHandler", Log.DEBUG, threadID + " keeping cluster");
                                    }
                                }


                                // The unit record is needed for the isSuper() check below. Like
                                // user and cluster, it aborts the pull when missing from both
                                // sources.
                                objecttype = Bestandsdaten.Objecttype.UCR;
                                if (jsonItemsObject.has("ucr")) {
                                    Log.i("ServiceHandler", "startingUCR");
                                    JSONObject ucr = jsonItemsObject.getJSONObject("ucr");

                                    newDataIntent.putExtra("messages", true);
                                    newDataIntent.putExtra("status", true);
                                    newDataIntent.putExtra("monitor", true);
                                    newDataIntent.putExtra("vehicle", true);
                                    newDataIntent.putExtra("settings", true);


                                    Logger.log("ServiceHandler", Log.DEBUG, threadID + " UCR: " + ucr);

                                    UCR u = new UCR(ucr);
                                    bestandsdaten.centralUCRs[i] = u;
                                    itemStringObj.put(objecttype, ucr.toString());

                                } else {
                                    // A slot holding a different unit id means the delivered units
                                    // differ from the cached ones even though their count is
                                    // unchanged. The first time this happens in a pull, stored
                                    // data of units no longer delivered is deleted with the same
                                    // NOT IN condition. clustersOfUCRchange is then set, so later
                                    // slots do not repeat the deletion.
                                    if (bestandsdaten.centralUCRs[i] == null || bestandsdaten.centralUCRs[i].id != ucrId ) {

                                        if(bestandsdaten.centralUCRs[i] != null) {
                                            Logger.log("ServiceHandler", Log.WARN, bestandsdaten.centralUCRs[i].id + " mismatch ucr " + ucrId);
                                            if (!clustersOfUCRchange) {
                                                // aus der Datenbank lösche ich nun alles, das nicht zu den gelieferten UCRs gehört, aber nur einmal
                                                try{
                                                    StringBuilder builder = new StringBuilder();
                                                    builder.append("ucr").append(" NOT IN (");

                                                    for (int h = 0, g = 1; h < jsonUcrs.names().length(); h++) {
                                                        String name = jsonUcrs.names().getString(h).replace("'", "''");
                                                        if (g == 1) {
                                                            builder.append("'").append(name).append("'");
                                                            g = 0;
                                                        } else {
                                                            builder.append(", '").append(name).append("'");
                                                        }
                                                    }
                                                    bestandsdaten.deleteUCRdata(builder.append(")").toString());
                                                } catch (NullPointerException e2) {
                                                    Logger.log("ServiceHandler", Log.ERROR, "ucrchange builder 2 caused " + e2);
                                                    Sentry.captureException(e2);
                                                }
                                                clustersOfUCRchange = true;
                                            }
                                        }

                                        JSONObject localUcr = bestandsdaten.getJSONObject(objecttype, ucrId);
                                        if (localUcr != null) {
                                            UCR u = new UCR(localUcr);
                                            bestandsdaten.centralUCRs[i] = u;
                                        } else {
                                            Logger.log("ServiceHandler", Log.ERROR, "no ucrobj in pull, but no ucrobj in DB!");
                                            bestandsdaten.faultyData();
                                            return null;
                                        }
                                    } else {
                                        Logger.log("ServiceHandler", Log.DEBUG, threadID + " keeping ucr");
                                    }
                                }


                                // News, alarms, events, direct messages and message channels share
                                // one shape: a required sorting array, and an optional items
                                // object that falls back to empty when absent or not an object. A
                                // missing sorting throws JSONException, which ends the pull with
                                // faultyData(). Only the sorting is queued for saving. Without a
                                // block, a stale slot is rebuilt from the stored sorting alone.
                                if (jsonItemsObject.has("news")) {
                                    newDataIntent.putExtra("messages", true);
                                    JSONObject jsonNewsObject = jsonItemsObject.getJSONObject("news");
                                    Logger.log("ServiceHandler", Log.DEBUG, threadID + " new News: " + jsonNewsObject.getJSONArray("sorting").toString());

                                    JSONObject jsonNewsItems;
                                    try{
                                        jsonNewsItems = jsonNewsObject.getJSONObject("items");
                                    } catch (JSONException e) {
                                        jsonNewsItems = new JSONObject();
                                    }
                                    JSONArray jsonNewsSortings = jsonNewsObject.getJSONArray("sorting");
                                    bestandsdaten.centralNewsobjects[i] = new Newsobject(jsonNewsSortings, jsonNewsItems, ucrId, bestandsdaten);
                                    itemStringObj.put(Bestandsdaten.Objecttype.NEWS_SORTING, jsonNewsSortings.toString());
                                } else {
                                    if (bestandsdaten.centralNewsobjects[i] == null || bestandsdaten.centralNewsobjects[i].ucr != ucrId) {
                                        Logger.log("ServiceHandler", Log.DEBUG, threadID + " updating with old news");

                                        JSONArray jsonNewsSortings = bestandsdaten.getItemSortArray(Bestandsdaten.Itemtype.NEWS_SORTING, ucrId);
                                        bestandsdaten.centralNewsobjects[i] = new Newsobject(jsonNewsSortings, ucrId, bestandsdaten);
                                    } else {
                                        Logger.log("ServiceHandler", Log.DEBUG, threadID + " keeping news");
                                    }
                                }

                                if (jsonItemsObject.has("alarm")) {
                                    newDataIntent.putExtra("messages", true);
                                    newDataIntent.putExtra("monitor", true);
                                    JSONObject jsonAlarmObject = jsonItemsObject.getJSONObject("alarm");
                                    Logger.log("ServiceHandler", Log.DEBUG, threadID + " new Alarm: " + jsonAlarmObject.getJSONArray("sorting").toString());


                                    JSONObject jsonAlarmItems;
                                    try{
                                        jsonAlarmItems = jsonAlarmObject.getJSONObject("items");
                                    } catch (JSONException e) {
                                        jsonAlarmItems = new JSONObject();
                                    }
                                    JSONArray jsonAlarmSortings = jsonAlarmObject.getJSONArray("sorting");
                                    // Alarm and message-channel objects built from the response
                                    // receive mContext rather than the store. Their rebuild from
                                    // the database passes the store.
                                    bestandsdaten.centralAlarmobjects[i] = new Alarmobject(jsonAlarmSortings, jsonAlarmItems, ucrId, mContext);
                                    itemStringObj.put(Bestandsdaten.Objecttype.ALARM_SORTING, jsonAlarmSortings.toString());
                                } else {
                                    if (bestandsdaten.centralAlarmobjects[i] == null || bestandsdaten.centralAlarmobjects[i].ucr != ucrId) {
                                        JSONArray jsonAlarmSortings = bestandsdaten.getItemSortArray(Bestandsdaten.Itemtype.ALARM_SORTING, ucrId);
                                        bestandsdaten.centralAlarmobjects[i] = new Alarmobject(jsonAlarmSortings, ucrId, bestandsdaten);
                                    } else {
                                        Logger.log("ServiceHandler", Log.DEBUG, threadID + " keeping alarm");
                                    }
                                }

                                // wird gesetzt, wenn sich ein Monitor geändert hat
                                boolean monitorChanged;
                                // monitorChanged becomes true when the local monitor is delivered
                                // or rebuilt, and a delivered or rebuilt central monitor sets it
                                // too. When a super unit's central monitor is kept, the value from
                                // the local-monitor step stays.
                                if (jsonItemsObject.has("localmonitor")) {
                                    JSONObject jsonLMObject = jsonItemsObject.getJSONObject("localmonitor");
                                    Logger.log("ServiceHandler", Log.DEBUG, threadID + " has local_monitor " + (jsonLMObject == null ? "jsonObject null" : jsonLMObject.toString()));

                                    Localmonitorobject local = bestandsdaten.localmonitorobjects[i];
                                    // An existing object that has monitors is passed to the
                                    // three-argument constructor together with the new JSON. A
                                    // missing object is built from the JSON alone.
                                    if (local == null || local.localmonitors == null ) {

                                        bestandsdaten.localmonitorobjects[i] = new Localmonitorobject(ucrId, jsonLMObject);
                                    } else {
                                        bestandsdaten.localmonitorobjects[i] = new Localmonitorobject(jsonLMObject, ucrId, local);
                                    }

                                    itemStringObj.put(Bestandsdaten.Objecttype.LOCAL_MONITOR, jsonLMObject.toString());
                                    monitorChanged = true;
                                } else {
                                    if (bestandsdaten.localmonitorobjects[i] == null || bestandsdaten.localmonitorobjects[i].ucr != ucrId) {
                                        JSONObject localMonitor = bestandsdaten.getJSONObject(Bestandsdaten.Objecttype.LOCAL_MONITOR, ucrId);
                                        if (localMonitor != null) {

                                            bestandsdaten.localmonitorobjects[i] = new Localmonitorobject(ucrId, localMonitor);
                                        } else {
                                            Logger.log("ServiceHandler", Log.ERROR, threadID + " jsonObect still null for localmonitor");
                                        }
                                        monitorChanged = true;
                                    } else {
                                        Logger.log("ServiceHandler", Log.DEBUG, threadID + " keeping localmonitor");
                                        monitorChanged = false;
                                    }
                                }

                                // Central monitors are kept only for units whose record reports
                                // isSuper(); for other units the slot is cleared. centralUCRs[i]
                                // is non-null here, because a missing record already returned
                                // above.
                                if(bestandsdaten.centralUCRs[i].isSuper()){
                                    if (jsonItemsObject.has("centralmonitor")) {
                                        JSONObject jsonCMOobject = jsonItemsObject.getJSONObject("centralmonitor");
                                        Logger.log("ServiceHandler", Log.DEBUG, threadID + " has central_monitor " + (jsonCMOobject == null ? "jsonObject null" : jsonCMOobject.toString()));
                                        CentralMonitorObject cmo = bestandsdaten.centralMonitorObjects[i];
                                        if (cmo == null || cmo.centralMonitors == null ) {

                                            bestandsdaten.centralMonitorObjects[i] = new CentralMonitorObject(ucrId, jsonCMOobject);
                                        } else {
                                            // cmo isset, has update
                                            bestandsdaten.centralMonitorObjects[i] = new CentralMonitorObject(jsonCMOobject, ucrId, 0);
                                        }

                                        itemStringObj.put(Bestandsdaten.Objecttype.CENTRAL_MONITOR, jsonCMOobject.toString());
                                        monitorChanged = true;
                                    } else {
                                        if (bestandsdaten.centralMonitorObjects[i] == null || bestandsdaten.centralMonitorObjects[i].ucr != ucrId) {
                                            JSONObject cmo = bestandsdaten.getJSONObject(Bestandsdaten.Objecttype.CENTRAL_MONITOR, ucrId);
                                            if (cmo != null) {
                                                bestandsdaten.centralMonitorObjects[i] = new CentralMonitorObject(ucrId, cmo);
                                            } else {
                                                Logger.log("ServiceHandler", Log.ERROR, threadID + " jsonObect still null for centralmonitor");
                                            }
                                            monitorChanged = true;
                                        } else {
                                            Logger.log("ServiceHandler", Log.DEBUG, threadID + " keeping centralmonitor");
                                        }
                                    }
                                } else { // not super, grp etc
                                    Logger.log("ServiceHandler", Log.DEBUG, "noSuperuser");
                                    bestandsdaten.centralMonitorObjects[i] = null;
                                }


                                if (jsonItemsObject.has("events")) {
                                    newDataIntent.putExtra("messages", true);

                                    JSONObject jsonEventObject = jsonItemsObject.getJSONObject("events");
                                    Logger.log("ServiceHandler", Log.DEBUG, threadID + " new Events: " + jsonEventObject.getJSONArray("sorting").toString());

                                    JSONObject jsonEventItems;
                                    try{
                                        jsonEventItems = jsonEventObject.getJSONObject("items");
                                    } catch (JSONException e) {
                                        jsonEventItems = new JSONObject();
                                    }
                                    JSONArray jsonEventSortings = jsonEventObject.getJSONArray("sorting");
                                    bestandsdaten.centralEventobjects[i] = new Eventobject(jsonEventSortings, jsonEventItems, ucrId, bestandsdaten);
                                    itemStringObj.put(Bestandsdaten.Objecttype.EVENT_SORTING, jsonEventSortings.toString());
                                } else {
                                    if (bestandsdaten.centralEventobjects[i] == null || bestandsdaten.centralEventobjects[i].ucr != ucrId) {
                                        JSONArray jsonEventSortings = bestandsdaten.getItemSortArray(Bestandsdaten.Itemtype.EVENT_SORTING, ucrId);
                                        bestandsdaten.centralEventobjects[i] = new Eventobject(jsonEventSortings, ucrId, bestandsdaten);
                                    } else {
                                        Logger.log("ServiceHandler", Log.DEBUG, threadID + " keeping events");
                                    }
                                }

                                // A delivered or rebuilt status plan clears the unit's calendar
                                // slot. This loop does not refill that slot.
                                if (jsonItemsObject.has("statusplan")) {
                                    newDataIntent.putExtra("calendar", true);
                                    newDataIntent.putExtra("status", true);
                                    JSONObject jsonStatusPlanObject = jsonItemsObject.getJSONObject("statusplan");
                                    Logger.log("ServiceHandler", Log.DEBUG, threadID + " has statusplan " + (jsonStatusPlanObject == null ? "jsonObject null" : jsonStatusPlanObject.toString()));
                                    JSONArray jsonStatusPlanSortings = jsonStatusPlanObject.getJSONArray("sorting");
                                    Logger.log("ServiceHandler", Log.DEBUG, threadID + " sa " + (jsonStatusPlanSortings == null ? " null" : jsonStatusPlanSortings.toString()));

                                    String statusPlanSortingString = jsonStatusPlanSortings.toString();
                                    bestandsdaten.centralStatusplan[i] = new Statusplan(jsonStatusPlanSortings, jsonStatusPlanObject, ucrId, bestandsdaten);
                                    bestandsdaten.centralCalendarobject[i] = null;
                                    itemStringObj.put(Bestandsdaten.Objecttype.STATUSPLAN_SORTING, statusPlanSortingString);
                                } else {
                                    if (bestandsdaten.centralStatusplan[i] == null || bestandsdaten.centralStatusplan[i].ucr != ucrId) {
                                        Logger.log("ServiceHandler", Log.DEBUG, threadID + " retrieving statusplan");
                                        bestandsdaten.centralCalendarobject[i] = null;

                                        JSONArray jsonStatusPlanSortings = bestandsdaten.getItemSortArray(Bestandsdaten.Itemtype.STATUSPLAN_SORTING, ucrId);
                                        bestandsdaten.centralStatusplan[i] = new Statusplan(jsonStatusPlanSortings, ucrId, bestandsdaten);
                                    } else {
                                        Logger.log("ServiceHandler", Log.DEBUG, threadID + " keeping statusplan");
                                    }

                                }

                                // Delivered direct messages set s_dm rather than the messages flag
                                // used by the other message areas.
                                if (jsonItemsObject.has("dm")) {
                                    newDataIntent.putExtra("s_dm", true);
                                    JSONObject jsonDMobject = jsonItemsObject.getJSONObject("dm");
                                    Logger.log("ServiceHandler", Log.DEBUG, threadID + " new DMs: " + jsonDMobject.getJSONArray("sorting").toString());
                                    JSONObject jsonDMItems;
                                    try{
                                        jsonDMItems = jsonDMobject.getJSONObject("items");
                                    } catch (JSONException e) {
                                        jsonDMItems = new JSONObject();
                                    }
                                    JSONArray jsonDMSortings = jsonDMobject.getJSONArray("sorting");
                                    bestandsdaten.centralDMobject[i] = new DMobject(jsonDMSortings, jsonDMItems, ucrId, bestandsdaten);
                                    itemStringObj.put(Bestandsdaten.Objecttype.DM_SORTING, jsonDMSortings.toString());
                                } else {
                                    if (bestandsdaten.centralDMobject[i] == null || bestandsdaten.centralDMobject[i].ucr != ucrId) {
                                        JSONArray jsonDMSortings = bestandsdaten.getItemSortArray(Bestandsdaten.Itemtype.DM_SORTING, ucrId);
                                        bestandsdaten.centralDMobject[i] = new DMobject(jsonDMSortings, ucrId, bestandsdaten);
                                    } else {
                                        Logger.log("ServiceHandler", Log.DEBUG, threadID + " keeping dm");
                                    }
                                }

                                if (jsonItemsObject.has("message_channel")) {
                                    newDataIntent.putExtra("messages", true);
                                    JSONObject jsonMessageChannelObject = jsonItemsObject.getJSONObject("message_channel");
                                    Logger.log("ServiceHandler", Log.DEBUG, threadID + " new MC: " + jsonMessageChannelObject.getJSONArray("sorting").toString());

                                    JSONObject message_obj;
                                    try{
                                        message_obj = jsonMessageChannelObject.getJSONObject("items");
                                    } catch (JSONException e) {
                                        message_obj = new JSONObject();
                                    }
                                    JSONArray message_sortings = jsonMessageChannelObject.getJSONArray("sorting");
                                    bestandsdaten.centralMCobject[i] = new Messengerchannelobject(message_sortings, message_obj, ucrId, mContext);
                                    itemStringObj.put(Bestandsdaten.Objecttype.MESSAGE_CHANNEL_SORTING, message_sortings.toString());
                                } else {
                                    if (bestandsdaten.centralMCobject[i] == null || bestandsdaten.centralMCobject[i].ucr != ucrId) {
                                        JSONArray message_channel_sorting = bestandsdaten.getItemSortArray(Bestandsdaten.Itemtype.MESSAGE_CHANNEL_SORTING, ucrId);
                                        bestandsdaten.centralMCobject[i] = new Messengerchannelobject(message_channel_sorting, ucrId, bestandsdaten);
                                    } else {
                                        Logger.log("ServiceHandler", Log.DEBUG, threadID + " keeping message_channel");
                                    }
                                }

                                // Messages are handed to Message.pullToJSON together with the
                                // whole store. They are not added to itemStringObj, so they are
                                // not part of the putItems write below.
                                if (jsonItemsObject.has("message")) {
                                    newDataIntent.putExtra("messages", true);
                                    JSONObject jsonMessageObject = jsonItemsObject.getJSONObject("message");
                                    Logger.log("ServiceHandler", Log.DEBUG, threadID + " new Messages ");
                                    Message.pullToJSON(bestandsdaten, jsonMessageObject);

                                } else {
                                    Logger.log("ServiceHandler", Log.DEBUG, threadID + " keeping message_channel");

                                }

                                // Set per unit, so a monitor change in any unit marks the whole
                                // Intent.
                                if (monitorChanged) {
                                    newDataIntent.putExtra("monitor", true);
                                }
                                // The unit's map is stored even when it is empty, so putItems
                                // receives one entry for each delivered unit.
                                itemStrings.put(current, itemStringObj);
                            } // end of bildung der items für UCR schleife
                            } // the per-unit arrays are rebuilt

                            // Timings are in milliseconds: the nanoTime difference divided by
                            // 1,000,000.
                            Logger.log("ServiceHandler", Log.DEBUG, "starting update after " + (System.nanoTime() - st) / 1000000);
                            // When putItems returns null, nothing is awaited. Otherwise the pull
                            // blocks until the write finishes. An interrupt or failure of the
                            // write is only logged, so the pull still reports success.
                            Future<?> future = bestandsdaten.putItems(itemStrings);
                            if (future != null) {
                                try {
                                    future.get();
                                } catch (InterruptedException | ExecutionException e) {
                                    Logger.log("ServiceHandler", Log.ERROR, threadID + " future IE " + e);
                                }
                            }
                            Logger.log("ServiceHandler", Log.DEBUG, "update done after " + (System.nanoTime() - st) / 1000000);
                            // Geofences are refreshed only when a user object changed, geofencing
                            // is on and background location is granted. The work is enqueued as
                            // unique work under GeoFenceManager.WORK_TAG with REPLACE, so a
                            // pending run is replaced rather than queued twice. 'singleshot' is
                            // passed as the string 'true'.
                            if(usersUpdated && bestandsdaten.isGeofenceOn()) {
                                if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    Logger.log("ServiceHandler", Log.DEBUG, "calling geofence manager from service handler");
                                    Data.Builder data2 = new Data.Builder();
                                    data2.putString("singleshot", "true");
                                    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(GeoFenceManager.class)
                                            .setInputData(data2.build())
                                            .build();
                                    WorkManager.getInstance(mContext).enqueueUniqueWork(GeoFenceManager.WORK_TAG, ExistingWorkPolicy.REPLACE, request);

                                } else {
                                    Logger.log("ServiceHandler", Log.ERROR, threadID + "pull: wanted to add geofences, but no permission!");
                                }
                            }

                            Logger.log("ServiceHandler", Log.DEBUG, threadID + " Updating finished, returning 1");
                            // success true is set only here, after all units were processed and
                            // the write was awaited.
                            newDataIntent.putExtra("success", true);
                            return newDataIntent;

                        } else {
                            Logger.log("ServiceHandler", Log.DEBUG, threadID + " Success failed!");
                        }
                    } catch (JSONException e) {
                        // Malformed JSON or a missing required field anywhere in the response ends
                        // here. The error is reported, the raw response is logged, and
                        // faultyData() is called.
                        Sentry.captureException(e);
                        Logger.log("ServiceHandler", Log.ERROR, threadID + " JSON 1: " + e + " r: " + responseString);
                        bestandsdaten.faultyData();
                    }
                    Logger.log("ServiceHandler", Log.ERROR, threadID + " SH failed 2");
                    return null;
                } else if (responseCode == 400) {
                    // 400 is also the local code for network failures, so this branch covers both
                    // a real 400 and no connection.
                    Logger.log("ServiceHandler", Log.ERROR, threadID + " 400 no internet?");
                    return null;
                } else if (responseCode == 401 || responseCode == 403) {
                    // A 401 here can only be the token endpoint's answer, after which kickoutUser
                    // has already run once; a 403 may come from either endpoint. A repeated 401
                    // arrives as 4001 and goes to the generic branch below.
                    Logger.log("ServiceHandler", Log.ERROR,  threadID + " 401 or 403 received, logging out!");
                    kickoutUser();
                } else if (responseCode == 502) {
                    // 502 is only logged. Like every other non-200 code, it ends with null.
                    Logger.log("ServiceHandler", Log.ERROR,  threadID + " " + responseCode + " Server overloaded");
                } else {
                    // Any other code, such as 4001, 404 or a 5xx other than 502, configures the
                    // Sentry scope with the response text, the code and the value 1. An
                    // UnknownError naming both is then reported.
                    Sentry.configureScope(new ServiceHandlerLambda1(responseString, responseCode, 1));
                    Sentry.captureException(new UnknownError(responseCode + " " + responseString));
                }

            }

            Logger.log("ServiceHandler", Log.DEBUG, threadID + " SH failed 21");
        } catch (Exception e) {

            // Any other exception marks the store's data as faulty and ends with null. Examples
            // are a non-numeric unit id, a NullPointerException from an unexpected response shape,
            // and the exception thrown for an empty unit list.
            bestandsdaten.faultyData();
            Logger.log("ServiceHandler", Log.ERROR, threadID + " main e: " + e);
            Sentry.captureException(e);
        }
        return null;
    }

    /**
     * Fetches the per-unit key strings and stores each one through updateValueString(ucrId,
     * value). It returns true when the items object had at least one entry. An entry that fails to
     * parse is logged and skipped, so true does not mean every unit got its key. With several
     * units, the active one is sent as the ucr parameter.
     */
    public final boolean pullKeys() {
        if (bestandsdaten == null) {
            Sentry.captureException(new NullPointerException("Bestandsdaten"));
            return false;
        } else {
            try {
                Logger.log("ServiceHandler", Log.DEBUG,  threadID + " pullKeys");
                ArrayList listParams = new ArrayList();
                if (bestandsdaten.multipleUCR) {
                    listParams.add(new Pair<>("ucr", "" + bestandsdaten.activeUCR));
                }
                Pair responsePair = makeServiceCall(1, "https://app.alarmserver.example/api/v2/pull/encryption-keys", listParams);

                String responseString;
                int responseCode;

                if (responsePair != null) {
                    responseString = (String) responsePair.first;
                    responseCode = (Integer) responsePair.second;

                    if (responseCode == 200) {
                        Logger.log("ServiceHandler", Log.DEBUG,  threadID + " response: C:" + responseCode);
                        try {
                            JSONObject jsonResponse = new JSONObject(responseString);
                            if (jsonResponse.getBoolean("success")) {
                                JSONObject allKeys = jsonResponse.getJSONObject("data");
                                // sorting must be present for the keys to be read. items must then
                                // be an object mapping unit id strings to key strings. A missing
                                // items object throws JSONException, which is caught below and
                                // leads to false.
                                if (allKeys.has("sorting")) {
                                    JSONObject jsonItemsObject = allKeys.getJSONObject("items");


                                    // An empty items object throws a plain Exception. The outer
                                    // catch handles it, so no keys are stored and false is
                                    // returned.
                                    if (jsonItemsObject.names().length() == 0) {
                                        throw new Exception("Keine KEYS!");
                                    } else {

                                        int max = jsonItemsObject.names().length();
                                        for (int i = 0; i < max; i++) {
                                            try {
                                                // A non-numeric key throws NumberFormatException,
                                                // which this inner catch does not cover. It ends the
                                                // whole method through the outer catch with false.
                                                String current = jsonItemsObject.names().getString(i);
                                                int ucrId = Integer.parseInt(current);
                                                String keyword = jsonItemsObject.getString(current);
                                                bestandsdaten.updateValueString(ucrId, keyword);
                                            } catch (JSONException e) {
                                                Logger.log("ServiceHandler", Log.ERROR, "key ret: " + e);
                                            }

                                        }


                                        return true;
                                    }


                                } else {
                                    //kein sorting
                                    Logger.log("ServiceHandler", Log.DEBUG,  threadID + " no SORTING = no new data!");
                                    return false;
                                }

                            } else {
                                Logger.log("ServiceHandler", Log.DEBUG,  threadID + " Success failed!");
                            }
                        } catch (JSONException e) {
                            Sentry.captureException(e);
                            Logger.log("ServiceHandler", Log.ERROR,  threadID + " JSON 1: " + e + " r: " + responseString);
                        }
                        Logger.log("ServiceHandler", Log.ERROR,  threadID + " SH keys failed 2");
                        return false;
                    } else if (responseCode == 400) {
                        Logger.log("ServiceHandler", Log.ERROR,  threadID + " 400 no internet?");
                        return false;
                    } else if (responseCode == 401 || responseCode == 403) {
                        Logger.log("ServiceHandler", Log.ERROR,  threadID + " 401 or 403 received, logging out!");
                        // Logs out on 401 or 403, then falls through to return false, as do 502
                        // and 429.
                        kickoutUser();

                    } else if (responseCode == 502) {
                        Logger.log("ServiceHandler", Log.ERROR,  threadID + " " + responseCode + " Server overloaded");

                    } else if (responseCode == 429) { //429 too many requests
                        Logger.log("ServiceHandler", Log.ERROR,  threadID + " " + responseCode + " request rate limiting exceeded");

                    } else {

                        // Unexpected codes are reported as in pull(), with 0 instead of 1 as the
                        // third scope value.
                        Sentry.configureScope(new ServiceHandlerLambda1(responseString, responseCode, 0));
                        Sentry.captureException(new UnknownError(responseCode + " " + responseString));
                    }
                }
                Logger.log("ServiceHandler", Log.DEBUG,  threadID + " SHkeys failed 21");
                return false;
            } catch (Exception e) {
                // Unlike pull(), a failure here does not call faultyData(); it is only logged and
                // reported.
                Logger.log("ServiceHandler", Log.ERROR,  threadID + " main e: " + e);
                Sentry.captureException(e);
                return false;
            }
        }
    }

}
