/*
 * Abstract model of an item filled from one JSON object by setup: texts, flags, send switches,
 * position, timestamps, recipient and group id arrays, attachments and per-cluster notification
 * types. setup keeps the cross-unit metadata JSON raw. The first getCrossUnitMeta call turns it
 * into group, cluster and UCR maps and caches them, so setup must run first, and later changes to
 * crossUnitMetaJSON are ignored once the cache is filled. getPublishDate prefers the publish time
 * over the plain date.
 */
package com.norvivan.androidapp.models;

import android.util.Log;

import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ANEItem {

    /**
     * After setup, missing ints read as 0, except authorID, which reads as -1.
     */
    public int id, clusterID, countRecipients, countRead, authorID;
    public String title, text, address, displayText;
    public Date date, publishDate;
    public boolean unread, messageChannel, privateMode, hidden, deleted,
            ucrSelfAddressed, send_pager, send_call, send_sms, send_mail, send_push, editable;
    /**
     * After setup these are 0.0, not null, when the keys are missing.
     */
    public Double lat, lng;
    public int[] groups, ucrAddressed, ucrRead;
    public Attachment[] attachments;
    public JSONObject crossUnitUcrAnsweredByCluster, crossUnitUcrAnsweredcountByCluster, crossUnitMetaJSON;
    public CrossUnitMeta crossUnitMeta;
    /**
     * Maps cluster id to notification type from cluster_tree. It stays null when that key is
     * absent.
     */
    public HashMap<Integer, Integer> clusterTreeNotifcationTypes;
    public int notificationType, messageChannelID, cluster[], userClusterRelation[];

    /**
     * Returns the cached meta if present, or null when there is no cross_unit_meta JSON. Otherwise
     * it builds one map per section, keyed by each entry's id, and caches it. A null result is not
     * cached, so a later call tries again.
     */
    public CrossUnitMeta getCrossUnitMeta() {
        Log.i("ANEITEM","getCUM()");
        if(this.crossUnitMeta != null) {
            Log.i("ANEITEM", "getCUM() 1");
            return this.crossUnitMeta;
        } else if (crossUnitMetaJSON == null) {
            Logger.log("ANEITEM",Log.ERROR,"getCUM() json empty");
            return null;
        } else {
            CrossUnitMeta toReturn = new CrossUnitMeta();
            Log.i("ANEITEM","new CUM " + (crossUnitMetaJSON == null ? "jsonobject null" : crossUnitMetaJSON.toString()));

            toReturn.clusterHashMap = new HashMap();

            // Entries whose id is 0 or negative are left out. A JSONException ends this section's
            // loop but keeps the entries already added, and parsing continues with the next
            // section.
            if (crossUnitMetaJSON.has("clusters")) {
                try {
                    JSONObject json = crossUnitMetaJSON.getJSONObject("clusters");
                    for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        CrossUnitMeta.Cluster cluster = new CrossUnitMeta.Cluster(json.getJSONObject(key));
                        if (cluster.id > 0)
                            toReturn.clusterHashMap.put(cluster.id, cluster);
                    }
                } catch (JSONException e) {
                    Logger.log("ANEITEM", Log.ERROR, "CUM iter " + e);
                }
            }
            toReturn.groupHashMap = new HashMap();
            if (crossUnitMetaJSON.has("groups")) {
                try {
                    JSONObject json = crossUnitMetaJSON.getJSONObject("groups");
                    for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        CrossUnitMeta.Group group = new CrossUnitMeta.Group(json.getJSONObject(key));
                        if (group.id > 0)
                            toReturn.groupHashMap.put(group.id, group);
                    }
                } catch (JSONException e) {
                    Logger.log("ANEITEM", Log.ERROR, "CUM iter " + e);
                }
            } else {
                toReturn.groupHashMap = new HashMap();
                // Only missing groups is logged as an error. Missing clusters or ucrs silently
                // give empty maps.
                Logger.log("ANEITEM", Log.ERROR, "CUM has no groups");

            }

            toReturn.ucrsHashMap = new HashMap();
            if (crossUnitMetaJSON.has("ucrs")) {
                try {
                    JSONObject json = crossUnitMetaJSON.getJSONObject("ucrs");
                    for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        CrossUnitMeta.UCR ucr = new CrossUnitMeta.UCR(json.getJSONObject(key));
                        if (ucr.id > 0)
                            toReturn.ucrsHashMap.put(ucr.id, ucr);
                    }
                } catch (JSONException e) {
                    Logger.log("ANEITEM", Log.ERROR, "CUM iter " + e);
                }
            }
            this.crossUnitMeta = toReturn;
            return toReturn;
        }
    }

    /**
     * Falls back to date when no positive ts_publish was parsed. Returns null if setup never ran.
     */
    public final Date getPublishDate() {
        if(this.publishDate != null) {
            return this.publishDate;
        }
        return this.date;
    }

    /**
     * Missing keys fall back to defaults: false, 0, an empty string, 0.0 for lat and lng, and -1
     * for author_id.
     */
    public final void setup(JSONObject json) {
        this.messageChannel = json.optBoolean("message_channel");
        this.messageChannelID = json.optInt("message_channel_id");
        this.unread = json.optBoolean("new");
        this.text = json.optString("text");
        this.title = json.optString("title");
        this.notificationType = json.optInt("notification_type");
        this.address = json.optString("address");
        this.lat = json.optDouble("lat",0.0);
        this.lng = json.optDouble("lng",0.0);

        this.send_call = json.optBoolean("send_call",false);
        this.send_mail = json.optBoolean("send_mail",false);
        this.send_sms = json.optBoolean("send_sms",false);
        this.send_pager = json.optBoolean("send_pager",false);
        this.send_push = json.optBoolean("send_push",false);

        this.id = json.optInt("id");

        this.authorID = json.optInt("author_id",-1);
        this.countRecipients = json.optInt("count_recipients");
        this.countRead = json.optInt("count_read");
        this.ucrSelfAddressed = json.optBoolean("ucr_self_addressed");
        this.editable = json.optBoolean("editable");
        this.hidden = json.optBoolean("hidden");
        this.deleted = json.optBoolean("deleted");
        this.clusterID = json.optInt("cluster_id");


        // text is never null here, because optString yields an empty string for a missing key. For
        // example, "A<br>&bull; B" becomes "A• B": the entities become the diamond and bullet
        // symbols, and the line-break tags are removed without a replacement.
        String displayText = this.text;
        displayText = displayText.replace("&diams;","\u2662");
        displayText = displayText.replace("&bull;","\u2022");
        displayText = displayText.replace("<br />","");
        displayText = displayText.replace("<br>","");
        this.displayText = displayText;

        // Timestamps arrive in seconds and Date takes milliseconds, so 1000 becomes 1000000. A
        // missing date gives the epoch.
        this.date = new Date(json.optLong("date") * 1000);
        // publishDate is set only for a positive ts_publish, so 0 or -1 leaves it null and
        // getPublishDate uses date.
        if(json.has("ts_publish")) {
            long ts_publish = json.optLong("ts_publish",-1);
            if(ts_publish > 0) {
                this.publishDate = new Date(ts_publish * 1000);
            }
        }

        // A missing array or a non-integer element throws. The exception goes to Sentry and the
        // field becomes an empty array, dropping any values already copied. ucr_read and group
        // below follow the same rules.
        try{
            JSONArray ucr_addressed = json.getJSONArray("ucr_addressed");
            this.ucrAddressed = new int[ucr_addressed.length()];
            for(int a = 0; a < ucr_addressed.length(); a++){
                this.ucrAddressed[a] = ucr_addressed.getInt(a);
            }
        }catch(JSONException e){
            Sentry.captureException(e);
            this.ucrAddressed = new int[0];
        }

        try{
            JSONArray ucr_read = json.getJSONArray("ucr_read");
            this.ucrRead = new int[ucr_read.length()];
            for(int r = 0; r < ucr_read.length(); r++){
                this.ucrRead[r] = ucr_read.getInt(r);
            }
        }catch(JSONException e){
            Sentry.captureException(e);
            this.ucrRead = new int[0];
        }

        this.privateMode = json.optBoolean("private_mode",false);

        try{
            JSONArray group = json.getJSONArray("group");
            this.groups = new int[group.length()];
            for(int a = 0; a < group.length(); a++){
                this.groups[a] = group.getInt(a);
            }
        }catch(JSONException e){
            Sentry.captureException(e);
            this.groups = new int[0];
        }
        json.optInt("attachment_count");
        // Absent attachments give an empty array without a report. A malformed array is logged,
        // reported and also yields an empty array.
        if (json.has("attachments")) {
            try {
                JSONArray attachmentJSONArray = json.getJSONArray("attachments");
                this.attachments = new Attachment[attachmentJSONArray.length()];
                for (int a = 0; a < attachmentJSONArray.length(); a++) {
                    this.attachments[a] = new Attachment(attachmentJSONArray.getJSONObject(a));
                }

            } catch (JSONException e) {
                Logger.log("ANEITEM", Log.ERROR, e.toString());
                Sentry.captureException(e);
                this.attachments = new Attachment[0];
            }
        } else {
            this.attachments = new Attachment[0];
        }

        this.crossUnitUcrAnsweredByCluster = json.optJSONObject("cross_unit_ucr_answered_by_cluster");
        this.crossUnitUcrAnsweredcountByCluster = json.optJSONObject("cross_unit_ucr_answeredcount_by_cluster");
        // Stored raw for getCrossUnitMeta to parse later. It is null when the key is absent or is
        // not an object.
        this.crossUnitMetaJSON = json.optJSONObject("cross_unit_meta");
        // The map is created before parsing, so a JSONException keeps the pairs already read. Keys
        // go through Integer.valueOf, so a non-numeric key throws a NumberFormatException, which
        // this catch does not handle.
        if(json.has("cluster_tree")){
            try{
                clusterTreeNotifcationTypes = new HashMap();
                JSONObject clusterTree = json.getJSONObject("cluster_tree");
                for (Iterator<String> iter = clusterTree.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    JSONObject entry = clusterTree.getJSONObject(key);
                    int id = entry.getInt("notification_type");
                    clusterTreeNotifcationTypes.put(Integer.valueOf(key), id);
                }
            }catch(JSONException e){
                Logger.log("ANEITEM",Log.ERROR,"clusterTree e: " + e);
            }
        }
    }


    /**
     * Lookup tables built by getCrossUnitMeta, each keyed by the entry's own id.
     */
    public static class CrossUnitMeta{
        public HashMap<Integer, Group> groupHashMap;
        public HashMap<Integer, Cluster> clusterHashMap;
        public HashMap<Integer, UCR> ucrsHashMap;


        public static class Group{

            public int id, clusterId;
            public String name;

            public Group(){

            }

            /**
             * Throws JSONException when id, cluster_id or name is missing. A null object leaves id
             * at 0.
             */
            public Group(JSONObject json) throws JSONException {
                if(json!= null) {
                    this.id = json.getInt("id");
                    this.clusterId = json.getInt("cluster_id");
                    this.name = json.getString("name");
                }
            }
        }

        public static class UCR{
            public int id, clusterID;
            public String stdformat_name;

            /**
             * Uses the same rules as Group, with id, cluster_id and stdformat_name all required.
             */
            public UCR(JSONObject json) throws JSONException {
                if(json!= null) {
                    this.id = json.getInt("id");
                    this.clusterID = json.getInt("cluster_id");
                    this.stdformat_name = json.getString("stdformat_name");
                }
            }
        }

        public static class Cluster{
            public int id, isRoot;
            public String name, shortname;

            public Cluster(int id, String name){
                this.id = id;
                this.name = name;
            }

            /**
             * id, name and shortname are required. isRoot defaults to 0 when it is missing.
             */
            public Cluster(JSONObject json) throws JSONException {
                if(json!= null) {
                    this.id = json.getInt("id");
                    this.name = json.getString("name");
                    this.shortname = json.getString("shortname");
                    this.isRoot = json.optInt("isRoot",0);
                }
            }


        }



    }
}
