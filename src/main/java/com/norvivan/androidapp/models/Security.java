/*
 * Holds the password rules and password timestamps from a JSON object, and moves that object to
 * and from Bestandsdaten storage. createFromJson rebuilds an instance from stored strings, while
 * putToJSON hands saving off to a background thread.
 */
package com.norvivan.androidapp.models;

import android.util.Log;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.constants.MessageSyncTypes;
import com.norvivan.androidapp.helper.Logger;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Security
{

    public final int pwLength;
    public final String regex;
    public final String regexMsg;
    public Date pwExpire;
    public Date tsPWUpdate;

    public Security(JSONObject sec)
    {

        // Minimum length defaults to 6 when the key is absent.
        pwLength = sec.optInt("pw_length", 6);
        regex = sec.optString("pw_regex");
        regexMsg = sec.optString("pw_regex_msg");
        sec.optBoolean("pw_expired");

        // Timestamps arrive in seconds and Date wants milliseconds, so 1000 becomes a Date at
        // 1000000 ms. Zero or a missing key leaves the field null.
        long unix_ts_pw_update = sec.optLong("ts_pw_update");

        if(unix_ts_pw_update > 0) {
            tsPWUpdate = new Date(unix_ts_pw_update * 1000);
        }

        long unix_ts_pw_expire = sec.optLong("ts_pw_expire");

        if(unix_ts_pw_expire > 0) {
            pwExpire = new Date(unix_ts_pw_expire * 1000);
        }
    }

    public static Security createFromJson(Bestandsdaten ba)
    {
        if (ba == null)
        {
            Logger.log("Security", 6, "bestandsdaten null during put to json", new NullPointerException("Bestandsdaten ptj"));
            return null;
        }

        Security sec = null;
        // Each stored string is parsed in turn, and a later valid one replaces an earlier result.
        // Blank or unparsable entries are skipped, so null comes back when none parse.
        for (String a : ba.getValueStrings(MessageSyncTypes.Type.RANDOMJSON, "id =1"))
        {
            if (a == null || a.isEmpty())
            {
                continue;
            }
            try
            {
                JSONObject tmp = new JSONObject(a);
                sec = new Security(tmp);
            } catch (JSONException e)
            {
                Logger.log("Security", Log.ERROR, a + " e: " + e);
            }

        }
        return sec;
    }

    public static void putToJSON(final Bestandsdaten ba, final JSONObject sec)
    {
        if (ba == null)
        {
            Logger.log("Security", 6, "bestandsdaten null during put to json", new NullPointerException("Bestandsdaten ptj"));
            return;
        }

        new Thread(new MessageLambda0(2, ba, sec)).start();

    }
}
