package com.game.drisk.multi;

import com.game.drisk.account.Friendship;
import com.game.drisk.account.FriendshipUtils;
import com.game.drisk.services.TurnNotificationLoader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Runs a friends-list profile request inside the turn-notification flow, using that flow's
 * connection streams. It passes a null activity to LoaderProfile and overrides the callbacks so
 * that results and errors go to the TurnNotificationLoader instead of the UI.
 */
public class LoaderNotifyFriends extends LoaderProfile {

    private final TurnNotificationLoader mTurnNotificationLoader;
    
    public LoaderNotifyFriends(TurnNotificationLoader loader) {
        super(null);
        mTurnNotificationLoader = loader;
    }
    
    public void alertBanned() {
        mTurnNotificationLoader.alertBanned();
    }
    
    public void connectionError(Exception e) {
        mTurnNotificationLoader.connectionError(e);
    }
    
    public DataInputStream getDIS() {
        return mTurnNotificationLoader.getConnection().getDIS();
    }
    
    public DataOutputStream getDOS() {
        return mTurnNotificationLoader.getConnection().getDOS();
    }

    public void loadFriends() throws IOException {
        ProfileRequest requestProfile = new ProfileRequest(mTurnNotificationLoader.getDriskID(), 7, "");
        // Built with a null host and port 0; this loader's getDIS and getDOS return the
        // notification connection's streams.
        ConnectionNotifyProfile connectionProfile = new ConnectionNotifyProfile(null,
                0, this, requestProfile);
        
        // Sending and receiving run one after the other on the calling thread, and any IOException
        // goes to the caller.
        connectionProfile.send();
        connectionProfile.receive();
    }

    public void onFail(int errorCode) {
        mTurnNotificationLoader.connectionError(new Exception("profile error " + errorCode));
    }
    
    public void onSuccess(ProfileRequest response) {
        Friendship[] friends = FriendshipUtils.parseFriendships(response.getData());
        // Friendships are parsed from the response data and given a sort order relative to the
        // current user before being handed on.
        FriendshipUtils.calculateSortOrder(friends, mTurnNotificationLoader.getDriskID());
        mTurnNotificationLoader.friendsLoaded(friends);
    }
    
    public void promptUpdate(int required) {
        mTurnNotificationLoader.promptUpdate(required);
    }

}
