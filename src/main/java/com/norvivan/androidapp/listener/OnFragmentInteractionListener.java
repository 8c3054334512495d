package com.norvivan.androidapp.listener;

import com.norvivan.androidapp.activity.status.StatusgeberActivityFragment;

public interface OnFragmentInteractionListener {

    /**
     * Hooks the listener to the fragment
     * @param fragment: fragment which should get the listener
     */
    void hookListener(StatusgeberActivityFragment fragment);

}
