/*
 * Stand-in for Doki's DokiActivity (dev.doubledot.doki, stubs/, see README): Doki is served only from JitPack.
 * The app opens it to tell the user how their phone's maker stops background apps; the stand-in shows that advice
 * with a link to dontkillmyapp.com for this device's maker.
 */
package dev.doubledot.doki.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

public class DokiActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        text.setText("Some phone makers stop apps that run in the background, so alarms can arrive late.\n\n"
                + "How to keep this app running on your " + Build.MANUFACTURER + " phone:\n"
                + "https://dontkillmyapp.com/" + Build.MANUFACTURER.toLowerCase(java.util.Locale.ROOT));
        Linkify.addLinks(text, Linkify.WEB_URLS);
        setContentView(text);
    }
}
