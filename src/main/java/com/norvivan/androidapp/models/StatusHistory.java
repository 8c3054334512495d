/*
 * Plain record of one status entry: its time, status, vehicle, type, note and active flag.
 */
package com.norvivan.androidapp.models;

import java.util.Date;

public class StatusHistory
{
    public Date timestamp;
    public int statusID;
    public int vehicle;
    public int type;
    public String note;
    public boolean active;
}
