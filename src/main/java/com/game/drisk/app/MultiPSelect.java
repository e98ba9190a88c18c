/*
 * Renders one player slot of a multiplayer game as a tappable image, used both in an online lobby
 * and in the in-game overlay. setLobby binds the lobby activity and derives playerState from the
 * lobby's player code, while overlayPlayers reads the game's player map and statuses instead.
 * Touches go through MPSListener: a long press reaches longPress, otherwise down and up events
 * reach mouseDown and mouseUp, which change playerState, push it back to the lobby and call
 * switchResource to swap the background drawable. onDraw then paints a status icon and a trimmed
 * name over that background according to playerState.
 */
package com.game.drisk.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.account.Account;
import com.game.drisk.account.FriendshipUtils;
import com.game.drisk.multi.GameState;
import com.game.drisk.multi.MultiUtil;
import com.game.drisk.ui.PlayerCard;
import com.game.drisk.ui.overlay.Overlay;

public class MultiPSelect extends ImageView {
  private static final int NAME_X = 30;
  private static final float ICON_X_AI = 5.5f, ICON_Y_AI = 6.5f;
  private static final float ICON_X_HUMAN = 6, ICON_Y_HUMAN = 6.5f;
  private static final int NAME_Y = 18;
  private static final int NAME_X_RIGHT_PAD = 6;
  private static final int TEXT_SIZE = 12;
  private static final int TEXT_COLOR = 0xff666666, SHADOW_COLOR = 0x66666666;
  /**
   * Both paints are static, so every slot shares the same two Paint objects.
   */
  private static final Paint BITMAP_PAINT = new Paint();
  private static final Paint NAME_PAINT = new Paint();
  /**
   * Owner taps cycle only through states 0, 1 and 2, so modulo 3 wraps closed back to open.
   */
  private static final int SELECT_STATE_MODULO = 3;
  private GameActivity gameActivity;
  private LobbyOnlineActivity lobbyActivity; // activity hosting this view
  private Overlay overlay; // if !null, this view is shown in the game overlay
  private PlayerCard playerCard;
  private int playerState = 0; // slot state: 0 open, 1 AI, 2 closed, 3 other user, 4 self
  /**
   * Runs during construction right after the ImageView super constructor, so the layout must give
   * each slot a tag holding its numeric index; that index picks drawables, names and entries of
   * the player arrays.
   */
  private int playerNumber = Integer.parseInt((String) getTag()); // index
  private int playerDriskID = -1; // id of the user in this slot during a game
  private int creatorID = -1; // owner's id
  private int userID; // id of player assigned to this slot
  private String playerName = ""; // map name of player with player index
  private int playerGameStatus = 0; // status of player
  private boolean on = false; // if this slot is selected/"down"
  private ProgressDialog addFriendDialog;

  public MultiPSelect(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Called before any lobby or overlay binding, so with state 0 and not pressed the slot starts
    // on the plain numbered image.
    switchResource();
    setOnTouchListener(new MPSListener());
    // NAME_PAINT is static, so each new slot re-applies identical settings to the one shared
    // paint.
    NAME_PAINT.setAntiAlias(true);
    NAME_PAINT.setColor(TEXT_COLOR);
    NAME_PAINT.setShadowLayer(1, 1, 1, SHADOW_COLOR); // radius, dx, dy, color
    NAME_PAINT.setTextSize(DipActivity.dip(TEXT_SIZE));
  }

  private boolean closed() {
    return playerState == 2;
  }

  private void contextMenu(int command) {
    Log.v("drisk-m", "user context: " + command);
    // The command is the position tapped in the dialog_user_context array; the player card uses
    // the magnitude of the id, while the friend request below sends getPlayerId unchanged.
    int playerUserID = Math.abs(getPlayerId());
    if (command == 0) showPlayerCard(playerUserID);
    else if (command == 1) {
      // An indeterminate, non-cancelable dialog covers the request, and each of the three
      // callbacks dismisses it.
      addFriendDialog = new ProgressDialog(getContext());
      addFriendDialog.setIcon(R.drawable.dialog_icon_drisk);
      addFriendDialog.setTitle(getPlayerName());
      addFriendDialog.setMessage(
        getResources().getText(R.string.account_request_sending));
      addFriendDialog.setCancelable(false);
      addFriendDialog.setIndeterminate(true);
      addFriendDialog.show();
      FriendshipUtils.sendFriendRequest(getActivity(), 3,
          getPlayerId(), new FriendshipUtils.FrienshipRequestListener(getActivity()) {
        // Error 1 shows the already-friends toast; any other code falls back to the base
        // listener's handling.
        @Override public void onFail(int error) {
          addFriendDialog.dismiss();
          // 1: already friends
          if (error == 1) FriendshipUtils
              .toastAction(MultiPSelect.this.getActivity(), MultiPSelect.this.playerName, 1);
          else super.onFail(error);
        }
        @Override public void onFail(Exception e) {
          addFriendDialog.dismiss();
          super.onFail(e);
        }
        @Override public void onSuccess(int uid) {
          super.onSuccess(uid);
          FriendshipUtils.toastAction(MultiPSelect.this.getActivity(), MultiPSelect.this.playerName,
              3);
          addFriendDialog.dismiss();
        }
      });
    }
  }

  private void drawIcon(Canvas canvas, boolean human) {
    int id = human ? R.drawable.mselect_player_troop : R.drawable.mselect_player_ai;
    // Game status overrides the icon: 2 dead, 3 gone, 1 skip, 4 win; clearing human makes these
    // icons use the AI offsets (5.5, 6.5 dip) rather than the human ones (6, 6.5 dip).
    if (playerGameStatus == 2){
      id = R.drawable.mselect_player_dead;
      human = false;
    } else if (playerGameStatus == 3) {
      id = R.drawable.mselect_player_gone;
      human = false;
    } else if (playerGameStatus == 1) {
      id = R.drawable.mselect_player_skip;
      human = false;
    } else if (playerGameStatus == 4) {
      id = R.drawable.mselect_player_win;
      human = false;
    }
    float iconX = human ? ICON_X_HUMAN : ICON_X_AI;
    float iconY = human ? ICON_Y_HUMAN : ICON_Y_AI;
    Drawable icon = getResources().getDrawable(id);
    // The cast requires each of these drawable resources to be a bitmap.
    Bitmap iconMap = ((BitmapDrawable) icon).getBitmap();
    canvas.drawBitmap(iconMap, DipActivity.dip(iconX),
        DipActivity.dip(iconY), BITMAP_PAINT);
  }

  private void drawName(Canvas canvas, String name) {
    if (name != null) {
      // Width left for the name after the left offset and right padding; for example a 200 px slot
      // at density 1 leaves 200 - 30 - 6 = 164 px.
      int maxX = getWidth() - DipActivity.dip(NAME_X) - DipActivity.dip(NAME_X_RIGHT_PAD);
      canvas.drawText(MultiUtil.trimString(name, maxX, NAME_PAINT),
        DipActivity.dip(NAME_X), DipActivity.dip(NAME_Y), NAME_PAINT);
    }
  }

  private OnlineActivity getActivity() {
    // Prefers the lobby when one is bound, otherwise returns the game activity, which is null
    // until overlayPlayers(GameActivity) has run.
    return (lobbyActivity != null) ? (OnlineActivity) lobbyActivity : gameActivity;
  }

  private Account getMultiAccount() {
    return (lobbyActivity != null) ? lobbyActivity.getAccount()
        : gameActivity.getAccount();
  }

  private int getPlayerId() {
    return (lobbyActivity != null) ? lobbyActivity.getPlayerID(playerNumber)
        : playerDriskID;
  }

  private String getPlayerName() {
    // The lobby name is fetched lazily and cached, so once playerName is non-empty it is not read
    // from the lobby again.
    if (lobbyActivity != null && playerName.equals(""))
      playerName = lobbyActivity.getPlayerName(playerNumber);
    return playerName;
  }

  private boolean isOwner() {
    if (lobbyActivity != null)
      return creatorID == lobbyActivity.getAccount().getID();
    else return creatorID == gameActivity.getAccount().getID();
  }

  private void longPress(MotionEvent event) {
    // While the lobby has no game id, an owner's long press claims this slot as the owner's own
    // (state 4), moves the player there and saves it as the preferred creator slot; pressing a
    // slot already in state 4 only resets its image.
    if (isOwner() && lobbyActivity.getLobby().getGameID() == 0) {
      setOn(false);
      switchResource();
      if (playerState != 4) { // make self (owner)
        playerState = 4;
        lobbyActivity.movePlayerTo(playerNumber);
        SettingsManager.putLobbyCreatorSlot(playerNumber);
      }
    } else { // player context menu
      // The context menu is offered only for slots in state 3 or 4.
      boolean isUser = playerState == 3;
      boolean isFriend = playerState == 4;
      if (isUser || isFriend) {
        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        b.setIcon(R.drawable.dialog_icon_drisk);
        b.setTitle(getPlayerName());
        b.setItems(getResources().getStringArray(R.array.dialog_user_context),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
              contextMenu(item);
              dialog.dismiss();
            }
          }
        );
        b.create().show();
      }
    }
  }

  private void mouseDown() {
    // In the overlay any slot highlights; in the lobby slot 0 never does, a non-owner highlights
    // only open slots, and the owner only while the game id is still 0.
    if (overlay != null) { setOn(true); switchResource(); }
    else if (lobbyActivity != null && getPlayerNumber() != 0
        && (!isOwner() || lobbyActivity.getLobby().getGameID() == 0)
        && (isOwner() || playerState == 0)) {
      setOn(true);
      switchResource();
    }
  }

  private void mouseUp() {
    switchResource();
    if (overlay != null) {
      // In the overlay a tap sets the chat target unless a player card is currently showing.
      if (playerCard == null || !playerCard.isShowing())
        overlay.setChatTarget(playerNumber);
    } else if (lobbyActivity != null) {
      Log.v("drisk-m", "onTap[" + playerNumber + "] state=" + playerState
          + ", creator=" + creatorID + ", user=" + userID);
      if (isOwner()) { // owner taps slot...
        if (lobbyActivity.getLobby().getGameID() != 0) return; // game already started
        if (playerState == 4) return; // no owner slot
        else if (userID != -1 && playerState == 3) {
          playerState = 0; // kick user
          lobbyActivity.clearSlotName(playerNumber);
          lobbyActivity.setSlot(playerNumber, playerState);
        } else if (userID != -1 && playerState == 2) {
          playerState = 3; // reinstate user
          lobbyActivity.restoreSlotName(playerNumber);
          lobbyActivity.setSlot(playerNumber, userID);
        } else {
          // Example: open 0 becomes AI 1, AI 1 becomes closed 2, closed 2 becomes (2 + 1) % 3 = 0
          // open.
          playerState = (playerState + 1) % SELECT_STATE_MODULO; // cycle open, AI, closed
          lobbyActivity.setSlot(playerNumber, playerState);
        }
      } else { // tap empty slot, toggle make self, remove self
        // A non-owner takes an open slot for themselves, or releases their own slot back to open
        // and writes their username into the lobby's slot name.
        if (playerState == 0) {
          playerState = 4;
          lobbyActivity.movePlayerTo(playerNumber);
        } else if (playerState == 4) {
          playerState = 0;
          lobbyActivity.setSlot(playerNumber, 0);
          lobbyActivity.setSlotName(playerNumber, getMultiAccount().getUsername());
        }
      }
      // The highlight is cleared only after the lobby has been updated, then the image is redrawn
      // unpressed.
      setOn(false);
      switchResource();
    }
  }

  private void overlayPlayer(int[] players, int statuses, boolean live) {
    // Map code 2 hides the slot, code 1 marks AI, a user id marks another user and is kept as
    // playerDriskID, anything else counts as open.
    if (Math.abs(players[playerNumber]) == 2) {
      setVisibility(View.GONE);
    } else {
      if (Math.abs(players[playerNumber]) == 1)
        playerState = 1;
      else if (MultiUtil.isUser(players[playerNumber])) {
        playerState = 3;
        playerDriskID = players[playerNumber];
      } else playerState = 0;
      // overlay one present player with game icons
      if (MultiUtil.isDead(players[playerNumber]))
        playerGameStatus = 2;
      else if (MultiUtil.isGameOver(players) && live)
        playerGameStatus = 4;
      else playerGameStatus = statuses;
      setVisibility(View.VISIBLE);
      switchResource();
    }
  }

  private void setOn(boolean on) {
    this.on = on;
  }

  private void showPlayerCard(int playerUserID) {
    if (lobbyActivity != null)
      playerCard = new PlayerCard(lobbyActivity, playerUserID);
    else if (gameActivity == null) return;
    else playerCard = new PlayerCard(gameActivity, playerUserID);
    playerCard.loadAndShow();
  }

  private void switchResource() {
    // Builds names such as multi_select_2_on for pressed slot 2, or multi_select_x for any closed
    // slot.
    String resName = "multi_select_" + (closed() ? "x" : playerNumber) + (on ? "_on" : "");
    int resID = getResources().getIdentifier(resName, "drawable", getContext().getPackageName());
    setImageResource(resID);
    invalidate();
  }

  public void clearSelf() {
    playerState = 0;
    switchResource();
  }

  public int getPlayerNumber() { return playerNumber; }

  public int getPlayerState() { return playerState; }

  /**
   * Closed and open slots show only the background; AI shows the ai_name string, self the account
   * username, another user the cached or lobby name.
   */
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (closed()) return;
    if (playerState == 1) {
      drawIcon(canvas, false);
      drawName(canvas, getResources().getString(R.string.ai_name));
    } else if (playerState == 4) {
      drawIcon(canvas, true);
      drawName(canvas, getMultiAccount().getUsername());
    } else if (playerState == 3) {
      drawIcon(canvas, true);
      drawName(canvas, getPlayerName());
    }
  }

  public void overlayPlayers(GameActivity activity) {
    gameActivity = activity;
    int[] players = activity.getMultiMap();
    // Only user slots get a name and a game status from the activity; every other slot gets status
    // 0.
    if (MultiUtil.isUser(players[playerNumber])) {
      playerName = activity.getMultiName(playerNumber);
      overlayPlayer(players, activity.getPlayerStatus(playerNumber), true);
    } else overlayPlayer(players, 0, true);
  }

  /**
   * Loads a saved GameState: the name is always taken from it and statuses stay 0, with live false
   * so no win icon is drawn.
   */
  public void overlayPlayers(GameState state) {
    int[] players = state.getPlayers();
    playerName = state.getPlayerName(playerNumber);
    overlayPlayer(players, 0, false);
  }

  public void setLobby(LobbyOnlineActivity activity, int ownerID) {
    lobbyActivity = activity;
    // userID is reset to -1 first, so owner taps on slots without a user take the cycling branch
    // in mouseUp.
    userID = -1; creatorID = ownerID;
    // Lobby codes 0, 1 and 2 map to open, AI and closed, the signed-in account's id maps to self,
    // and any other value is a user id stored in userID.
    int player = lobbyActivity.getPlayer(playerNumber);
    if (player == 1) playerState = 1;
    else if (player == 2) playerState = 2;
    else if (player == 0) playerState = 0;
    else if (player == lobbyActivity.getAccount().getID()) playerState = 4;
    else {
      playerState = 3;
      userID = player;
    }
    switchResource();
  }

  public void setOverlay(Overlay overlay) { this.overlay = overlay; }

  private class MPSListener implements OnTouchListener {
    private GestureDetector longDetector = new GestureDetector(new MPSLongListener());

    public boolean onTouch (View v, MotionEvent event) {
      boolean handled = true;
      // When the gesture detector consumes the event nothing else runs; actions other than down
      // and up are reported as not handled.
      if (longDetector.onTouchEvent(event)) ;
      else if (event.getAction() == MotionEvent.ACTION_DOWN) mouseDown();
      else if (event.getAction() == MotionEvent.ACTION_UP) mouseUp();
      else handled = false;
      return handled;
    }
  }

  private class MPSLongListener extends GestureDetector.SimpleOnGestureListener {
    /**
     * Long presses detected by the gesture detector are routed to longPress.
     */
    @Override public void onLongPress(MotionEvent event) { longPress(event); }
  }
}
