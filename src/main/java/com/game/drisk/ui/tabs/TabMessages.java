/*
 * Shows the account's private chat (rows with gameid below zero) in one ListView, either as a list
 * of conversations (viewType 0) or as the messages of one thread (viewType 1).
 * populateConversationList and populateMessageList set the shared state (viewType, threadSourceID,
 * threadSourceName) and start or restart loader 3 or 4. onLoadFinished then swaps the cursor in
 * and shows or hides the input, send and new buttons. Sending and refreshing go through
 * PosterMessage with getLastUpdated as the since-marker, and doneLoading redraws the current view.
 * Checked rows collect in deleteList, go out through PosterDeleteMessages and are removed locally
 * by clearDeletes. A LoaderPersistent runs between onResume and onPause and triggers refreshes.
 */
package com.game.drisk.ui.tabs;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.account.Friendship;
import com.game.drisk.account.FriendshipUtils;
import com.game.drisk.app.LobbyOnlineActivity;
import com.game.drisk.app.OnlineActivity;
import com.game.drisk.app.OnlineListActivity;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.db.DatabaseContentProvider;
import com.game.drisk.multi.ChatMessage;
import com.game.drisk.multi.CursorAdapterEnabled;
import com.game.drisk.multi.GameState;
import com.game.drisk.multi.LoaderPersistent;
import com.game.drisk.multi.PosterDeleteMessages;
import com.game.drisk.multi.PosterMessage;

import java.util.ArrayList;
import java.util.Arrays;

public class TabMessages extends TabContent
                            implements LoaderManager.LoaderCallbacks<Cursor> {

    private FrameLayout contentFrame;
    private OnlineListActivity onlineListActivity;

    private LoaderPersistent multiPersistent;    
    private PosterMessage messagePoster;
    private ChatMessage chatMessage;
    private CursorAdapterEnabled adapterConversation;
    private CursorAdapterEnabled adapterMessages;
    /**
     * Ids of checked rows, with no duplicates: source ids from list_conversation_source in
     * conversation view, message _id values in thread view; it is emptied whenever a loader
     * finishes or deletes are cleared.
     */
    private ArrayList<Integer> deleteList;
    /**
     * 0 means conversation list and 1 means single thread; it picks the loader, the id column read
     * by handleCheckbox, the kind of local delete, back-key handling and what gets saved.
     */
    private int viewType;
    /**
     * The other party of the open thread; it feeds loader 4's where clause, the target of sent
     * messages and the per-thread count.
     */
    private int threadSourceID;
    private String threadSourceName;
    /**
     * Set by doCompose so that an empty result from loader 4 for a brand-new thread does not
     * bounce the view back to the conversation list.
     */
    private boolean newMessage = false;


    /**
     * The layout is inflated once into contentFrame, which fillView re-attaches each time the tab
     * is shown.
     */
    public TabMessages(OnlineListActivity onlineListActivity) {
        this.onlineListActivity = onlineListActivity;
        contentFrame = new FrameLayout(this.onlineListActivity);
        deleteList = new ArrayList<Integer>();     
        init();
    }   

    // <HELPER>
    private void doCompose() {
        // Only the first selected friend is used; its id and name are resolved relative to the
        // current account's id before the thread is opened.
        FriendshipUtils.doFriendSelect(onlineListActivity, false, new FriendshipUtils.FriendSelectListener() {
            @Override
            public void friendsSelected(Friendship[] friends) {
                int myID = onlineListActivity.getAccount().getID();
                newMessage = true;
                populateMessageList(friends[0].getOtherID(myID), friends[0].getOtherName(myID));
            }
        });
    }
    /**
     * Runs only when the setting is on: it creates the LoaderPersistent once and restarts it if it
     * has disconnected. onPause kills it and sets it to null, so the next resume builds a fresh
     * one whose callback triggers a full reload through chatUpdated.
     */
    private void doPersistent() {
        if (SettingsManager.usePersistent()) {
            if (multiPersistent == null) {
                multiPersistent =
                        new LoaderPersistent(onlineListActivity, -1, getActivity().getAccount().getID(), null, new Runnable() {
                            @Override
                            public void run() {
                                chatUpdated();
                            }
                        });
                multiPersistent.start();
            } else if (!multiPersistent.isConnected()) {
                multiPersistent.start();
            }
        }
    }    
    /**
     * Returns the larger of the chat timestamps stored under keys -1 and -2; for example 500 and
     * 720 give 720.
     */
    public static int getLastUpdated() {
        int selfMessages = DatabaseAdapter.getInstance().getChatSTime(-1);
        int messageSelf = DatabaseAdapter.getInstance().getChatSTime(-2);
        return (selfMessages > messageSelf) ? selfMessages : messageSelf;
    }    
    private EditText getMessageInput() {
        return (EditText) onlineListActivity.findViewById(R.id.messageInput);
    }    
    /**
     * The id is read from a sibling TextView in the checkbox's row, and viewType decides which
     * one.
     */
    private void handleCheckbox(CheckBox checkbox) {
        TextView mID = (TextView) ((RelativeLayout) checkbox.getParent()).findViewById((viewType == 0) ?
                R.id.list_conversation_source : R.id.list_message_id);
        int listID = Integer.parseInt(mID.getText().toString());
        if (checkbox.isChecked()) {
            if (!deleteList.contains(listID)) {
                deleteList.add(listID);
            }
        } else {
            // Integer.valueOf makes this ArrayList.remove(Object), which removes the value;
            // remove(int) would remove by index.
            deleteList.remove(Integer.valueOf(listID));
        }
        View send = onlineListActivity.findViewById(R.id.deleteButton);
        // The delete button is enabled exactly while at least one row is checked.
        send.setEnabled(deleteList.size() > 0);
    }
    private void init() {
        LayoutInflater inflater =
                (LayoutInflater) onlineListActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tab_messages, contentFrame);
        messagePoster = new PosterMessage(this);
        chatMessage = new ChatMessage();
        ((EditText) contentFrame.findViewById(R.id.messageInput)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.v("drisk-f", "text change: " + s);
                textChanged();
            }
        });
    }
    private void populateConversations(ListView listView) {
        // After the first call the adapter exists, so the query is simply rerun; the first call
        // builds the adapter with no cursor and lets initLoader supply one.
        if (adapterConversation != null) {
            onlineListActivity.getSupportLoaderManager().restartLoader(3, null, this);
        } else {
            String[] fields = new String[] { "sourceid",
                    "sourceName",
                    "targetid",
                    "messageTime",
                    "message" };
            // Columns map positionally onto the view ids, so targetid lands in
            // list_conversation_counter; ListMessagesBinder does the actual binding.
            adapterConversation = new CursorAdapterEnabled(onlineListActivity, R.layout.messages_conversation, null,
                    fields, new int[] { R.id.list_conversation_source, R.id.list_conversation_source_name,
                    R.id.list_conversation_counter, R.id.list_conversation_updated, R.id.list_conversation_message }, 0);
            adapterConversation.setViewBinder(new ListMessagesBinder(this));
            onlineListActivity.getSupportLoaderManager().initLoader(3, null, this);
        }
    }
    private void populateMessages(ListView listView) {
        if (adapterMessages != null) {
            onlineListActivity.getSupportLoaderManager().restartLoader(4, null, this);
        } else {
            String[] fields = new String[] {
                    "_id", "sourceName",
                    "messageTime" };
            // _id is bound to list_message_id, which handleCheckbox reads back as the delete id in
            // thread view.
            adapterMessages = new CursorAdapterEnabled(onlineListActivity, R.layout.messages_message,
                    null, fields, new int[] { R.id.list_message_id, R.id.list_message_text,
                    R.id.list_conversation_updated }, 0);
            adapterMessages.setViewBinder(new ListMessagesBinder(this));
            onlineListActivity.getSupportLoaderManager().initLoader(4, null, this);
        }
    }
    /**
     * Does nothing when nothing is checked; otherwise it unboxes the ids into an int array and
     * sends them with the current viewType while a loading dialog shows.
     */
    private void sendDeletes() {
        if (deleteList.size() == 0) {
            return;
        }
        onlineListActivity.dialogDrisk(R.string.multi_loading_messages);
        int[] idList = new int[deleteList.size()];
        for (int i = 0; i < idList.length; i++) {
            idList[i] = (int) deleteList.get(i);
        }
        Log.v("drisk-f", "delete messages: " + Arrays.toString(idList));        
        new PosterDeleteMessages(onlineListActivity).sendDeletes(idList, viewType);
    }
    /**
     * Sums the counts under keys -1 and -2 against a fixed 100; for example 30 and 12 display "[
     * 42 / 100 ]".
     */
    private void updateMessagesCounter() {
        TextView count = (TextView) onlineListActivity.findViewById(R.id.messageCounter);
        count.setText("[ " + (DatabaseAdapter.getInstance().getCountMessage(-2) +
                DatabaseAdapter.getInstance().getCountMessage(-1)) + " / 100 ]");
    }
    /**
     * Uses threadSourceID, so it must run after that field is set, as populateMessageList does; 3
     * and 2 messages display "[ name (5) ]".
     */
    private void updateMessagesSource(String source) {
        TextView count = (TextView) onlineListActivity.findViewById(R.id.messageCounter);
        int countMsg = DatabaseAdapter.getInstance().getCountMessage(-2, threadSourceID) +
                DatabaseAdapter.getInstance().getCountMessage(-1, threadSourceID);
        count.setText("[ " + source + " (" + (countMsg) + ") ]");
    }
    // </HELPER>


    @Override
    public boolean backKey() {
        // Back leaves a thread for the conversation list and is consumed; in list view it returns
        // false so the activity handles it.
        boolean handled = false;
        if (viewType == 1) {
            populateConversationList();
            handled = true;
        }  
        return handled;
    }
    
    /**
     * Callback of the persistent loader; it performs the same reload as the refresh button.
     */
    protected void chatUpdated() {  
        launchRefresh(null);
    }    
    /**
     * Each GameState's getGameID is the id deleted locally, as a whole conversation or a single
     * message depending on the current viewType.
     */
    public void clearDeletes(GameState[] games) {
        DatabaseAdapter db = DatabaseAdapter.getInstance();
        for (int i = 0; i < games.length; i++) {
            if (viewType == 0) {
                db.deleteConversation(games[i].getGameID());
            } else {
                db.deleteMessage(games[i].getGameID());
            }
        }
        deleteList.clear();
        View send = onlineListActivity.findViewById(R.id.deleteButton);
        send.setEnabled(false);
    }        
    @Override
    public void doneLoading() {
        // Rebuilds whichever view is current once loading completes.
        if (viewType == 0) {
            populateConversationList();
        } else {
            populateMessageList(threadSourceID, threadSourceName);
            // launchButton disables send before posting, and only messageError re-enables it
            // through textChanged, so an enabled button here means the draft must be kept.
            if (onlineListActivity.findViewById(R.id.messageSend).isEnabled()) {
                // do not clear text if sending error or other server issue
            } else {
                getMessageInput().setText("");
            }
        }
    }

    @Override
    public void fillView(FrameLayout parent) {
        onlineListActivity.findViewById(R.id.deleteButton).setVisibility(View.VISIBLE);
        parent.removeAllViews();
        parent.addView(contentFrame);
        populateConversationList();
    }
    public OnlineListActivity getActivity() { return onlineListActivity; }    
    public int getThreadSourceID() {
        return threadSourceID;
    }
    @Override
    public void launchButton(View button) {
        if (button.getId() == R.id.deleteButton) {
            sendDeletes();
        } else if (button.getId() == R.id.listButton) {
            populateConversationList();
        } else if (button.getId() == R.id.messageSend) {
            // Send is disabled first, which blocks a double post and tells doneLoading whether to
            // clear the draft.
            button.setEnabled(false);
            onlineListActivity.dialogDrisk(R.string.multi_loading_messages);
            // The shared ChatMessage is reused; gameID -1 and the open thread's id as target make
            // it a private message.
            chatMessage.setGameID(-1);
            chatMessage.setSourceID(getActivity().getAccount().getID());
            chatMessage.setTargetID(threadSourceID);
            chatMessage.setSourceName(threadSourceName);
            chatMessage.setMessage(getMessageInput().getText().toString());
            Log.v("drisk-f", "send message: " + chatMessage.toString());
            messagePoster.post(chatMessage, getLastUpdated());
        } else if (button.getId() == R.id.newButton) {
            doCompose();
        }
    }
    public void launchLobby(int gameID) {
        Intent lobbyIntent = new Intent(onlineListActivity, LobbyOnlineActivity.class);
        lobbyIntent.putExtra("com.game.drisk.LobbyGame", gameID);
        onlineListActivity.startActivity(lobbyIntent);      
    }
    @Override
    public void launchRefresh(View button) {
        Log.v("drisk-f", "launchRefresh");
        onlineListActivity.dialogDrisk(R.string.multi_loading_messages);
        // Only the game and source ids are set, so a target left over from a previous send stays
        // in the object.
        chatMessage.setGameID(-1);
        chatMessage.setSourceID(getActivity().getAccount().getID());
        messagePoster.load(chatMessage, getLastUpdated());
    }
    @Override
    public void launchSelect(View button) {
        Log.v("drisk-f", "launchSelect");
        // A row tap opens that thread using the row's source id and name views; a checkbox tap
        // only toggles deletion.
        if (button instanceof LinearLayout) {
            TextView sourceID = (TextView) ((LinearLayout) button).findViewById(R.id.list_conversation_source);
            TextView sourceName = (TextView) ((LinearLayout) button).findViewById(R.id.list_conversation_source_name);
            populateMessageList(Integer.parseInt(sourceID.getText().toString()),
                    sourceName.getText().toString());
        } else if (button instanceof CheckBox) {
            handleCheckbox((CheckBox) button);
        }
    }
    /**
     * Closes the dialog, alerts and recomputes the send state so the kept draft can be resent; the
     * error code is not examined.
     */
    public void messageError(int error) {
        onlineListActivity.clearDialog();
        OnlineActivity.alertNoUser(onlineListActivity, null);
        textChanged();
    }    
    @Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle args) {
        CursorLoader cursor = null;
        switch (loaderID) {
            
            case 3:
                // sourceid + targetid gives the same ident for both directions of a pair, for
                // example 7→12 and 12→7 both give 19, so they group as one conversation.
                String idenField = "sourceid" + " + " +
                        "targetid";
                String idenSelect = "*, " + idenField + " AS ident";
                // GROUP BY and HAVING are carried inside the selection string, so each ident keeps
                // only its latest row; conversations are ordered newest first.
                String idenWhere = "gameid" + "<0 " +
                "GROUP BY ident HAVING " + "messageTime"
                    + "=MAX(" + "messageTime" + ")";
                cursor = new CursorLoader(onlineListActivity,
                        Uri.withAppendedPath(DatabaseContentProvider.CONTENT_URI, "gamechat"),
                        new String[] { idenSelect }, idenWhere, null,
                        "messageTime" + " DESC");
                break;

            case 4:
                // threadSourceID is an int concatenated directly into SQL; it matches messages in
                // either direction and sorts them oldest first.
                String messagesWhere = "gameid" + "<0 " +
                        "AND (" + "sourceid" + "=" + threadSourceID + " OR " +
                        "targetid" + "=" + threadSourceID + ")";
                cursor = new CursorLoader(onlineListActivity,
                        Uri.withAppendedPath(DatabaseContentProvider.CONTENT_URI, "gamechat"),
                        new String[] { "*" }, messagesWhere, null,
                        "messageTime" + " ASC");
                break;
        }
        // Any other loader id returns null.
        return cursor;
    }    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            
            case 3:
                // Conversation view lists top-down without auto-scroll, shows the status view when
                // empty and hides the message input and send controls.
                adapterConversation.swapCursor(cursor);
                ListView conversationList = (ListView) onlineListActivity.findViewById(R.id.conversationList);
                conversationList.setStackFromBottom(false);
                conversationList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                conversationList.setAdapter(adapterConversation);
                conversationList.setVisibility(adapterConversation.getCount() == 0? View.GONE : View.VISIBLE);
                onlineListActivity.findViewById(R.id.conversationListStatus).setVisibility(
                        adapterConversation.getCount() == 0? View.VISIBLE : View.GONE);
                onlineListActivity.findViewById(R.id.messageInput).setVisibility(View.GONE);
                onlineListActivity.findViewById(R.id.messageSend).setVisibility(View.GONE);
                onlineListActivity.findViewById(R.id.newButton).setVisibility(View.VISIBLE);
                deleteList.clear();
                break;

            case 4:
                adapterMessages.swapCursor(cursor);                
                // An empty thread that was not just composed, for example after deleting its last
                // message, falls back to the conversation list.
                if (!newMessage && threadSourceID != -1 && adapterMessages.getCount() == 0) {
                    populateConversationList();
                    newMessage = false;
                    break;
                }
                ListView messageList = (ListView) onlineListActivity.findViewById(R.id.conversationList);
                // Stacking from the bottom with normal transcript mode keeps the newest message in
                // view as rows arrive.
                messageList.setStackFromBottom(true);                
                messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                messageList.setAdapter(adapterMessages);
                messageList.setVisibility(View.VISIBLE);
                onlineListActivity.findViewById(R.id.conversationListStatus).setVisibility(View.GONE);
                onlineListActivity.findViewById(R.id.messageInput).setVisibility(View.VISIBLE);
                onlineListActivity.findViewById(R.id.messageSend).setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the new button's space in the layout.
                onlineListActivity.findViewById(R.id.newButton).setVisibility(View.INVISIBLE);
                deleteList.clear();
                newMessage = false;
                break;
        }
    }    
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops cursors the loader is about to close so the adapters stop reading them.
        switch (loader.getId()) {

            case 3:
                adapterConversation.swapCursor(null);
                break;
            case 4:
                adapterMessages.swapCursor(null);
                break;
        }
    }
    @Override
    public void onPause() {
        if (multiPersistent != null) {
            multiPersistent.kill();
            multiPersistent = null;
        }
    }
    @Override
    public void onRestore(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.getInt("viewType") == 1) {
                populateMessageList(savedInstanceState.getInt("threadSourceID"),
                        savedInstanceState.getString("threadSourceName"));
                getMessageInput().setText(savedInstanceState.getString("messageInput"));
                getMessageInput().setSelection(getMessageInput().getText().length());
            }
        }
    }
    @Override
    public void onResume() {
        doPersistent();
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // viewType is always saved; thread id, name and draft only in thread view, matching what
        // onRestore reads.
        savedInstanceState.putInt("viewType", viewType);
        if (viewType == 1) {
            savedInstanceState.putInt("threadSourceID", threadSourceID);
            savedInstanceState.putString("threadSourceName", threadSourceName);
            savedInstanceState.putString("messageInput", getMessageInput().getText().toString());
        }
    }
    public void populateConversationList() {
        ListView list = (ListView) onlineListActivity.findViewById(R.id.conversationList);
        onlineListActivity.findViewById(R.id.deleteButton).setEnabled(false);
        onlineListActivity.findViewById(R.id.listButton).setVisibility(View.INVISIBLE);
        // viewType must be set before any loader result arrives, because handleCheckbox and
        // clearDeletes read it.
        viewType = 0;
        updateMessagesCounter();
        onlineListActivity.doSocialCounts();
        list.setDividerHeight(6);
        populateConversations(list);
    }
    public void populateMessageList(int sourceID, String sourceName) {
        Log.v("drisk-f", "populate message list from: " + sourceID);
        ListView list = (ListView) onlineListActivity.findViewById(R.id.conversationList);
        onlineListActivity.findViewById(R.id.deleteButton).setEnabled(false);
        onlineListActivity.findViewById(R.id.listButton).setVisibility(View.VISIBLE);
        // The draft survives reopening the same thread and is wiped when switching to another.
        if (sourceID != threadSourceID) {
            ((EditText) onlineListActivity.findViewById(R.id.messageInput)).setText("");
        }
        viewType = 1;
        threadSourceID = sourceID;
        threadSourceName = sourceName;
        // Messages are marked read before doSocialCounts so the recomputed counts exclude them.
        DatabaseAdapter.getInstance().markMessagesRead(threadSourceID);        
        onlineListActivity.doSocialCounts();
        updateMessagesSource(sourceName);
        list.setDividerHeight(0);
        populateMessages(list);
    }
    /**
     * Only stores the id; nothing reloads until a populate call.
     */
    public void setThreadSourceID(int sourceID) {
        this.threadSourceID = sourceID;
    }    
    protected void textChanged() {
        // Any non-empty text, including spaces only, enables send.
        onlineListActivity.findViewById(R.id.messageSend).setEnabled(
                !getMessageInput().getText().toString().equals(""));
    }      
}
