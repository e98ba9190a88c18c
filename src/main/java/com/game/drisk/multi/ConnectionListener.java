/*
 * Callbacks through which a loader reports a request's outcome: an error code or an exception on
 * failure, or else a response followed by the request type.
 */
package com.game.drisk.multi;

/**
 * Outcome of a request made by a loader; every call arrives on the UI thread. setResponse comes
 * just before onSuccess.
 */
public interface ConnectionListener {
    public void onFail(int errorCode);

    public void onFail(Exception e);

    public void onSuccess(int requestType);

    public void setResponse(Object response);
}
