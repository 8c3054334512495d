package com.norvivan.androidapp.listener;

public interface OnServerResponse {

    void onServerResponse(String result, @Caller int caller, int subcaller);

    /** To determine through which fragment the load was triggered */
    @interface Caller {}
}
