package com.norvivan.androidapp.models;

import com.norvivan.androidapp.listener.OnMsgFragmentInteractionListener;
import com.norvivan.androidapp.helper.Logger;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Messengerchannel {
    public int unread = 0;
    public int id;
    public String title, description;
    public int clusterId;
    public OnMsgFragmentInteractionListener.ForeignType foreignType;
    public int foreignId;
    public int messageCount;
    public int firstMessageID, lastMessageID;
    public Access selfAccess;
    public Access[] ucrAccess;
    public Config[] config;
    public boolean editable, accessAll;
    public Entitities entities;
    public Date tsLastMessage;
    public Date tsCreate, tsUpdate, tsDelete;
    public boolean dummy = false;

    public Messengerchannel(JSONObject mchannel) throws JSONException {
        if (mchannel == null) {
            Logger.log("MChannel", 6, "JSONOBJECT NULL");
            dummy = true;
            return;
        }
        id = mchannel.getInt("id");
        String ftype = mchannel.getString("foreign_type").toUpperCase();
        if (!ftype.isEmpty()) {
            foreignType = OnMsgFragmentInteractionListener.ForeignType.valueOf(ftype);
        }
        if (mchannel.has("entities")) {
            JSONObject jEntitities = mchannel.getJSONObject("entities");
            Entitities entities = new Entitities();
            if (jEntitities.has("group")) {
                JSONArray jGroups = jEntitities.getJSONArray("group");
                entities.group = new int[jGroups.length()];
                for (int j = 0; j < jGroups.length(); j++) {
                    int groupid = jGroups.optInt(j);
                    entities.group[j] = groupid;
                }
            } else entities.group = new int[0];
            if (jEntitities.has("cluster")) {
                JSONArray jClusters = jEntitities.getJSONArray("cluster");
                entities.cluster = new int[jClusters.length()];
                for (int j = 0; j < jClusters.length(); j++) {
                    int clusterid = jClusters.optInt(j);
                    entities.cluster[j] = clusterid;
                }
            }
            if (jEntitities.has("user_cluster_relation")) {
                JSONArray jNotifyRel = jEntitities.getJSONArray("user_cluster_relation");
                entities.user_cluster_relation = new int[jNotifyRel.length()];
                for (int j = 0; j < jNotifyRel.length(); j++) {
                    int jurid = jNotifyRel.optInt(j);
                    entities.user_cluster_relation[j] = jurid;
                }
            }
            this.entities = entities;
        }
        foreignId = mchannel.optInt("foreign_id", 0);
        mchannel.optInt("author_id");
        clusterId = mchannel.optInt("cluster_id");
        title = mchannel.optString("title");
        description = mchannel.optString("description");
        messageCount = mchannel.optInt("message_count");
        firstMessageID = mchannel.optInt("first_message_id");
        lastMessageID = mchannel.optInt("last_message_id");
        mchannel.optBoolean("hidden");
        mchannel.optBoolean("deleted");
        JSONObject jSelfAccess = mchannel.getJSONObject("self_access");
        selfAccess = new Access(jSelfAccess);
        editable = mchannel.optBoolean("editable");
        accessAll = mchannel.optBoolean("access_all");
        mchannel.optBoolean("private_mode");

        long tsUpdate = mchannel.optLong("ts_create");
        if (tsUpdate > 0) {
            Logger.log("MChannel", 3,  "ts_create " + tsUpdate);
            tsCreate = new Date(tsUpdate * 1000);
        } else Logger.log("MChannel", 6,  "ts_create 0 " + mchannel);
        tsUpdate = mchannel.optLong("ts_update");
        if (tsUpdate > 0) this.tsUpdate = new Date(tsUpdate * 1000);
        long ts_publish = mchannel.optLong("ts_publish");
        if (ts_publish > 0) new Date(ts_publish * 1000);
        long ts_archive = mchannel.optLong("ts_archive");
        if (ts_archive > 0) new Date(ts_archive * 1000);
        long ts_delete = mchannel.optLong("ts_delete"); //deleted
        if (ts_delete > 0) tsDelete = new Date(ts_delete * 1000);
        long tsLastMessage = mchannel.optLong("ts_last_message");
        if (tsLastMessage > 0) this.tsLastMessage = new Date(tsLastMessage * 1000);

        if (mchannel.has("ucr_access")) {
            try {
                JSONObject jUcrAcc = mchannel.getJSONObject("ucr_access");
                Iterator<String> it = jUcrAcc.keys();
                ucrAccess = new Access[jUcrAcc.length()];
                int ucra = 0;
                while (it.hasNext()) {
                    String next = it.next();
                    JSONObject jucrSingleAcc = jUcrAcc.getJSONObject(next);
                    ucrAccess[ucra] = new Access(jucrSingleAcc);
                    ucra++;
                }
            } catch (JSONException e) {
                Logger.log("MChannel", 6,  id + " ucrAcc " + e);
                ucrAccess = new Access[0];
            }
        } else ucrAccess = new Access[0];

        if (mchannel.has("config")){
            try {
                JSONObject jConfig = mchannel.getJSONObject("config");
                config = new Config[jConfig.length()];
                Iterator<String> it = jConfig.keys();
                int c = 0;
                while (it.hasNext()) {
                    String next = it.next();
                    JSONObject jConfigObj = jConfig.getJSONObject(next);
                    config[c] = new Config(next, jConfigObj);
                    c++;
                }
            } catch (Exception e){
                config = new Config[0];
                Logger.log("MChannel", 6,  id + " config  " + e);
            }
        } else config = new Config[0];

    }

    public class Access {
        // editable = can edit access levels, writable = can send messages
        public final boolean editable, writable, attachable;
        public enum Extension { SILENT }
        public Extension extension;
        public boolean silent;
        public Date tsSilentStart, tsSilentExpire;
        public int lastMessageID;
        public Access (JSONObject o) {
            o.optInt("id");
            o.optInt("user_cluster_relation_id");
            o.optBoolean("joined");
            editable = o.optBoolean("editable");
            writable = o.optBoolean("writable");
            attachable = o.optBoolean("attachable");
            o.optBoolean("notification");
            o.optBoolean("access");
            silent = o.optBoolean("silent");
            if ("silent".equals(o.optString("extension"))) extension = Extension.SILENT;
            long tslongSilentStart = o.optLong("ts_silent_start");
            if (tslongSilentStart > 0) tsSilentStart = new Date(tslongSilentStart*1000);
            long tslongSilentExpire = o.optLong("ts_silent_expire");
            if (tslongSilentExpire > 0) tsSilentExpire = new Date(tslongSilentExpire*1000);
            long tslongAccessstart = o.optLong("ts_access_start");
            if (tslongAccessstart > 0) new Date(tslongAccessstart*1000);
            long tslongAccessexpire = o.optLong("ts_access_expire");
            if (tslongAccessexpire > 0) new Date(tslongAccessexpire*1000);
            long tslongCreate = o.optLong("ts_create");
            if (tslongCreate > 0) new Date(tslongCreate*1000);
            long tslongActivity = o.optLong("ts_last_activity");
            if (tslongActivity > 0) new Date(tslongActivity*1000);



            lastMessageID = o.optInt("last_message_id");
            o.optBoolean("access_earlier_messages");
        }
    }

    public class Config {
        public final String name;
        public final boolean editable, writable, attachable, notification, accessEarlierMessages, accessStart, accessEnd;
        public final long tsAccessStart, tsAccessEnd;

        public Config (String name, JSONObject o) {
            this.name = name;
            editable = o.optBoolean("editable");
            writable = o.optBoolean("writable");
            attachable = o.optBoolean("attachable");
            notification = o.optBoolean("notification");
            accessEarlierMessages = o.optBoolean("access_earlier_messages");
            accessStart = o.optBoolean("access_start");
            accessEnd = o.optBoolean("access_end");
            tsAccessStart = o.optLong("ts_access_start");
            tsAccessEnd = o.optLong("ts_access_expire");
        }

    }

    @Override
    public final String toString() {
        return "Messagechannel{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", tsLaste='" + (tsLastMessage == null ? "null" : tsLastMessage.toString()) +  '\'' +
                '}';
    }
}
