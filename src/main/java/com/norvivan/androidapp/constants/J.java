/*
 * Converts an int array into a JSONArray in the same order; a null array gives an empty JSONArray,
 * not null.
 */
package com.norvivan.androidapp.constants;

import org.json.JSONArray;

/** JSON helpers. */
public final class J {

    private J() {
    }

    public static JSONArray intArraytoJSON(int[] values) {
        JSONArray array = new JSONArray();
        if (values != null) {
            for (int value : values) {
                array.put(value);
            }
        }
        return array;
    }
}
