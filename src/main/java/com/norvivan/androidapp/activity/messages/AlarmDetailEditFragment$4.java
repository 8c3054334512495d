/*
 * Maps the selected position of a response-time spinner to a fixed number and stores it in the
 * fragment's responseTime.
 */
package com.norvivan.androidapp.activity.messages;

import android.view.View;
import android.widget.AdapterView;

class AlarmDetailEditFragment$4 implements AdapterView.OnItemSelectedListener {
    public final AlarmDetailEditFragment fragment;
    public AlarmDetailEditFragment$4(AlarmDetailEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        int time;
        switch (i) {
            case 1:
                time = 30;
                break;
            case 2:
                time = 60;
                break;
            case 3:
                time = 90;
                break;
            case 4:
                time = 120;
                break;
            case 5:
                time = 180;
                break;
            case 6:
                time = 240;
                break;
            case 7:
                time = 300;
                break;
            case 8:
                time = 480;
                break;
            case 9:
                time = 900;
                break;
            case 10:
                time = 1800;
                break;
            case 11:
                time = 3600;
                break;
            default:
                time = 0;
                break;
        }
        this.fragment.responseTime = time;
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }
}
