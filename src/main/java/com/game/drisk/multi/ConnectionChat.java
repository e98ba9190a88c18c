/*
 * Loads or posts chat for one game in a single request and reply. In MODE_LOAD send() asks for
 * messages newer than lastUpdated. In MODE_POST it also appends the ChatMessage given to
 * setMessage. receive() reads the returned batch into one reused ChatMessage, inserts each message
 * into the database, trims the stored chat and reports a count or a target id to the PosterChat.
 * The mode, message and update time must be set before the connection runs, because send() reads
 * them.
 */
package com.game.drisk.multi;

import android.database.sqlite.SQLiteConstraintException;
import android.util.Log;

import com.game.drisk.db.DatabaseAdapter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConnectionChat extends ConnectionBase {

    public static final int MODE_LOAD = 0;
    public static final int MODE_POST = 1;
    private int lastUpdated;
    /**
     * Serves as the outgoing message and as the buffer for incoming ones; after receive() it holds
     * the last message read.
     */
    private ChatMessage chatMessage;
    private int mode;
    private PosterChat poster;

    public ConnectionChat(String server, int port, PosterChat poster) {
        super(server, port);

        this.poster = poster;

        mode = MODE_LOAD;
        chatMessage = new ChatMessage();
    }

    private void readChatMessage(DataInputStream dis) throws IOException {
        chatMessage.read(dis);
    }

    private void writeBasic(DataOutputStream dos, boolean post) throws IOException {
        if (post) {
            dos.writeInt(Protocol.TYPE_POST_CHAT);
        } else {
            dos.writeInt(Protocol.TYPE_CHAT);
        }

        ConnectionBase.sendVersion(dos);

        dos.writeInt(poster.getGameID());
        // The source id comes from the held message, so in load mode it is that of the default or
        // last-set message.
        dos.writeInt(chatMessage.getSourceID());
        dos.writeInt(lastUpdated);
    }

    @Override
    public void alertBanned() {
        poster.alertBanned();
    }

    @Override
    public void connectionError(Exception e) {
        poster.connectionError(e);
    }

    public ChatMessage getMessage() {
        return chatMessage;
    }

    @Override
    public void promptUpdate(int version) {
        poster.promptUpdate(version);
    }

    @Override
    public void receive() throws IOException {
        DataInputStream dis = getDIS();
        int response = dis.readInt();
        int displayCount = 0;
        int targetID = -1;

        if (!checkUpdate(response) && !checkUserStatus(response)) {
            // Both request types are answered with a counted list of messages.
            if (response == Protocol.TYPE_CHAT || response == Protocol.TYPE_POST_CHAT) {
                int numMessages = dis.readInt();

                Log.v("drisk-o", "numMessages: " + numMessages);

                for (int i = 0; i < numMessages; i++) {
                    readChatMessage(dis);

                    Log.v("drisk-o", "message: " + chatMessage.toString());

                    // Only the first message's target is kept; it is what post mode reports, or -1
                    // if the list is empty.
                    if (i == 0)
                        targetID = chatMessage.getTargetID();

                    // A global message (game -1) sent by this user is stored under -2 and not
                    // counted. For example, three messages including one of the user's own global
                    // messages give displayCount 2.
                    if (chatMessage.getGameID() == -1 && chatMessage.getSourceID() == poster.getDriskID())
                        chatMessage.setGameID(-2);
                    else
                        displayCount++;

                    try {
                        // A message already stored is rejected by the database constraint and
                        // skipped, but it still counts toward displayCount.
                        DatabaseAdapter.getInstance().insertChat(chatMessage);
                    } catch (SQLiteConstraintException e) {
                        // message already exists
                    }
                }

                // Trims using the last message's game id; with no messages it uses the held
                // message's id. Load mode then reports displayCount and post mode reports
                // targetID.
                DatabaseAdapter.getInstance().limitChat(chatMessage.getGameID());

                // let the poster know that we're done
                poster.chatPosted(
                        mode == MODE_LOAD ? displayCount : targetID);
            } else {
                // skip time
                dis.readInt();

                // The error code follows the skipped time value.
                int code = dis.readInt();

                poster.updateError(code);
            }
        }
    }

    @Override
    public void send() throws IOException {
        DataOutputStream dos = getDOS();

        Log.v("drisk-o", "send " + mode);

        if (mode == MODE_LOAD) {
            writeBasic(dos, false);
        } else {
            writeBasic(dos, true);
            chatMessage.send(dos);
        }
    }

    public void setMessage(ChatMessage chatMessage) {
        this.chatMessage = chatMessage;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setUpdated(int updated) {
        lastUpdated = updated;
    }

}
