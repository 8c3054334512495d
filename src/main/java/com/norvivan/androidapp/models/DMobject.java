/*
 * Builds an array of DMitem from a JSON list of ids. Each item comes from the JSON objects sent
 * with the response, or from stored data through the Bestandsdaten object when its id is not among
 * them. The first constructor then hands all ids and the delivered objects to
 * Bestandsdaten.updateItems, and reports faulty data once if any id threw. The second constructor
 * reads every item from storage. filter() returns only the non-null items whose unread flag is
 * set.
 */
package com.norvivan.androidapp.models;

import android.util.Log;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.helper.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DMobject {
    public int ucr;
    public DMitem[] dMitems;

    public DMobject(JSONArray jsonIDs, JSONObject jsonObjects, int ucr, Bestandsdaten problems) {
        if (jsonObjects == null) Logger.log("DMObject", Log.ERROR, "JSON OBJECT NULL on CREATE");
        this.ucr = ucr;

        if (jsonIDs.length() > 0) {

            dMitems = new DMitem[jsonIDs.length()];
            // Sized by the number of delivered objects, not ids, and filled in id order only for
            // delivered ids. Example: ids [5,7,9] with objects for 5 and 9 gives Objects [obj5,
            // obj9] next to ids [5,7,9].
            JSONObject[] Objects = new JSONObject[jsonObjects.length()];
            boolean broken = false;
            int[] ids = new int[jsonIDs.length()];
            // next free slot in Objects for items delivered with the response
            int counter = 0;

            for (int i = 0; i < jsonIDs.length(); i++) {

                try {

                    // The id is read twice: as a string to key jsonObjects, and as an int for
                    // storage lookups and updateItems; a non-numeric entry throws here and leaves
                    // ids[i] at 0.
                    String id = jsonIDs.getString(i);
                    ids[i] = jsonIDs.getInt(i);
                    if (jsonObjects.has(id)) {
                        JSONObject dat = jsonObjects.getJSONObject(id);
                        if (dat != null) {
                            dMitems[i] = new DMitem(dat);
                            Objects[counter] = dat;

                            if (dMitems[i] != null) {
                            } else {
                                Logger.log("DMObject", Log.ERROR, "could not retrieve newsitem");
                            }

                        } else {
                            Logger.log("DMObject", Log.ERROR, ids[i]+" jsonObject1 == null "+id+" "+jsonObjects.toString());
                            dMitems[i] = new DMitem(problems.getItemObject(Bestandsdaten.Itemtype.DM,ids[i],ucr));
                            Objects[counter] = null;
                        }
                        // counter only advances in the delivered branch, so it always points at
                        // the next free slot of Objects.
                        counter++;
                    } else {
                        Log.i("DMObject", "jsonobject doenst have " + id);
                        // An id absent from the response falls back to the stored copy; a null
                        // result is logged and flagged as faulty data.
                        dMitems[i] = new DMitem(problems.getItemObject(Bestandsdaten.Itemtype.DM, ids[i], ucr));
                        if (dMitems[i] == null) {
                            Logger.log("DMObject", Log.ERROR, "in db not found: " + ids[i]);
                            problems.faultyData();
                        }
                    }

                } catch (Exception e) {
                    // One bad id is logged and marked, and the loop goes on, leaving dMitems[i]
                    // null for that id.
                    Logger.log("DMObject", Log.ERROR, "2-1: " + e);
                    broken = true;
                }
            }

            if (broken) {
                problems.faultyData();
            }

            // Runs even when broken was set, with whatever ids and objects were collected.
            problems.updateItems(Bestandsdaten.Itemtype.DM, ids, Objects, ucr);

        } else {
            Logger.log("DMObject", Log.ERROR, ucr + " no dmitems!");
            // An empty id list yields an empty array rather than null.
            dMitems = new DMitem[0];
        }
    }

    /**
     * A null or empty id list leaves dMitems null; filter() copes with that by returning an empty
     * array.
     */
    public DMobject(JSONArray jsonIDs, int ucr, Bestandsdaten problems) {
        this.ucr = ucr;
        if (jsonIDs != null && jsonIDs.length() > 0) {

            dMitems = new DMitem[jsonIDs.length()];
            for (int i = 0; i < jsonIDs.length(); i++) {
                try {

                    JSONObject object = problems.getItemObject(Bestandsdaten.Itemtype.DM, jsonIDs.getInt(i), ucr);
                    if (object == null) {
                        Logger.log("DMObject", Log.ERROR, "DMobject 1: json object null " + jsonIDs.getInt(i));
                    }
                    dMitems[i] = new DMitem(object);


                } catch (Exception e) {
                    Logger.log("DMObject", Log.ERROR, "1-1: " + e);
                    // Any failure while reading a stored item sets the pull timestamp to 0.
                    problems.setPullTimestamp(0);
                }
            }

        }
    }

    /**
     * Leaves dMitems null.
     */
    public DMobject() {}

    /**
     * Keeps the original order and skips null slots, e.g. [a(unread), null, b(read), c(unread)]
     * gives [a, c].
     */
    public final DMitem[] filter() {
        if (dMitems != null) {
            ArrayList<DMitem> unread = new ArrayList<>(dMitems.length);
            for (DMitem civILItem : dMitems) {
                if (civILItem != null) {
                    if (civILItem.unread) {
                        unread.add(civILItem);
                    }
                }
            }
            return unread.toArray(new DMitem[unread.size()]);
        } else {
            return new DMitem[0];
        }
    }
}
