package com.game.drisk.multi;

import com.game.drisk.app.OnlineActivity;

/**
 * Runs one profile request on a background thread and relays its outcome to a ConnectionListener
 * on the activity's UI thread. load and setConnectionListener both return this, so a caller can
 * chain them. The listener is read when each posted runnable runs, so if no listener is set the
 * result is dropped.
 */
public class LoaderProfile {
    
    private final OnlineActivity onlineActivity;
    private ConnectionProfile profileConnection;
    private ConnectionListener connectionListener;
    
    public LoaderProfile(OnlineActivity o) {
        onlineActivity = o;
    }
    
    public void alertBanned() {
        onlineActivity.runOnUiThread(OnlineActivity.getOverrideRunnable(onlineActivity, 1));
        // After the ban notice is queued, the listener is told of the ban as failure code 1.
        onFail(1);
    }
    
    public void connectionError(final Exception e) {
        onlineActivity.runOnUiThread(new Runnable() {
            public void run() {
                if(connectionListener != null) {
                    connectionListener.onFail(e);
                }
            }
        });
    }

    public LoaderProfile load(ProfileRequest profile) {
        // Each call makes a new ConnectionProfile, so one loader can issue requests one after
        // another.
        profileConnection = new ConnectionProfile(Protocol.getServerIP(), Protocol.getUIDPort(), this, profile);
        new Thread(profileConnection).start();
        return this;
    }

    public void onFail(final int errorCode) {
        onlineActivity.runOnUiThread(new Runnable() {
            public void run() {
                if(connectionListener != null) {
                    connectionListener.onFail(errorCode);
                }
            }
        });
    }
    
    public void onSuccess(final ProfileRequest response) {
        onlineActivity.runOnUiThread(new Runnable() {
            public void run() {
                if(connectionListener != null) {
                    // The response is stored on the listener before onSuccess is called with the
                    // request mode, so the handler can read it.
                    connectionListener.setResponse(response);
                    connectionListener.onSuccess(response.getRequestMode());
                }
            }
        });
    }
    
    public void promptUpdate(int required) {
        onlineActivity.runOnUiThread(OnlineActivity.getOverrideRunnable(onlineActivity, 0));
        // An update prompt also ends the request, as a failure.
        onFail(Protocol.TYPE_VERSION);
    }
    
    public LoaderProfile setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
        return this;
    }

}
