package com.it.securesystem.base.rest;

/**
 * Callback for one async request; exactly one of the two methods is expected per request.
 */
public interface Request<T> {

    void onSuccess(T response);

    /**
     * When displayMsg is true, handleRequestFailure shows msg as is. Otherwise it shows a server
     * error, unless cancelled.
     */
    void onFailure(boolean cancelled, boolean displayMsg, String msg);
}
