package com.norvivan.androidapp.listener;

import com.norvivan.androidapp.Bestandsdaten;

public interface OnMsgFragmentInteractionListener {

    /**
     * Sends server prompt to fragment
     * @param type: {@link Bestandsdaten.Itemtype}
     */
    void read(Bestandsdaten.Itemtype type);

    /** what a message channel or attachment belongs to (server "foreign_type"); MainActivity.ForeignType */
    enum ForeignType {
        ALARM, NEWS, EVENT, MESSAGE
    }
}
