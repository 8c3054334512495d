/*
 * Holds the Statusitem objects open for one ucr, in the order of an id array. The first
 * constructor resolves every id through bestandsdaten. The second takes full item objects from the
 * "items" map of allitems where present and falls back to bestandsdaten for the rest. It then
 * hands the ids and the delivered objects to bestandsdaten.updateItems. setStatusitem later
 * replaces or appends single items.
 */
package com.norvivan.androidapp.models;

import android.util.Log;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Beschreibung: Statusplan zu einer UCR
 */
public class Statusplan {
    public Statusitem[] statusitems;
    public final int ucr;

    public Statusplan(JSONArray isopen, int ucr, Bestandsdaten bestandsdaten) {
        this.ucr = ucr;
        // A null or empty id array gives an empty, non-null array, which setStatusitem needs.
        if (isopen != null && isopen.length() > 0) {
            this.statusitems = new Statusitem[isopen.length()];
            for (int k = 0; k < isopen.length(); k++) {
                try {
                    this.statusitems[k] = new Statusitem(bestandsdaten.getItemObject(Bestandsdaten.Itemtype.STATUSPLAN, isopen.getInt(k), ucr));

                } catch (Exception e) {
                    // After any failure statusitems is empty, and later writes into it fail and
                    // land here too, so the result stays empty.
                    Logger.log("models.Statusplan", Log.ERROR, "1-1: " + e.getMessage());
                    this.statusitems = new Statusitem[0];
                }
            }
        } else {
            this.statusitems = new Statusitem[0];
        }
    }

    public Statusplan(JSONArray isopen, JSONObject allitems, int ucr, Bestandsdaten bestandsdaten) throws JSONException {
        this.ucr = ucr;
        JSONObject items = allitems.getJSONObject("items");
        if (isopen.length() > 0) {
            statusitems = new Statusitem[isopen.length()];
            int[] itopen = new int[isopen.length()];
            // Sized to all delivered items but filled from the front by itposbesch, so slots past
            // the ids actually found stay null: five items with two matching ids leave indexes 2
            // to 4 null.
            JSONObject[] itios = new JSONObject[items.length()];
            int itposbesch = 0;
            for (int k = 0; k < isopen.length(); k++) {
                try {
                    // The same id is read as a string to use as a key in items and as an int for
                    // the cache lookup.
                    String ito = isopen.getString(k);
                    itopen[k] = isopen.getInt(k);
                    if (items.has(ito)) {
                        JSONObject curios = items.getJSONObject(ito);
                        this.statusitems[k] = new Statusitem(curios);
                        itios[itposbesch] = curios;
                        itposbesch++;

                    } else {
                        this.statusitems[k] = new Statusitem(bestandsdaten.getItemObject(Bestandsdaten.Itemtype.STATUSPLAN, itopen[k], ucr));
                        if (this.statusitems[k] == null) bestandsdaten.faultyData();
                    }
                } catch (JSONException e) {
                    Logger.log("models.Statusplan", Log.DEBUG, "2: " + e.getMessage());
                    this.statusitems = new Statusitem[0];
                    Sentry.captureException(e);
                }
            }
            // Runs once after the loop with all ids and the objects collected from items.
            bestandsdaten.updateItems(Bestandsdaten.Itemtype.STATUSPLAN, itopen, itios, ucr);
        } else {
            this.statusitems = new Statusitem[0];
        }
    }

    public final void setStatusitem(Statusitem addStatus) {
        if (this.statusitems == null) {
            Logger.log("models.Statusplan", Log.ERROR, "setStatusitem statusitems null");
            return;
        }
        // The first item with a matching id is replaced in place and the size stays the same.
        for (int s = 0; s < this.statusitems.length; s++) {
            if (this.statusitems[s].id == addStatus.id) {
                this.statusitems[s] = addStatus;
                return;
            }
        }
        ArrayList<Statusitem> newlist = new ArrayList<>(Arrays.asList(this.statusitems));
        this.statusitems = new Statusitem[newlist.size() + 1];
        // toArray fills the oversized array and leaves its last slot null; with three items the
        // result has length 4 and addStatus goes to index 3.
        this.statusitems = newlist.toArray(new Statusitem[newlist.size() + 1]);
        this.statusitems[newlist.size()] = addStatus;
    }

}
