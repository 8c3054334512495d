package com.norvivan.androidapp.models;

/** A group of a unit as the recipient pickers list it. */
public class Groups {
    public final int id;
    public final String name;

    public Groups(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
