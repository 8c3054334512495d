/*
 * Builds a sponsor's label and logo from JSON and fills in the logo bitmap in the background.
 * Creating a Logo starts a DownLoadImageTask straight away. The task first tries a cached file
 * named after the last segment of the logo's src, downloads the image over HTTP only if that gives
 * no bitmap, hands a fresh download to ImageSaver, and finally sets Logo.img. Until the task
 * finishes, img stays null, so callers must allow for a logo without an image.
 */
package com.norvivan.androidapp.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.norvivan.androidapp.helper.ImageSaver;
import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

public class Sponsor
{
    public Logo logo;
    public String label;

    public Sponsor(JSONObject sponsor, Context context)
    {
        try
        {
            // label is read first, so a missing logo object still leaves the label set while logo
            // stays null.
            label = sponsor.getString("label");
            logo = new Logo(sponsor.getJSONObject("logo"), context);

        } catch (JSONException e)
        {
            Logger.log("sponsor", Log.ERROR, sponsor + " Sponsor " + e);
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class Logo
    {
        public int id;
        public String target;
        public String src;
        public Bitmap img;


        public Logo(JSONObject logo, Context context)
        {
            try
            {


                id = logo.getInt("id");
                src = logo.getString("src");
                target = logo.getString("target");

                // The task is started only after id, src and target parse, so a bad logo never
                // starts a download.
                new DownLoadImageTask(this, context).execute(src);

            } catch (JSONException e)
            {
                Logger.log("sponsor", 6, "Sponsor/logo " + e);
            }
        }

        /**
         * As an inner class of Logo, the task reads the enclosing logo's src to name the cache
         * file. That matches urls[0] because the constructor passes src to execute.
         */
        public class DownLoadImageTask extends AsyncTask<String, Void, Bitmap>
        {
            public final Logo logo;
            public final Context context;

            public DownLoadImageTask(Logo logo, Context context)
            {
                Logger.log("sponsor", Log.DEBUG, "Download Logo: " + src);
                this.logo = logo;
                this.context = context;
            }

            @Override
            public final Bitmap doInBackground(String... urls)
            {
                HttpURLConnection urlConnection = null;
                String urlDisplay = urls[0];
                Bitmap mIcon = null;

                {
                    ImageSaver imageSaver = new ImageSaver(context);
                    // The cache file name is everything after the last slash, so
                    // "img/sponsors/logo.png" becomes "logo.png".
                    String[] tmp = src.split("/");
                    String filename = tmp[tmp.length - 1];

                    imageSaver.fileName = filename;
                    FileInputStream fis = null;
                    try
                    {
                        fis = new FileInputStream(imageSaver.createFile());


                        // Any failure here, including a missing file, is logged and leaves mIcon
                        // null, which sends control to the download branch.
                        mIcon = BitmapFactory.decodeStream(fis);

                    } catch (Exception e)
                    {
                        Logger.log("ImageSaver", Log.ERROR, e.toString());
                    } finally
                    {
                        if (fis != null)
                        {
                            try
                            {
                                fis.close();

                            } catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (mIcon != null)
                    {
                        Logger.log("sponsor", Log.DEBUG, "logo loaded from storage");

                    } else
                    {
                        mIcon = null;
                        try
                        {
                            URL url = new URL(urlDisplay);
                            urlConnection = (HttpURLConnection) url.openConnection();


                            // Reads time out after 10 seconds and connecting after 15, so a slow
                            // host ends in the connection-issues catch instead of blocking the
                            // task.
                            urlConnection.setReadTimeout(10 * 1000/* milliseconds */);
                            urlConnection.setConnectTimeout(15 * 1000 /* milliseconds */);
                            urlConnection.setRequestMethod("GET");
                            urlConnection.setDoInput(true);
                            urlConnection.setChunkedStreamingMode(0);

                            int responseCode = urlConnection.getResponseCode();
                            Logger.log("sponsor", Log.DEBUG, "makeImageCall responseCode: " + responseCode);
                            // Only response code 200 is decoded; any other code is logged and
                            // leaves mIcon null.
                            if (responseCode == 200)
                            {
                                try
                                {
                                    mIcon = BitmapFactory.decodeStream(urlConnection.getInputStream());


                                    if (mIcon == null)
                                    {
                                        Logger.log("sponsor", Log.ERROR, "image null");
                                    } else
                                    {
                                        Logger.log("sponsor", Log.DEBUG, " decode successfull");
                                        ImageSaver imageSaver2 = new ImageSaver(context);

                                        String[] tmp2 = src.split("/");

                                        String filename2 = tmp2[tmp2.length - 1];

                                        imageSaver2.fileName = filename2;
                                        // A successfully decoded download is handed to ImageSaver
                                        // under the same cache file name that the storage branch
                                        // reads.
                                        imageSaver2.save(mIcon);
                                    }
                                } catch (FileNotFoundException e)
                                {
                                    Logger.log("sponsor", Log.ERROR, e.toString());
                                }

                            } else
                            {
                                Logger.log("sponsor", Log.ERROR, "Image: responseCode " + responseCode);
                            }
                        } catch (UnknownHostException | SocketTimeoutException | SocketException | SSLException e)
                        {
                            // Network-level failures are only logged; other exceptions are also
                            // reported to Sentry.
                            Logger.log("sponsor", Log.ERROR, "connection issues " + e);
                        } catch (Exception e)
                        {
                            Logger.log("sponsor", Log.ERROR, "mIC" + e);

                            Sentry.captureException(e);

                        } finally
                        {
                            try
                            {
                                // This catch also covers the case where creating the URL or
                                // opening the connection failed before urlConnection was assigned.
                                urlConnection.disconnect();
                            } catch (Exception e)
                            {
                                Logger.log("sponsor", Log.ERROR, e.toString());
                            }
                        }

                        imageSaver.save(mIcon);
                    }
                }

                return mIcon;
            }

            @Override
            public final void onPostExecute(Bitmap result)
            {
                // AsyncTask runs this on the main thread, so img is assigned there. It can be null
                // when both the cache and the download failed.
                logo.img = result;
            }
        }

    }
}
