/*
 * Parses a name-monitor JSON object into an array of status containers, each holding a list of
 * entries and a set of qualification groups. The outer object's keys are numeric container ids,
 * and each key's value goes to the inner Statuscontainer constructor. That constructor reads the
 * "all" array into AllObject entries and the "qualification" object into Qualificationobject
 * groups of consumer ids. JSON parse failures are logged and reported to Sentry instead of being
 * thrown. SortByUser later reorders a container's entries in place, looking up consumer names
 * through a Cluster passed in by the caller.
 */
package com.norvivan.androidapp.models;

import android.util.Log;

import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NameMonitor extends Monitor {

    /**
     * Never null once the constructor finishes: every path, including the catch, assigns an array,
     * which is empty when there are no keys or any key fails to parse.
     */
    public Statuscontainer[] statuscontainers;

    public NameMonitor(int monitor_id, JSONObject jsonObject) {
        this.localMonitorId = monitor_id;
        try {
            // names() gives the object's keys, or null when it has none; the null case is handled
            // by the else branch.
            JSONArray statuscontainer_ids = jsonObject.names();

            if (statuscontainer_ids != null) {
                this.statuscontainers = new Statuscontainer[statuscontainer_ids.length()];
                int counter = 0;
                while (counter < this.statuscontainers.length) {
                    // Each key is read as an int, so keys must be numeric strings; a key such as
                    // "abc" throws, and the catch replaces every container parsed so far with an
                    // empty array.
                    int sc_id = statuscontainer_ids.getInt(counter);
                    // The int is turned back into a string to look up the container's own object
                    // under the same key.
                    statuscontainers[counter] = new Statuscontainer(sc_id, jsonObject.getJSONObject(sc_id + ""));
                    counter++;
                }
            } else {
                // monitor has no objects
                this.statuscontainers = new Statuscontainer[0];
            }
        } catch (JSONException e) {
            Logger.log("NameMonitor", Log.ERROR, jsonObject + " NameMonitor " + e);
            Sentry.captureException(e);
            this.statuscontainers = new Statuscontainer[0];
        }
    }

    /**
     * Non-static inner class, so each instance belongs to an enclosing NameMonitor; it sets the
     * inherited id plus the entry list and the qualification groups.
     */
    public class Statuscontainer extends com.norvivan.androidapp.models.Statuscontainer {

        /**
         * Entries keep the order of the "all" array until SortByUser reorders them in place.
         */
        public AllObject[] all;
        /**
         * One group per key of the "qualification" object.
         */
        public NameMonitor.Statuscontainer.Qualificationobject[] qualifications;

        public Statuscontainer(int id, JSONObject jsonObject) {
            try {
                this.id = id;
                // A missing "all" array or "qualification" object throws into the catch at the
                // end, and fields not yet assigned stay null; for example, a container with "all"
                // but no "qualification" keeps its entries while qualifications stays null.
                JSONArray all_array = jsonObject.getJSONArray("all");
                all = new NameMonitor.Statuscontainer.AllObject[all_array.length()];
                for (int i = 0; i < all_array.length(); i++) {
                    JSONObject all_object = all_array.getJSONObject(i);
                    AllObject allObject = new AllObject();
                    // Absent fields fall back to defaults instead of failing: 0 for numbers and an
                    // empty string for the note.
                    allObject.id = all_object.optInt("id", 0);
                    allObject.ts = all_object.optLong("ts", 0);
                    allObject.note = all_object.optString("note", "");
                    allObject.vehicle = all_object.optInt("vehicle", 0);
                    all[i] = allObject;
                }

                JSONObject all_qualifications = jsonObject.getJSONObject("qualification");
                // The qualification keys are status values as numeric strings, each mapping to an
                // array of objects whose "id" is a consumer id.
                JSONArray qualification_ids = all_qualifications.names();
                if (qualification_ids != null) {
                    qualifications = new NameMonitor.Statuscontainer.Qualificationobject[qualification_ids.length()];
                    for (int j = 0; j < qualifications.length; j++) {
                        int q_id = qualification_ids.getInt(j);
                        JSONArray qualification_object = all_qualifications.getJSONArray(q_id + "");
                        Qualificationobject qualificationobject = new Qualificationobject();
                        // The key itself becomes the group's status; for
                        // {"2":[{"id":11},{"id":12}]} this gives status 2 with consumerID [11,
                        // 12].
                        qualificationobject.status = q_id;
                        qualificationobject.consumerID = new int[qualification_object.length()];
                        for (int i = 0; i < qualificationobject.consumerID.length; i++) {
                            JSONObject consumerObject = qualification_object.getJSONObject(i);
                            // A consumer object without "id" is stored as 0.
                            qualificationobject.consumerID[i] = consumerObject.optInt("id", 0);
                        }
                        qualifications[j] = qualificationobject;
                    }
                } else {
                    qualifications = new NameMonitor.Statuscontainer.Qualificationobject[0];
                }

            } catch (JSONException e) {
                Logger.log("NameMonitor", Log.DEBUG, jsonObject + " sc e " + e);
                Sentry.captureException(e);
            }
        }

        /**
         * sort helper:
         * - 1: by user: firstname
         * - 2: by user: lastname
         * - 3: by timestamp, newest first
         */
        public final void SortByUser(int sort, final Cluster cluster) {
            // Any sort value other than 1, 2 or 3 leaves the entries unchanged; each case sorts
            // the all array itself, so the new order is visible through every reference to it.
            switch (sort) {
                case 1:
                    Arrays.sort(all, new Comparator<NameMonitor.Statuscontainer.AllObject>() {
                        @Override
                        public int compare(NameMonitor.Statuscontainer.AllObject lhs, NameMonitor.Statuscontainer.AllObject rhs) {
                            // Names come from the cluster by entry id; when the left entry has no
                            // consumer the comparison returns -1 before the right one is checked,
                            // and a missing right consumer returns 1.
                            Consumer consumer1 = cluster.getConsumerFullById(lhs.id);
                            Consumer consumer2 = cluster.getConsumerFullById(rhs.id);
                            if (consumer1 == null) {
                                return -1;
                            }
                            if (consumer2 == null) {
                                return 1;
                            }
                            // Case is ignored, so "anna" and "Anna" compare equal and keep their
                            // relative order, since Arrays.sort on objects is stable.
                            int result = consumer1.firstname.compareToIgnoreCase(consumer2.firstname);
                            return result;
                        }
                    });
                    break;
                case 2:
                    Arrays.sort(all, new Comparator<NameMonitor.Statuscontainer.AllObject>() {
                        @Override
                        public int compare(NameMonitor.Statuscontainer.AllObject lhs, NameMonitor.Statuscontainer.AllObject rhs) {
                            Consumer consumer1 = cluster.getConsumerFullById(lhs.id);
                            Consumer consumer2 = cluster.getConsumerFullById(rhs.id);
                            if (consumer1 == null) {
                                return -1;
                            }
                            if (consumer2 == null) {
                                return 1;
                            }
                            // Same rules as case 1, but comparing lastname.
                            int result = consumer1.lastname.compareToIgnoreCase(consumer2.lastname);
                            return result;
                        }
                    });
                    break;
                case 3:
                    Arrays.sort(all, new Comparator<NameMonitor.Statuscontainer.AllObject>() {
                        @Override
                        public int compare(NameMonitor.Statuscontainer.AllObject lhs, NameMonitor.Statuscontainer.AllObject rhs) {
                            // The arguments are swapped to get descending order: entries with ts
                            // 200 and 100 end up as 200, then 100.
                            return Long.compare(rhs.ts, lhs.ts);
                        }
                    });
                    break;
            }
        }

        /**
         * Adds the consumer ids of one status group to the inherited status field.
         */
        public class Qualificationobject extends com.norvivan.androidapp.models.Statuscontainer.Qualificationobject {
            public int[] consumerID;
        }

        /**
         * One entry of the "all" array: consumer id, timestamp, note and vehicle, read from JSON
         * with defaults.
         */
        public class AllObject {
            public int id;
            public long ts;
            public String note;
            public int vehicle;
        }
    }
}
