/*
 * Runs the ConnectionChat exchange over streams held by LoaderNotifyMessages. getDIS and getDOS
 * return the loader's streams, so send() and receive() use them instead of this connection's own
 * socket streams.
 */
package com.game.drisk.multi;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class ConnectionNotifyMessages extends ConnectionChat {

    private LoaderNotifyMessages loader;

    public ConnectionNotifyMessages(String server, int port, LoaderNotifyMessages loader) {
        super(server, port, loader);

        this.loader = loader;
    }

    @Override
    public DataInputStream getDIS() {
        return loader.getDIS();
    }

    @Override
    public DataOutputStream getDOS() {
        return loader.getDOS();
    }

}
