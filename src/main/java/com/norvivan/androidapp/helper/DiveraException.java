/*
 * Checked exception that carries only a message text.
 */
package com.norvivan.androidapp.helper;

public class DiveraException extends Exception {
    public DiveraException(String text) {
        super(text);
    }
}
