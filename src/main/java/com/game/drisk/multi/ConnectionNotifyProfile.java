/*
 * Overrides stream access, so code that reads and writes through getDIS and getDOS uses the
 * streams held by LoaderNotifyFriends instead of this connection's socket.
 */
package com.game.drisk.multi;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class ConnectionNotifyProfile extends ConnectionProfile {

    private LoaderNotifyFriends loader;

    public ConnectionNotifyProfile(String server, int port, LoaderNotifyFriends loader,
                                   ProfileRequest request) {
        super(server, port, loader, request);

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
