package com.norvivan.androidapp.listener;

public interface StatusFragmentInterface {

    /**
     * Sends server prompt to fragment
     * @param type: {@link Bestandsdaten.Itemtype}
     * @param serverresponse: server response
     */
    void serverResponse(int type, String serverresponse);

}
