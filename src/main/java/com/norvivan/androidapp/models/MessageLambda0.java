/*
 * Runs one of three storage jobs chosen by kind; each builds ContentValues rows from its JSON and
 * hands them in one call to Bestandsdaten.putValueString for its table.
 */
package com.norvivan.androidapp.models;

import android.content.ContentValues;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.constants.MessageSyncTypes;
import com.norvivan.androidapp.constants.T;

import java.util.ArrayList;

import org.json.JSONObject;

/** Stores message data: kind 0 the messages of a pull, 1 messages by id, 2 the security settings (RANDOMJSON row 1). */
public final class MessageLambda0 implements Runnable {
    public final int kind;
    public final Bestandsdaten bestandsdaten;
    public final JSONObject json;

    public MessageLambda0(int kind, Bestandsdaten bestandsdaten, JSONObject json) {
        this.kind = kind;
        this.bestandsdaten = bestandsdaten;
        this.json = json;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // A pull without an "items" object writes nothing and raises no error.
                JSONObject items = json.optJSONObject("items");
                if (items != null) {
                    bestandsdaten.putValueString(T.Type.MESSAGES, Message.rows(items));
                }
                break;
            }
            case 1:
                bestandsdaten.putValueString(T.Type.MESSAGES, Message.rows(json));
                break;
            // Any kind other than 0 and 1 ends here, writing the whole JSON as the single row with
            // id 1.
            default: {
                ContentValues row = new ContentValues();
                row.put("id", 1);
                row.put("value", json.toString());
                ArrayList<ContentValues> rows = new ArrayList<>();
                rows.add(row);
                bestandsdaten.putValueString(MessageSyncTypes.Type.RANDOMJSON, rows);
                break;
            }
        }
    }
}
