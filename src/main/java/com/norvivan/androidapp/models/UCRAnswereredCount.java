/*
 * Sums answer counts per status id from JSON nested by cluster key and then status-id key.
 * getCrossUnitUcrAnsweredCountSingle returns the counts of one cluster.
 * getCrossUnitUcrAnsweredCountTogether adds the counts of every cluster under the same status key.
 * Both return an empty map for null input and log errors instead of throwing, keeping whatever was
 * summed before the error.
 */
package com.norvivan.androidapp.models;

import android.util.Log;

import com.norvivan.androidapp.helper.Logger;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class UCRAnswereredCount {
    public int statusID;
    public String amount;

    public static HashMap<String, Integer> getCrossUnitUcrAnsweredCountSingle(int cluster, JSONObject crossUcrAnswerdCount) {
        HashMap<String, Integer> result = new HashMap<>();
        if (crossUcrAnswerdCount != null) {
            // A cluster that is absent returns the empty map without logging.
            if (crossUcrAnswerdCount.has(cluster + "")) {
                try {
                    JSONObject answ = crossUcrAnswerdCount.optJSONObject(cluster + "");
                    if (answ == null) {
                        Logger.log("UCRAnswerdCount", Log.ERROR, "answ null in crossUnitUcrAnsweredcountByCluster");
                        return result;
                    }
                    Iterator<String> it = answ.keys();
                    while (it.hasNext()) {
                        String next = it.next();
                        Integer sumOfStatusIdAnswer = result.get(next);
                        if (sumOfStatusIdAnswer == null) {
                            result.put(next, answ.getInt(next));
                        } else {
                            result.put(next, sumOfStatusIdAnswer + answ.getInt(next));
                        }
                    }
                } catch (Exception e) {
                    // A non-integer count stops the scan; counts stored before it stay in the
                    // result.
                    Logger.log("UCRAnswerdCount", Log.ERROR, "ucr_answerdc " + e.getMessage(), e);
                }
            }
        } else {
            Logger.log("UCRAnswerdCount", Log.ERROR, "getCrossUnitUcrAnsweredCountSingle no cluster " + cluster);
        }
        return result;
    }

    /**
     * Example: {"1":{"4":2},"2":{"4":3,"6":1}} gives {"4":5,"6":1}, since key 4 appears in both
     * clusters.
     */
    public static HashMap<String, Integer> getCrossUnitUcrAnsweredCountTogether(JSONObject crossUcrAnswerdCount) {
        HashMap<String, Integer> result = new HashMap<>();
        if (crossUcrAnswerdCount != null) {
            Iterator<String> it_cluster = crossUcrAnswerdCount.keys();
            while (it_cluster.hasNext()) {
                String cluster = it_cluster.next();
                try {
                    // A cluster whose value is not an object is logged and skipped, and the other
                    // clusters are still counted.
                    JSONObject answ = crossUcrAnswerdCount.optJSONObject(cluster);
                    if (answ != null) {
                        Iterator<String> it = answ.keys();
                        while (it.hasNext()) {
                            String next = it.next();
                            Integer sumOfStatusIdAnswer = result.get(next);
                            if (sumOfStatusIdAnswer == null) {
                                result.put(next, answ.getInt(next));
                            } else {
                                result.put(next, sumOfStatusIdAnswer + answ.getInt(next));
                            }
                        }
                    } else {
                        Logger.log("UCRAnswerdCount", Log.ERROR, "answ null in crossUnitUcrAnsweredcountByCluster");
                    }
                } catch (Exception e) {
                    // An error ends only the current cluster; the outer loop goes on with the next
                    // one.
                    Logger.log("UCRAnswerdCount", Log.ERROR, "ucr_answerdc " + e.getMessage(), e);
                }
            }
        }
        return result;
    }

}
