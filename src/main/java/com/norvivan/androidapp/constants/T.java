package com.norvivan.androidapp.constants;

/** Short name of {@link MessageSyncTypes}: {@code T.Type} is {@code MessageSyncTypes.Type}. */
public final class T extends MessageSyncTypes {

    private T() {
    }
}
