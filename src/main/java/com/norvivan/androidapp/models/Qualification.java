/*
 * Holds a qualification's name, id and short name as final fields, with no behaviour.
 */
package com.norvivan.androidapp.models;

public class Qualification {
    public final String name;
    public final int id;
    public final String shortname;

    public Qualification(String name, int id, String shortname) {
        this.name = name;
        this.id = id;
        this.shortname = shortname;
    }
}
