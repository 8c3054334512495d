/*
 * Holds the events for one ucr and counts how many are unread. The first constructor builds each
 * event from the response objects, or from storage through Bestandsdaten, and passes the ids and
 * delivered objects to updateItems. The second constructor builds every event from storage.
 * appendEvent adds a new event at the front and raises the unread count; getEvent finds an event
 * by id.
 */
package com.norvivan.androidapp.models;

import android.util.Log;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.helper.Logger;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Eventobject {
    public int unread;
    public int ucr;
    public Eventitem[] eventitems;

    public Eventobject(JSONArray jsonIDs, JSONObject jsonObjects, int ucr, Bestandsdaten problems) {
        this.ucr = ucr;
        unread = 0;

        if (jsonIDs.length() > 0) {

            eventitems = new Eventitem[jsonIDs.length()];
            // Filled in id order only for delivered ids, with counter marking the next free slot,
            // so the slots do not line up with ids.
            JSONObject[] objects = new JSONObject[jsonObjects.length()];
            boolean broken = false;
            int[] ids = new int[jsonIDs.length()];
            // next free slot in objects for items delivered with the response
            int counter = 0;

            for (int i = 0; i < jsonIDs.length(); i++) {

                try {
                    String id = jsonIDs.getString(i);

                    ids[i] = jsonIDs.getInt(i);

                    if (jsonObjects.has(id)) {
                        JSONObject dat = jsonObjects.getJSONObject(id);
                        eventitems[i] = new Eventitem(dat);
                        if (eventitems[i] != null) {
                            // unread is counted as each event is built, not from the final array.
                            if (eventitems[i].unread) unread = unread + 1;
                        }
                        objects[counter] = dat;
                        counter++;
                    } else {
                        eventitems[i] = new Eventitem(problems.getItemObject(Bestandsdaten.Itemtype.EVENT, ids[i], ucr));
                        if (eventitems[i] != null) {
                            if (eventitems[i].unread) unread = unread + 1;
                        } else {
                            problems.faultyData();
                        }
                    }

                } catch (Exception e) {
                    Logger.log("Eventobject",Log.ERROR, "2-1: " + e);
                    // An exception replaces the whole array with an empty one and marks the data
                    // as broken, which is reported once after the loop.
                    eventitems = new Eventitem[0];
                    broken = true;
                }
            }

            if (broken) {
                problems.faultyData();
            }

            // Called even when broken is set, with the ids and objects collected so far.
            problems.updateItems(Bestandsdaten.Itemtype.EVENT, ids, objects, ucr);

        } else {
            eventitems = new Eventitem[0];
        }

    }

    public Eventobject(JSONArray jsonIDs, int ucr, Bestandsdaten problems) {
        this.ucr = ucr;
        unread = 0;
        if (jsonIDs != null && jsonIDs.length() > 0) {

            eventitems = new Eventitem[jsonIDs.length()];
            for (int i = 0; i < jsonIDs.length(); i++) {
                try {

                    // Every event comes from storage; any failure empties the array and sets the
                    // pull timestamp to 0.
                    eventitems[i] = new Eventitem(problems.getItemObject(Bestandsdaten.Itemtype.EVENT, jsonIDs.getInt(i), ucr));
                    if (eventitems[i] != null) {
                        if (eventitems[i].unread) unread = unread + 1;
                    }

                } catch (Exception e) {
                    Logger.log("Eventobject",Log.ERROR, "1-1: " + e);
                    eventitems = new Eventitem[0];
                    problems.setPullTimestamp(0);
                }
            }

        } else {
            eventitems = new Eventitem[0];
        }
    }

    /**
     * Leaves eventitems null; appendEvent and getEvent both handle that.
     */
    public Eventobject() {

    }

    /**
     * Returns the new event's id, or -2 when the data can't be parsed. The event is marked
     * editable and unread and put first, e.g. [e1,e2] becomes [new,e1,e2]; the list is one longer
     * than the old array, so toArray allocates a new one.
     */
    public final int appendEvent(JSONObject data) {
        try {
            Eventitem appendedEvent = new Eventitem(data);
            appendedEvent.editable = true;
            appendedEvent.unread = true;
            unread++;
            if (eventitems != null) {
                ArrayList<Eventitem> list = new ArrayList<>(Arrays.asList(eventitems));
                list.add(0, appendedEvent);
                eventitems = list.toArray(eventitems);
                return appendedEvent.id;
            } else {
                eventitems = new Eventitem[]{appendedEvent};
                Logger.log("Eventobject",Log.ERROR, "eventiems null on appendEvent");
                return appendedEvent.id;
            }


        } catch (JSONException e) {
            Logger.log("Eventobject",Log.ERROR, "appendEvent: " + e, e);
            return -2;
        }
    }

    /**
     * Linear search that skips null slots; it returns the first match on duplicate ids, or null
     * when nothing matches or there is no array.
     */
    public final Eventitem getEvent(int eid) {
        if (eventitems != null) {
            for (int i = 0; i < eventitems.length; i++) {
                if (eventitems[i] != null) {
                    if (eventitems[i].id == eid) {
                        return eventitems[i];
                    }
                }
            }
            return null;
        } else {
            return null;
        }
    }
}
