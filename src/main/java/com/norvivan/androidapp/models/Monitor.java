package com.norvivan.androidapp.models;

public abstract class Monitor {
    /**
     * defines the monitor id number
     */
    public int localMonitorId;

}
