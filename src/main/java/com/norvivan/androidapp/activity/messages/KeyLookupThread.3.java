package com.norvivan.androidapp.activity.messages;

import android.content.Context;
import android.util.Log;

import androidx.sqlite.SQLiteStatement$_CC;

import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.EncKeys;
import com.norvivan.androidapp.service.ServiceHandler;

class KeyLookupThread extends Thread {
 private final Context context;
 private final NewsDetailEditFragment owner;

 public KeyLookupThread(NewsDetailEditFragment owner, Context context) {
  this.context = context;
  this.owner = owner;
 }

 @Override
 public void run() {
  AbstractANEEditFragment fragment = owner;
  fragment.encKeys = EncKeys.lookupKey(fragment.centralCluster.id, fragment.bestandsdaten);
  if (fragment.encKeys == null) {
   StringBuilder sb = new StringBuilder();
   sb.append("attachmentSetup key null ");
   SQLiteStatement$_CC.m(fragment.centralCluster.id, Log.ERROR, "NewsDetailEdit", sb);
   try {
    ServiceHandler serviceHandler = new ServiceHandler(context);
    // pull the keys from the server, then retry the lookup
    if (serviceHandler.pullKeys()) {
     fragment.encKeys = EncKeys.lookupKey(fragment.centralCluster.id, fragment.bestandsdaten);
    } else {
     Logger.log("NewsDetailEdit", Log.ERROR, "lookup failed!");
    }
    fragment.keyThread = null;
    return;

   } catch (Exception e) {
    SQLiteStatement$_CC.m("attachSetup keys: ", e, Log.ERROR, "NewsDetailEdit");
   }
  }
 }
}
