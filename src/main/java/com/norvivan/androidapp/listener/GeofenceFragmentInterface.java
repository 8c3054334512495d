package com.norvivan.androidapp.listener;

public interface GeofenceFragmentInterface {

}
