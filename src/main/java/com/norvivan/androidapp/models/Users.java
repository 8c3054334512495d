package com.norvivan.androidapp.models;

/** A user of a unit as the recipient pickers list it. */
public class Users {
    public final int id;
    private final Consumer consumer;

    public Users(Consumer consumer) {
        this.id = consumer.id;
        this.consumer = consumer;
    }

    public String getName() {
        return consumer.getConsumerFullName();
    }
}
