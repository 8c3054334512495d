package com.norvivan.androidapp.models;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.service.ServiceHandler;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Messengerchannelobject {
    public Messengerchannel[] messengerchannels;
    public int unread = 0;
    public int ucr;
    public Messengerchannelobject (){}

    public Messengerchannelobject(JSONArray idlist, int ucr, Bestandsdaten bd){
        this.ucr = ucr;
        if (idlist != null && idlist.length() > 0) {
            messengerchannels = new Messengerchannel[idlist.length()];
            unread = 0;
            for (int i = 0; i < idlist.length(); i++) {
                try {
                    JSONObject jItemobject = bd.getItemObject(Bestandsdaten.Itemtype.MESSAGE_CHANNEL, idlist.getInt(i), ucr);
                    if (jItemobject == null){
                        Logger.log("MCObj",6,  "Messengerobject 1: json object null " + idlist.getInt(i));
                    }
                    messengerchannels[i] = new Messengerchannel(jItemobject);
                    if (messengerchannels[i].dummy){
                        Logger.log("MCObj", 6, idlist.getInt(i) + " 3 MCO dummy found" );
                        continue;
                    }
                    if (messengerchannels[i].messageCount > 0 && messengerchannels[i].selfAccess.lastMessageID != messengerchannels[i].lastMessageID){
                        Logger.log("MCObj", 3,messengerchannels[i].selfAccess.lastMessageID
                                + " different lastMessageID " + messengerchannels[i].lastMessageID);
                        messengerchannels[i].unread = 1;
                        unread += messengerchannels[i].unread;
                    }
                } catch (Exception e) {
                    Logger.log("MCObj", 6, "1-1: " + e);
                    bd.setPullTimestamp(0);
                }
            }
        };
    }


    public Messengerchannelobject(JSONArray idlist, JSONObject inputjsonobj, int ucr, Context context){
        Bestandsdaten bd = Bestandsdaten.getMiniInstance(context);
        int[] ids;
        this.ucr = ucr;
        unread = 0;
        if (idlist.length() > 0) {
            JSONObject[] jArr;
            this.messengerchannels = new Messengerchannel[idlist.length()];
            ids = new int[idlist.length()];
            jArr = new JSONObject[inputjsonobj.length()];
            int i, r = 0;
            for (i = 0; i < idlist.length(); i++) {
                try {
                    String id = idlist.getString(i);
                    ids[i]= idlist.getInt(i);
                    if (inputjsonobj.has(id)) {
                        JSONObject jmessengerchannel = inputjsonobj.getJSONObject(id);
                        messengerchannels[i] = new Messengerchannel(jmessengerchannel);
                        if (messengerchannels[i] != null) {
                            if (messengerchannels[i].dummy){
                                Logger.log("MCObj", 6, id + " 1 MCO dummy found, requesting" );
                                new RequestThread(context, i, ids[i]).start();
                            }else if (messengerchannels[i].messageCount > 0 && messengerchannels[i].selfAccess.lastMessageID != messengerchannels[i].lastMessageID){
                                Logger.log("MCObj", 3,messengerchannels[i].selfAccess.lastMessageID
                                        + " different lastMessageID " + messengerchannels[i].lastMessageID);
                                messengerchannels[i].unread = 1;
                                unread += messengerchannels[i].unread;
                            }
                        } else if (messengerchannels[i] != null && messengerchannels[i].dummy){
                            Logger.log("MCObj", 6,  "dummy: " + id);
                            Sentry.captureException(new NullPointerException("jsonobject, retrieve from server"));
                        }
                        jArr[r++] = jmessengerchannel;
                    }else{
                        JSONObject isobject = bd.getItemObject(Bestandsdaten.Itemtype.MESSAGE_CHANNEL, ids[i], ucr);
                        if (isobject != null){
                            messengerchannels[i] = new Messengerchannel(isobject);
                            if (messengerchannels[i].dummy){
                                Logger.log("MCObj", 6, id + " 2 MCO dummy found" );
                            } else unread += messengerchannels[i].unread;
                        }else{
                            Logger.log("MCObj",6,  "jsonobject null! " + ids[i]);
                            Sentry.captureException(new NullPointerException("MC null"));
                            new RequestThread(context, i, ids[i]).start();
                        }

                    }
                    bd.updateItems(Bestandsdaten.Itemtype.MESSAGE_CHANNEL, ids, jArr, ucr);

                } catch (Exception e) {
                    bd.faultyData();
                    Logger.log("MCObj", 6, "fault data, before updating items!");
                    Logger.log("MCObj", 6, "2-1: " + e);
                }
            }
        } else {
            Logger.log("MCObj", 6,  "no mcitems!");
            messengerchannels = new Messengerchannel[0];
        }
    }

    public class RequestThread extends Thread{
        public final int position, mAlarmID;
        public final Context context;

        public RequestThread(Context context, int position, int MAlarmID) {
            Logger.log("MCObj", 3,  "new requestthread " + MAlarmID);
            this.context = context;
            this.position = position;
            this.mAlarmID = MAlarmID;
        }

        @Override
        public final void run() {
            int position = this.position;
            Messengerchannelobject messengerchannelobject = Messengerchannelobject.this;
            Messengerchannel[] messengerchannels = messengerchannelobject.messengerchannels;
            Context context = this.context;
            if (context != null) {
                String url = "https://app.example/api/v2/message-channels/" + mAlarmID;
                ServiceHandler sh = new ServiceHandler(context);
                ArrayList params = new ArrayList<>();
                Bestandsdaten bd = Bestandsdaten.getMiniInstance(context);

                Pair<String, Integer> responsepair = sh.makeServiceCallWithParams(1, url, params);
                if (responsepair != null){
                    Logger.log("MCObj", 3, responsepair.second + " " + (responsepair.first != null ? responsepair.first : "resp.first null"));
                    if (responsepair.second == 200){
                        try {
                            JSONObject jResp = new JSONObject(responsepair.first);
                            if (jResp.optBoolean("success", false)){
                                JSONObject itemobject = jResp.getJSONObject("data");
                                messengerchannels[position] = new Messengerchannel(itemobject);
                                if (messengerchannels[position] != null) {
                                    if (messengerchannels[position].dummy){
                                        Logger.log("MCObj", 6, "rt error! " + itemobject );
                                    }else messengerchannelobject.unread = messengerchannelobject.unread + messengerchannels[position].unread;
                                }
                                bd.putItems(Bestandsdaten.Itemtype.MESSAGE_CHANNEL, new JSONObject[]{itemobject}, ucr);
                            }
                        } catch (JSONException e) {
                            Sentry.captureException(e);
                        }
                    }else{
                        Logger.log("MCObj", 6, responsepair.second + " RequestItem response " + (responsepair.first != null ? responsepair.first : ""));
                    }
                }else  Logger.log("MCObj", 6, "Resp pair!");
            }
        }
    }

    public final Messengerchannel getMessengerchannel(int id){
        if (messengerchannels != null) {
            for (Messengerchannel mc : messengerchannels) {
                if (mc != null && mc.id == id) {
                    return mc;
                }
            }
        }else {
            Logger.log("MCObj", 6 , "getMC messengerchannels are null!");
            return null;
        }
        Logger.log("MCObj", 6,  id + " :id getMessangerchannel returning null");
        return null;
    }

    public final Messengerchannel[] filter(){
        if (messengerchannels != null) {
            ArrayList<Messengerchannel> mcs = new ArrayList<>(messengerchannels.length);
            for (Messengerchannel mc: messengerchannels){
                if (mc != null && mc.unread > 0) mcs.add(mc);
            }
            return mcs.toArray(new Messengerchannel[mcs.size()]);
        }
        return new Messengerchannel[0];
    }

    public final int update(long ts, int mcID, int newmessagecount){
        if (messengerchannels != null){
            for (Messengerchannel mc : messengerchannels){
                if (mc != null) {
                    if (mc.id == mcID) {
                        mc.tsLastMessage = new Date(ts * 1000);
                        if (newmessagecount > 0) {
                            Log.i("MCObj", "unread before " + unread);
                            unread -= mc.unread;
                            mc.unread = newmessagecount - mc.messageCount;
                            unread += mc.unread;
                            Logger.log("MCObj",3,  newmessagecount + " new unread " + mc.unread + " mc.unread " + unread);
                            mc.messageCount = newmessagecount;
                        }
                        Log.i("MCObj", "updated " + mc);
                        return mc.foreignId;
                    }

                }
            }
            Logger.log("MCObj", 6, "update not found " + mcID);
        }else Logger.log("MCObj", 6, "update messengerchannels null");
        return 0;
    }

    public final void update(Bestandsdaten bd, JSONObject data){
        if (messengerchannels != null && data != null){
            int mcid = 0;
            try {
                mcid = new Messengerchannel(data).id;
                for (Messengerchannel mc : messengerchannels) {
                    if (mc != null && mc.id == mcid) {
                        Log.i("MCObj", "updated " + mcid);
                        bd.putItems(Bestandsdaten.Itemtype.MESSAGE_CHANNEL, new JSONObject[]{data}, ucr);
                        return;
                    }
                }
                Logger.log("MCObj", 6, "update not found " + mcid);
            }catch (JSONException e){
                Logger.log("MCObj", 6, "update e " + e);
            }
        }else Logger.log("MCObj", 6, "update messengerchannels null");
    }

    public final void update(int mcID, boolean silent, long tsstart, long tsexpire){
        if (messengerchannels != null){
            for (Messengerchannel mc : messengerchannels){
                if (mc != null) {
                    Messengerchannel.Access selfaccess = mc.selfAccess;
                    if (mc.id == mcID) {
                        selfaccess.silent = silent;
                        if (tsstart > 0) selfaccess.tsSilentStart = new Date(tsstart * 1000);
                        else selfaccess.tsSilentStart = null;
                        if (tsexpire > 0) selfaccess.tsSilentExpire = new Date(tsexpire * 1000);
                        else selfaccess.tsSilentExpire = null;
                        Log.i("MCObj", "updated " + mc);
                        return;
                    }
                }
            }
        }else Logger.log("MCObj", 6, "update messengerchannels null");
        Logger.log("MCObj", 6, "update not found " + mcID);
    }
}
