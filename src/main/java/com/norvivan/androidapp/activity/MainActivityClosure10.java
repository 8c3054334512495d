package com.norvivan.androidapp.activity;

import androidx.sqlite.SQLiteStatement$_CC;

import com.norvivan.androidapp.service.ServiceHandler;

class MainActivityClosure10 extends Thread {
    private final MainActivity activity;

    public MainActivityClosure10(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            new ServiceHandler(activity.getApplicationContext()).pull();
        } catch (Exception e) {
            SQLiteStatement$_CC.m("handleExtras pull: ", e, 6, "MainActivity");
        }
    }
}
