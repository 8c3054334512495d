/*
 * Abstract Fragment base whose only state is a public Bestandsdaten field.
 */
package com.norvivan.androidapp.activity.monitor;

import androidx.fragment.app.Fragment;

import com.norvivan.androidapp.Bestandsdaten;

public abstract class AbstractMonitorFragment extends Fragment {
    public Bestandsdaten bestandsdaten;
}
