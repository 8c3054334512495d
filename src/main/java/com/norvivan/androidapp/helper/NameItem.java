/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.norvivan.androidapp.helper;

public class NameItem {
}
