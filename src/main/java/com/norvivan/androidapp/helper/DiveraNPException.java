/*
 * NullPointerException subclass with a message; the second constructor does not store its code.
 */
package com.norvivan.androidapp.helper;

public class DiveraNPException extends NullPointerException {
    public DiveraNPException(String text) {
        super(text);
    }

    public DiveraNPException(String text, int code) {
        super(text);
    }
}
