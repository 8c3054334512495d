/*
 * Builds one multipart/form-data POST over HTTPS, carrying the API JWT as a Bearer token. The
 * constructor opens the connection and its body stream, then each add call writes one part to it.
 * Text goes through the UTF-8 writer and file bytes go straight to the underlying stream, so the
 * writer is flushed before and after raw bytes to keep the parts in order. finish must come last:
 * it writes the closing boundary, closes the body and reads the answer.
 */
package com.norvivan.androidapp.helper;

import android.content.Context;
import android.util.Pair;

import com.norvivan.androidapp.models.NewFile;
import com.norvivan.androidapp.service.ServiceHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** A multipart/form-data POST with the API JWT: form fields, files, and JSON bodies as bracketed form fields. */
public class MultipartUtility {
    private static final String LINE = "\r\n";
    /**
     * A fresh random UUID per request, so the delimiter is very unlikely to appear inside a field
     * value or file.
     */
    private final String boundary = "===" + UUID.randomUUID() + "===";
    private final HttpsURLConnection connection;
    private final OutputStream output;
    private final PrintWriter writer;

    public MultipartUtility(String url, String jwt) throws IOException {
        connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setReadTimeout(60000);
        connection.setConnectTimeout(40000);
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setRequestProperty("Authorization", "Bearer " + jwt);
        // Opening the output stream connects at once, so an unreachable host fails here with an
        // IOException, within the 40 s connect timeout.
        output = connection.getOutputStream();
        writer = new PrintWriter(new java.io.OutputStreamWriter(output, StandardCharsets.UTF_8), true);
    }

    public void addFormField(String name, String value) {
        writer.append("--").append(boundary).append(LINE)
                .append("Content-Disposition: form-data; name=\"").append(name).append('"').append(LINE)
                .append("Content-Type: text/plain; charset=UTF-8").append(LINE).append(LINE)
                .append(value == null ? "" : value).append(LINE);
        // The writer only auto-flushes on println, so without this flush the text could stay
        // buffered behind later raw file bytes.
        writer.flush();
    }

    public void addFilePart(String fieldName, NewFile file, Context context) throws IOException {
        writer.append("--").append(boundary).append(LINE)
                .append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"; filename=\"")
                .append(file.filename).append('"').append(LINE)
                .append("Content-Type: ").append(String.valueOf(context.getContentResolver().getType(file.uri))).append(LINE)
                .append("Content-Transfer-Encoding: binary").append(LINE).append(LINE);
        // The part headers must reach the stream before the file's bytes, which bypass the writer.
        writer.flush();
        try (InputStream input = context.getContentResolver().openInputStream(file.uri)) {
            if (input == null) throw new IOException("cannot read " + file.uri);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        }
        // The file bytes are flushed before the writer appends the CRLF that ends the part.
        output.flush();
        writer.append(LINE);
        writer.flush();
    }

    /** {"Report":{"title":"x"}} becomes the field Report[title]=x; array items get their index: a[0], a[1] */
    public void addJsonBody(JSONObject json) {
        addJson("", json);
    }

    /**
     * Recursion builds bracketed names, for example {"a":{"b":[1,2]}} gives a[b][0]=1 and
     * a[b][1]=2. An empty object or array writes no field, and a top-level array gets names like
     * [0].
     */
    private void addJson(String prefix, Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                addJson(prefix.isEmpty() ? key : prefix + "[" + key + "]", object.opt(key));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                addJson(prefix + "[" + i + "]", array.opt(i));
            }
        } else {
            // JSON null becomes an empty value; any other scalar is written as its string form.
            addFormField(prefix, value == JSONObject.NULL ? "" : String.valueOf(value));
        }
    }

    /** ends the request; the answer's body (or error body) and code */
    public Pair<String, Integer> finish() throws IOException {
        writer.append("--").append(boundary).append("--").append(LINE);
        // Closing the writer also closes the output stream, which ends the body; getResponseCode
        // needs that before it reads the reply.
        writer.close();
        int code = connection.getResponseCode();
        // Codes from 400 upward have their text on the error stream. When there is no stream, the
        // answer is a single space.
        InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        String answer = body == null ? " " : ServiceHandler.streamStringBuilder(body);
        connection.disconnect();
        return new Pair<>(answer, code);
    }
}
