/*
 * Supplies the two orderings a MultiSortedList needs for channels. updateBy orders by id alone and
 * is used to find an existing entry. sortBy orders for display, newest activity first: it uses the
 * last-message time, falls back to the update time, and uses descending id when either side has no
 * date. Nulls sort first under updateBy and last under sortBy.
 */
package com.norvivan.androidapp.adapter;

import android.util.Log;


import com.norvivan.androidapp.elements.MultiSortedList;
import com.norvivan.androidapp.helper.Logger;
import com.norvivan.androidapp.models.Messengerchannel;

import java.util.Date;

class MessageChannelAdapter$1 implements MultiSortedList.UpdateCallback<Messengerchannel> {
    public MessageChannelAdapter$1() {
    }

    public int updateBy(Messengerchannel messengerchannel, Messengerchannel messengerchannel2) {
        if (messengerchannel == null) {
            return -1;
        }
        return messengerchannel2 == null ? 1 : Integer.compare(messengerchannel.id, messengerchannel2.id);
    }

    /**
     * Dates are compared second against first, so later activity comes first. Example: sortBy(A,
     * B) with A at 10:00 and B at 09:00 returns a negative value, which places A first.
     */
    public int sortBy(Messengerchannel messengerchannel, Messengerchannel messengerchannel2) {
        int i;
        if (messengerchannel2 == null) {
            Logger.log("o1");
            return -1;
        } else {
            int i2 = messengerchannel2.id;
            if (messengerchannel == null) {
                Logger.log("o2");
                return 1;
            } else {
                i = messengerchannel.id;
                // Equal ids return 0 before any dates are read, whatever the timestamps.
                if (i2 == i) {
                    Log.i("MCAdapter", messengerchannel + " comparing  " + messengerchannel2 + " => 0");
                    return 0;
                }
                Log.i("MCAdapter", messengerchannel + " comparing  " + messengerchannel2);
                Date d2 = messengerchannel2.tsLastMessage;
                if (d2 == null) {
                    d2 = messengerchannel2.tsUpdate;
                }
                Date d1 = messengerchannel.tsLastMessage;
                if (d1 == null) {
                    d1 = messengerchannel.tsUpdate;
                }
                // When either side has no date at all, ids decide in descending order, so channels
                // with ids 5 and 9 list 9 first.
                if (d2 == null || d1 == null) {
                    return Integer.compare(i2, i);
                }
                return d2.compareTo(d1);
            }
        }
    }
}
