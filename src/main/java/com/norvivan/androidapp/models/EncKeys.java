package com.norvivan.androidapp.models;

import android.database.Cursor;
import android.util.Base64;

import com.norvivan.androidapp.Bestandsdaten;

import javax.crypto.spec.SecretKeySpec;

/** The attachment key of a cluster, as the KEYS table keeps it (Base64). */
public class EncKeys {
    public final int clusterID;
    private final String key;

    private EncKeys(int clusterID, String key) {
        this.clusterID = clusterID;
        this.key = key;
    }

    /** the stored key of that cluster, or null */
    public static EncKeys lookupKey(int clusterID, Bestandsdaten bestandsdaten) {
        try (Cursor cursor = Bestandsdaten.getDatabase(bestandsdaten.mContext, false)
                .rawQuery("SELECT value FROM KEYS WHERE id = " + clusterID, null)) {
            if (cursor.moveToFirst() && cursor.getString(0) != null && !cursor.getString(0).isEmpty()) {
                return new EncKeys(clusterID, cursor.getString(0));
            }
        }
        return null;
    }

    public SecretKeySpec getEncryptionKey() {
        return new SecretKeySpec(Base64.decode(key, Base64.DEFAULT), "AES");
    }
}
