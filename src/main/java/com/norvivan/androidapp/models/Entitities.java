/*
 * Holds three int arrays and converts them to JSON, to and from a Parcel, and to shallow clones.
 * writeToParcel writes group, cluster and user_cluster_relation in that order, each as its length
 * followed by the array. The private Parcel constructor reads them back in the same order, so the
 * two methods must change together. A null array is written as length 0 with an empty array, so it
 * returns as an empty array, not null.
 */
package com.norvivan.androidapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvivan.androidapp.constants.J;

import org.json.JSONException;
import org.json.JSONObject;

public class Entitities implements Parcelable, Cloneable {


    public int[] group;
    public int[] cluster;
    public int[] user_cluster_relation;

    public Entitities() {

    }

    public final JSONObject toJSON() throws JSONException {
        JSONObject returnobj = new JSONObject();
        returnobj.put("group",J.intArraytoJSON(group));
        returnobj.put("cluster",J.intArraytoJSON(cluster));
        returnobj.put("user_cluster_relation",J.intArraytoJSON(user_cluster_relation));
        return returnobj;
    }

    /**
     * Object.clone copies field references only, so the clone shares the same three arrays with
     * the original.
     */
    @Override
    public final Entitities clone() throws CloneNotSupportedException {
        return (Entitities) super.clone();
    }

    // constructor
    private Entitities(Parcel in) {

        // The leading length lets the array be allocated at the exact size that readIntArray
        // expects to fill.
        int size = in.readInt(); //receive the length of the group array
        group = new int[size]; //create the group array of that size
        in.readIntArray(group); //read the array from the Parcel object

        size = in.readInt();
        cluster = new int[size];
        in.readIntArray(cluster);

        size = in.readInt();
        user_cluster_relation = new int[size];
        in.readIntArray(user_cluster_relation);
    }

    // Parcelling part
    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                @Override
                public final Entitities createFromParcel(Parcel in) {
                    return new Entitities(in);
                }

                @Override
                public final Entitities[] newArray(int size) {
                    return new Entitities[size];
                }
            };

    @Override
    public final int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {

        int[] group = this.group;
        int[] cluster = this.cluster;

        if (this.group != null) {
            dest.writeInt(group.length);
            dest.writeIntArray(this.group);
        } else {
            dest.writeInt(0);
            dest.writeIntArray(new int[]{});
        }

        if (cluster != null) {
            dest.writeInt(cluster.length);
            dest.writeIntArray(cluster);
        } else {
            dest.writeInt(0);
            dest.writeIntArray(new int[]{});
        }

        if (this.user_cluster_relation != null) {
            dest.writeInt(this.user_cluster_relation.length);
            dest.writeIntArray(this.user_cluster_relation);
        } else {
            dest.writeInt(0);
            dest.writeIntArray(new int[]{});
        }

    }
}
