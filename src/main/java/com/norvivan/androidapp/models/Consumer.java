/*
 * Holds a person's id, names, group ids, qualification ids and phone numbers read from JSON, or an
 * empty placeholder built from an id alone. Sorting orders by first name, then by last name, while
 * equality compares ids only.
 */
package com.norvivan.androidapp.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Consumer implements Comparable {
    public final int id;
    public final String firstname;
    public final String lastname;
    public final int[] groups;
    public final int[] qualifications;
    public final String[] phonenumbers;

    public String stdformatName;

    public Consumer(JSONObject json, int id, String firstname, String lastname) {
        this.id = id;
        this.firstname = firstname;
        this.lastname = lastname;
        // Falls back to firstname, a space, and lastname when stdformat_name is missing.
        this.stdformatName = json.optString("stdformat_name", firstname + " " + lastname);

        int[] groups;
        // A missing key, or any element that is not an int, makes the call throw, and the whole
        // array becomes empty rather than partly filled; qualification and phonenumbers below
        // follow the same rule.
        try {
            JSONArray array = json.getJSONArray("groups");
            groups = new int[array.length()];
            for (int i = 0; i < array.length(); i++) {
                groups[i] = array.getInt(i);
            }
        } catch (JSONException e) {
            groups = new int[0];
        }

        this.groups = groups;
        int[] quals;
        try {
            JSONArray array = json.getJSONArray("qualification");
            quals = new int[array.length()];
            for (int i = 0; i < array.length(); i++) {
                quals[i] = array.getInt(i);
            }
        } catch (JSONException e) {
            quals = new int[0];
        }
        this.qualifications = quals;

        String[] pnums;
        try {
            JSONArray array = json.getJSONArray("phonenumbers");
            pnums = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                pnums[i] = array.getString(i);
            }
        } catch (JSONException e) {
            pnums = new String[0];
        }
        this.phonenumbers = pnums;
    }

    @Override
    public int compareTo(Object b) {
        final String first = ((Consumer) b).firstname;
        int result = this.firstname.compareTo(first);
        if (result == 0) {
            final String last = ((Consumer) b).lastname;
            result = this.lastname.compareTo(last);
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Consumer) {
            return ((Consumer) obj).id == this.id;
        }
        return this == obj;
    }

    public String getConsumerFullName() {
        return firstname + " " + lastname;
    }

    /**
     * Placeholder for an id without data: names and arrays are empty, and stdformatName stays
     * null.
     */
    public Consumer(int id) {
        this.id = id;
        this.firstname = "";
        this.lastname = "";
        this.groups = new int[0];
        this.qualifications = new int[0];
        this.phonenumbers = new String[0];

    }
}
