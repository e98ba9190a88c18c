/*
 * Loads a full game together with its replay. send() requests the game for the loader's user and
 * includes replayTurnCount. receive() reads a GameState and then a Replay from a GAME_FULL reply
 * and passes the replay to LoaderGame.doneLoading. A TYPE_ERROR reply skips a time value and
 * reports the code with setError. Any other reply calls neither.
 */
package com.game.drisk.multi;

import android.util.Log;

import com.game.drisk.replay.Replay;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConnectionLoadGame extends ConnectionBase {

    private final int gameID;
    private final int replayTurnCount;
    private final LoaderGame loader;
    private GameState gameState;

    public ConnectionLoadGame(String server, int port, int gameID, int replayTurnCount,
                              LoaderGame loader) {
        super(server, port);

        this.gameID = gameID;
        this.replayTurnCount = replayTurnCount;
        this.loader = loader;
    }

    @Override
    public void alertBanned() {
        loader.alertBanned();
    }

    @Override
    public void connectionError(Exception e) {
        loader.connectionError(e);
    }

    public GameState getGameState() {
        return gameState;
    }

    @Override
    public void promptUpdate(int version) {
        loader.promptUpdate(version);
    }

    @Override
    public void receive() throws IOException {
        Log.v("drisk-m", "load game receive");

        DataInputStream dis = getDIS();

        int response = dis.readInt();

        if (!checkUpdate(response) && !checkUserStatus(response)) {
            if (response == Protocol.GAME_FULL) {
                gameState = new GameState(loader.getDriskID());

                // The state must be read before the replay, because the reply carries them back to
                // back.
                gameState.readState(dis);

                Replay replay = new Replay();

                replay.readReplay(dis);

                // gameState is assigned before this call, so getGameState returns the new state
                // inside the callback.
                loader.doneLoading(replay);

                Log.v("drisk-m", gameState.toString());
            } else if (response == Protocol.TYPE_ERROR) {
                // skip time
                dis.readInt();

                int code = dis.readInt();

                loader.setError(code);
            }
        }
    }

    @Override
    public void send() throws IOException {
        DataOutputStream dos = getDOS();

        // send type, version, game id, players id, replay turn count
        dos.writeInt(Protocol.TYPE_REQUEST);
        ConnectionBase.sendVersion(dos);
        dos.writeInt(gameID);
        dos.writeInt(loader.getDriskID());
        dos.writeInt(replayTurnCount);
    }

    /**
     * Replaces the held state, which getGameState returns from then on.
     */
    public void updateGameState(GameState gameState) {
        this.gameState = gameState;
    }

}
