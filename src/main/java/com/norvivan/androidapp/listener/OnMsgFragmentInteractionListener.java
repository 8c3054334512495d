package com.norvivan.androidapp.listener;

import com.norvivan.androidapp.Bestandsdaten;

public interface OnMsgFragmentInteractionListener {

    /**
     * Sends server prompt to fragment
     * @param type: {@link Bestandsdaten.Itemtype}
     */
    void read(Bestandsdaten.Itemtype type);
}
