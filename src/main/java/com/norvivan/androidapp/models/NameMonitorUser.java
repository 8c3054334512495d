/*
 * Declares an empty public model class with no fields or methods.
 */
package com.norvivan.androidapp.models;

public class NameMonitorUser {
}
