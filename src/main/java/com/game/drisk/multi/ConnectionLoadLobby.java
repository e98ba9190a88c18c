/*
 * Loads a game's lobby. send() requests the lobby for gameID and the loader's user. receive()
 * reads the quick state and settings into a new GameState that getLobby returns, then calls
 * LoaderLobby.doneLoading. Errors reach the loader only as connection failure, game already
 * started or bad game id.
 */
package com.game.drisk.multi;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConnectionLoadLobby extends ConnectionBase {

    private int gameID;
    private LoaderLobby loader;

    private GameState gameState;

    public ConnectionLoadLobby(String server, int port, int gameID, LoaderLobby loader) {
        super(server, port);

        this.gameID = gameID;
        this.loader = loader;
    }

    @Override
    public void alertBanned() {
        loader.alertBanned();
    }

    @Override
    public void connectionError(Exception e) {
        // Drops the exception and reports only the connection error code.
        loader.setError(Protocol.ERROR_CONNECTION);
    }

    public GameState getLobby() {
        return gameState;
    }

    @Override
    public void promptUpdate(int version) {
        loader.promptUpdate(version);
    }

    @Override
    public void receive() throws IOException {
        Log.v("drisk-m", "load lobby receive");

        DataInputStream dis = getDIS();

        int response = dis.readInt();

        if (!checkUpdate(response) && !checkUserStatus(response)) {
            if (response == Protocol.TYPE_REQUEST_LOBBY) {
                gameState = new GameState(loader.getDriskID());

                // skip two header values
                dis.readInt();
                // The two ints before the quick state are read only to advance the stream.
                dis.readInt();

                gameState.readQuickState(dis);
                // Settings follow the quick state in the reply, so this read order must match it.
                gameState.readSettings(dis);

                loader.doneLoading();
            } else if (response == Protocol.TYPE_ERROR) {
                // skip timestamp
                dis.readInt();

                int reason = dis.readInt();

                // Only these two reasons are forwarded; any other code leaves the loader without
                // an error.
                if (reason == Protocol.ERROR_GAME_STARTED)
                    loader.setError(Protocol.ERROR_GAME_STARTED);
                else if (reason == Protocol.ERROR_GAMEID)
                    loader.setError(Protocol.ERROR_GAMEID);
            }
        }
    }

    @Override
    public void send() throws IOException {
        Log.v("drisk-m", "load game lobby");

        DataOutputStream dos = getDOS();

        // send type, version, game id, players id
        dos.writeInt(Protocol.TYPE_REQUEST_LOBBY);
        ConnectionBase.sendVersion(dos);
        dos.writeInt(gameID);
        dos.writeInt(loader.getDriskID());
    }
}
