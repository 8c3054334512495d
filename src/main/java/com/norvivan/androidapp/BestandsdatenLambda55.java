/*
 * Forwards a stored batch of items to the instance's updateItemsTask when run, passing the item
 * type, id array, JSON item array, count and a final argument of 0, so the call can be handed off
 * as a Runnable and carried out later.
 */
package com.norvivan.androidapp;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

public final class BestandsdatenLambda55 implements Runnable {
    public final Bestandsdaten bestandsdaten;
    public final Bestandsdaten.Itemtype itemtype;
    public final int[] ids;
    public final JSONObject[] items;
    public final int count;

    public BestandsdatenLambda55(Bestandsdaten bestandsdaten, Bestandsdaten.Itemtype itemtype, int[] ids, JSONObject[] items, int count) {
        this.bestandsdaten = bestandsdaten;
        this.itemtype = itemtype;
        this.ids = ids;
        this.items = items;
        this.count = count;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SimpleDateFormat simpleDateFormat = Bestandsdaten.diveraDateFormat;
        this.bestandsdaten.updateItemsTask(this.itemtype, this.ids, this.items, this.count, 0);
    }
}
