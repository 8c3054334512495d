package com.norvivan.androidapp.constants;

/** The key-value tables of the messenger store; each type's name is its table. */
public class MessageSyncTypes {

    public enum Type {
        PARENTS, MESSAGES, MESSAGE_CHANNEL, RANDOMJSON
    }

    protected MessageSyncTypes() {
    }
}
