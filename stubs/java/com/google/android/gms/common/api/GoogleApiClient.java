// Stand-in for Google Play services, which are not available on this machine.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/** Stand-in: every connect fails later on the main thread with SERVICE_MISSING and no resolution. */
public abstract class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public abstract void connect();

    public abstract void disconnect();

    public abstract boolean isConnected();

    public abstract boolean isConnecting();

    public static final class Builder {
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        /**
         * The context is ignored; nothing binds to Play services.
         */
        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        /** Never called back: a connection never succeeds. */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /**
         * Scopes are dropped here.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        /**
         * Never checks that an API was added, unlike the real build(), which rejects a builder
         * with none.
         */
        public GoogleApiClient build() {
            return new MissingServiceClient(new ArrayList<OnConnectionFailedListener>(failedListeners));
        }
    }

    private static final class MissingServiceClient extends GoogleApiClient {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final List<OnConnectionFailedListener> failedListeners;
        private boolean connecting;

        MissingServiceClient(List<OnConnectionFailedListener> failedListeners) {
            this.failedListeners = failedListeners;
        }

        @Override
        public void connect() {
            if (connecting) return;
            connecting = true;
            handler.post(new Runnable() {
                public void run() {
                    connecting = false;
                    for (OnConnectionFailedListener listener : failedListeners)
                        listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
                }
            });
        }

        @Override
        public void disconnect() {
            connecting = false;
            handler.removeCallbacksAndMessages(null);
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public boolean isConnecting() {
            return connecting;
        }
    }
}
