/*
 * Declares a public final class with no fields, constructors or methods of its own.
 */
package com.google.android.gms.maps;

public final class zzaj
{

}
