/*
 * Requests one of four game lists, chosen by setType before the connection runs: the user's
 * notifications, the user's games, invites, or a filtered browse page. The first three send the
 * user id followed by the game stamps given through setGameStamps. Browse sends the offset, the
 * loader's id and a filter built from SettingsManager. receive() parses the reply using the same
 * type field, so the type must stay fixed between send and receive. Parsed states go to
 * LoaderList.gamesLoaded. run() can first sleep for a delay given in seconds, then connects
 * through ConnectionBase.run.
 */
package com.game.drisk.multi;

import android.util.Log;

import com.game.drisk.SettingsManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ConnectionList extends ConnectionBase {

    private LoaderList loader;
    /**
     * Stays -1 until setBrowseOffset is called; it is used only by browse requests.
     */
    private int listOffset;
    private ArrayList<GameStamp> gameStamps;
    /**
     * Stays -1 until setUserID is called; it is sent by the notification, user and invite
     * requests.
     */
    private int userID;
    private int type;
    /**
     * Delay in seconds before connecting; 0 or less connects at once.
     */
    private int mDelay = 0;

    public ConnectionList(String server, int port, LoaderList loader) {
        super(server, port);

        this.loader = loader;

        userID = -1;
        listOffset = -1;
    }

    /**
     * Sends a browse request to the server
     *
     * @param dos The DataOutputStream with which to send the request
     * @throws IOException
     */
    private void sendBrowse(DataOutputStream dos) throws IOException {
        Log.v("drisk-m", "list browse " + listOffset);

        dos.writeInt(Protocol.TYPE_LIST_BROWSE);
        ConnectionBase.sendVersion(dos);
        dos.writeInt(listOffset);
        dos.writeInt(loader.getDriskID());

        DriskListFilter driskListFilter = new DriskListFilter();

        // Each filter that is switched off in settings is sent as an empty array, or as 0 for the
        // two deployment filters. The deployment choices are collapsed to one int by
        // MultiUtil.arraySummate.
        driskListFilter.setFilter(
                SettingsManager.multiFilterPassword(),
                SettingsManager.multiFilterFull(),
                SettingsManager.multiFilterAI(),
                SettingsManager.multiFilterMode() ?
                        SettingsManager.multiFilterModeValue() : new int[0],
                SettingsManager.multiFilterMap() ?
                        SettingsManager.multiFilterMapValue() : new String[0],
                SettingsManager.multiFilterDeploymentOwn() ?
                        MultiUtil.arraySummate(SettingsManager.multiFilterDeploymentOwnValue()) : 0,
                SettingsManager.multiFilterDeploymentPlace() ?
                        MultiUtil.arraySummate(SettingsManager.multiFilterDeploymentPlaceValue()) : 0,
                SettingsManager.multiFilterFog() ?
                        SettingsManager.multiFilterFogValue() : new int[0],
                SettingsManager.multiFilterSupply() ?
                        SettingsManager.multiFilterSupplyValue() : new int[0],
                SettingsManager.multiFilterCards() ?
                        SettingsManager.multiFilterCardsValue() : new int[0],
                SettingsManager.multiFilterCombat() ?
                        SettingsManager.multiFilterCombatValue() : new int[0],
                SettingsManager.multiFilterTurnTime() ?
                        SettingsManager.multiFilterTurnTimeValue() : new int[0],
                SettingsManager.multiFilterNumberSlots() ?
                        SettingsManager.multiFilterNumberSlotsValue() : new int[0]
        );

        driskListFilter.writeToStream(dos);
    }

    /**
     * Sends the list of active game stamps to the server, used by several list types
     *
     * @param dos The DataOutputStream with which to send the request
     * @throws IOException
     */
    private void sendGameStamps(DataOutputStream dos) throws IOException {

        // Writes a count and then each stamp. setGameStamps must have been called before any
        // request type that sends stamps.
        dos.writeInt(gameStamps.size());

        for (GameStamp stamp : gameStamps)
            stamp.writeToStream(dos);
    }

    /**
     * Sends a list request to the server for the game invites associated with this user
     *
     * @param dos The DataOutputStream with which to send the request
     * @throws IOException
     */
    private void sendInvites(DataOutputStream dos) throws IOException {
        Log.v("drisk-m", "list invites " + userID);

        dos.writeInt(Protocol.TYPE_LIST_INVITES);
        ConnectionBase.sendVersion(dos);
        dos.writeInt(userID);

    }

    /**
     * Sends a list request to the server for the games with unseen notifications associated
     * with this user
     *
     * @param dos The DataOutputStream with which to send the request
     * @throws IOException
     */
    private void sendNotification(DataOutputStream dos) throws IOException {
        Log.v("drisk-m", "list notification " + userID);

        dos.writeInt(Protocol.TYPE_LIST_NOTIFICATION);
        ConnectionBase.sendVersion(dos);
        dos.writeInt(userID);

    }

    /**
     * Sends a list request to the server for the user's active games
     *
     * @param dos The DataOutputStream with which to send the request
     * @throws IOException
     */
    private void sendUser(DataOutputStream dos) throws IOException {
        Log.v("drisk-m", "list user " + userID);

        dos.writeInt(Protocol.TYPE_LIST_USER);
        ConnectionBase.sendVersion(dos);
        dos.writeInt(userID);

    }

    @Override
    public void alertBanned() {
		loader.alertBanned();
	}

    @Override
    public void connectionError(Exception e) {
        loader.connectionError(e);
    }

    @Override
    public void promptUpdate(int version) {
        loader.promptUpdate(version);
    }

    @Override
    public void receive() throws IOException {
        DataInputStream dis = getDIS();

        int response = dis.readInt();

        if (!checkUpdate(response) && !checkUserStatus(response)) {
            int numGames;
            int[] uids = null;
            String[] names = null;

            // Only a browse reply begins with the unfiltered total, which goes to the loader
            // before the games are read.
            if (type == Protocol.TYPE_LIST_BROWSE)
                loader.setNumUnfiltered(dis.readInt());

            // An invite reply first lists inviter id and name pairs, then the games. The i-th
            // inviter is attached to the i-th game below.
            if (type == Protocol.TYPE_LIST_INVITES) {
                numGames = dis.readInt();
                uids = new int[numGames];
                names = new String[numGames];

                for (int i = 0; i < uids.length; i++) {
                    uids[i] = dis.readInt();
                    names[i] = MultiUtil.readLine(dis);
                }
            }

            numGames = dis.readInt();

            Log.v("drisk-m", "receive (" + numGames + ") games");

            GameState[] gameStates = new GameState[numGames];

            for (int i = 0; i < gameStates.length; i++) {
                int report = dis.readInt();

                Log.v("drisk-m", "[" + i + "] report: " + report);

                gameStates[i] = new GameState(loader.getDriskID());

                if (uids != null)
                    gameStates[i].setSource(uids[i], names[i]);

                // Any other report code leaves the GameState holding only the user id it was built
                // with.
                if (report == Protocol.GAME_QUICK)
                    gameStates[i].readQuickState(dis);
                else if (report == Protocol.GAME_NOGAME)
                    gameStates[i].readNoGame(dis);
            }

            loader.gamesLoaded(gameStates);
        }
    }

    @Override
    public void run() {
        if (mDelay > 0) {
            try {
                Log.v("drisk-m", "ConnectionList delay: " + mDelay);
                // Converts seconds to milliseconds, so a delay of 3 sleeps 3000 ms. An interrupt
                // is only logged, and the connection still proceeds.
                Thread.sleep(mDelay * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

		// Opens the socket, sends, receives and closes through the base class after the delay.
		super.run();
	}

    @Override
    public void send() throws IOException {
        DataOutputStream dos = getDOS();

        // If the type matches none of the four, nothing is written after the connection opens.
        if (type == Protocol.TYPE_LIST_NOTIFICATION) {
            sendNotification(dos);
            sendGameStamps(dos);
        } else if (type == Protocol.TYPE_LIST_USER) {
            sendUser(dos);
            sendGameStamps(dos);
        } else if (type == Protocol.TYPE_LIST_INVITES) {
            sendInvites(dos);
            sendGameStamps(dos);
        } else if (type == Protocol.TYPE_LIST_BROWSE)
            sendBrowse(dos);

    }

    public void setBrowseOffset(int offset) {
        this.listOffset = offset;
    }

    public void setDelay(int seconds) {
		mDelay = seconds;
	}

    public void setGameStamps(ArrayList<GameStamp> gameStamps) {
        this.gameStamps = gameStamps;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUserID(int uid) {
        userID = uid;
    }

}
