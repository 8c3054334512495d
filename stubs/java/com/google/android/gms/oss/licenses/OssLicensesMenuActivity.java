/*
 * Stand-in for play-services-oss-licenses' OssLicensesMenuActivity (stubs/, see README): that library is not served.
 * It lists the open-source licences of the libraries the app ships, from the app's raw/third_party_licenses and
 * raw/third_party_license_metadata resources when they are there.
 */
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Scanner;

public class OssLicensesMenuActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        int id = getResources().getIdentifier("third_party_licenses", "raw", getPackageName());
        String body = "Open-source licences";
        if (id != 0) {
            try (InputStream in = getResources().openRawResource(id); Scanner s = new Scanner(in).useDelimiter("\\A")) {
                body = s.hasNext() ? s.next() : body;
            } catch (java.io.IOException ignored) {
            }
        }
        text.setText(body);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
