/*
 * View holding the replay control strip, which draws six ReplayButtons over a tiled background and
 * passes touches on to them. Button ids map onto Replay actions in handleButton.
 * resyncGameToReplay then copies the current turn's owner and troop maps onto the territories,
 * while resyncGameToGame hands the board back to the live game. startReplay attaches a
 * ReplayAnimator that is given this bar, and updateReplay applies one replay event at a time. The
 * bar starts invisible, and setReplay shows it once the replay has turns.
 */
package com.game.drisk.ui2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.SoundManager;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.maps.Map;
import com.game.drisk.maps.Territory;
import com.game.drisk.replay.Event;
import com.game.drisk.replay.Replay;
import com.game.drisk.replay.ReplayAnimator;
import com.game.drisk.ui.LandscapeView;

public class ReplayBar extends LandscapeView {
	private final GameLayout2 mGameLayout;
	private final Bitmap mBitmapBackgroundTop;
	private final Bitmap mBitmapBackgroundBottom;
	private final Matrix mBackgroundMatrix;
	private ReplayButton[] mButtons;
	private Replay mReplay;
	
	public ReplayBar(final GameLayout2 gameLayout, final Replay replay) {
		super(gameLayout.getContext());
		mGameLayout = gameLayout;
		mReplay = replay;
		mBitmapBackgroundTop = BitmapFactory.decodeResource(mGameLayout.getContext().getResources(),
				R.drawable.menu_bar_replay_top);
		mBitmapBackgroundBottom = BitmapFactory.decodeResource(mGameLayout.getContext().getResources(),
				R.drawable.menu_bar_replay_bottom);
		mBackgroundMatrix = new Matrix();
		initButtons();
		setVisibility(View.INVISIBLE);
	}
	
	private void initButtons() {
		mButtons = new ReplayButton[6];
		for (int i = 0; i < mButtons.length; i++) {
			mButtons[i] = new ReplayButton(mGameLayout, this, i);
		}
	}
	
	/**
	 * Saves one past the highest turn count as this game's replay turn count, pauses, and restores
	 * the live board.
	 */
	private void playbackComplete() {
		DatabaseAdapter.getInstance()
				.updateReplayTurnCount(mGameLayout.getGameActivity().getMultiGameID(),
						mReplay.getMaxTurnCount() + 1);
		mReplay.actionPause();
		resyncGameToGame();
	}
	
	/**
	 * Resyncs the board only when handleButton reports that the action moved the replay.
	 */
	public boolean buttonHit(final int buttonID) {
		if (handleButton(buttonID)) {
			resyncGameToReplay();
			return true;
		} else {
			return false;
		}
	}
	
	public void clearHighlights() {
		mGameLayout.getMapDrawable().clearHighlighted();
	}
	
	public Replay getReplay() {
		return mReplay;
	}
	
	/**
	 * In response to button activation.
	 * 
	 * @param buttonID
	 * @return whether the board should be resynced to the replay after performing button action
	 */
	public boolean handleButton(final int buttonID) {
		boolean ret = false;
		
		Log.v("drisk-r", "button pressed: " + buttonID);
		
		switch (buttonID) {
		// Hides the bar and returns to the live game; ret stays false, so no resync onto the
		// replay follows.
		case ReplayButton.BUTTON_ID_CANCEL:
			mReplay.actionCancel();
			setVisibility(View.INVISIBLE);
			playbackComplete();
			break;
		
		case ReplayButton.BUTTON_ID_BACK:
			// Resyncs only when actionBack reports true.
			ret = mReplay.actionBack();
			break;
		
		case ReplayButton.BUTTON_ID_FORWARD:
			// Only flips the stored setting; ReplayButton reads it to keep the forward button
			// highlighted.
			SettingsManager.putFastForwardReplay(!SettingsManager.fastForwardReplay());
			break;
		
		case ReplayButton.BUTTON_ID_PLAY:
			mReplay.actionPlay();
			break;
		
		case ReplayButton.BUTTON_ID_PAUSE:
			mReplay.actionPause();
			break;
		
		case ReplayButton.BUTTON_ID_RESTART:
			mReplay.actionRestart();
			ret = true;
			break;
		}
		
		return ret;
	}
	
	@Override
	protected void landscapeDraw(final Canvas canvas) {
		// Nothing is drawn until the replay is ready, and onTouchEvent ignores touches in that
		// state too.
		if (null == mReplay || !mReplay.isReady()) return;
		
		final boolean landscapeMode = mGameLayout.getGameActivity().isLandscapeMode();
		
		mBackgroundMatrix.setTranslate(0, 0);
		// Landscape starts the strip at (0,0) and tiles rightwards; portrait rotates by -90, puts
		// x at width − game bar height − 1 − tile height and y at the bottom edge, then tiles
		// upwards.
		mBackgroundMatrix.postRotate(mGameLayout.getGameActivity().isLandscapeMode() ? 0 : -90);
		mBackgroundMatrix.postTranslate(
				landscapeMode ? 0
						: canvas.getWidth()
								- mGameLayout.getGameBar().getBarBounds().height()
								- 1
								- mBitmapBackgroundTop.getHeight(),
				!landscapeMode ? canvas.getHeight() : 0);
		
		// Tile background across the whole length
		final int pixelLength = (landscapeMode ? canvas.getWidth() : canvas.getHeight());
		final int sepPixelLength = mBitmapBackgroundTop.getWidth();
		
		// Steps by the top tile's width in both modes; for a length of 800 and a 64 px tile, 13
		// tiles are drawn at 0..768, and the last one runs past the edge.
		for (int pixelUnits = 0; pixelUnits < pixelLength; pixelUnits += mBitmapBackgroundTop.getWidth()) {
			canvas.drawBitmap(landscapeMode ? mBitmapBackgroundTop : mBitmapBackgroundBottom, mBackgroundMatrix, null);
			if (mGameLayout.getGameActivity().isLandscapeMode()) {
				mBackgroundMatrix.postTranslate(sepPixelLength, 0);
			} else {
				mBackgroundMatrix.postTranslate(0, -sepPixelLength);
			}
		}
		
		for (int i = 0; i < mButtons.length; i++) {
			mButtons[i].onDraw(canvas);
		}
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (null == mReplay || !mReplay.isReady()) return false;
		
		boolean result = false;
		// Every button gets the event without short-circuiting, so each one updates its own
		// pressed state.
		for (int i = 0; i < mButtons.length; i++) {
			if (mButtons[i].onTouchEvent(event)) {
				result = true;
			}
		}
		return result;
	}
	
	public void orientationChanged() {
		for (int i = 0; i < mButtons.length; i++) {
			mButtons[i].orientationChanged();
		}
	}
	
	public void resyncGameToGame() {
		mGameLayout.getGameActivity().resumeGame2();
		mGameLayout.getMapDrawable().invalidateCenters();
		mGameLayout.postInvalidate();
	}
	
	/**
	 * Territory i takes entry i of both arrays; the owner map's length sets the count, so the
	 * troop map must be at least as long.
	 */
	public void resyncGameToReplay() {
		final Map map = mGameLayout.getGame().getMap();
		final byte[] ownerMap = mReplay.getCurrentTurn().ownerMap;
		final short[] troopMap = mReplay.getCurrentTurn().troopMap;
		
		for (int i = 0; i < ownerMap.length; i++) {
			map.getTerritory(i).setReplayOwner(mGameLayout.getGame().getMap().
					getPlayerFromId(ownerMap[i]));
			map.getTerritory(i).setReplayTroops(troopMap[i]);
		}
		mGameLayout.rebuildVisibleTerritories(true);
		mGameLayout.getMapDrawable().invalidateCenters();
		mGameLayout.postInvalidate();
	}
	
	public void setReplay(final Replay replay) {
		mReplay = replay;
		
		// A null or empty replay leaves the visibility as it is.
		if (null != mReplay && mReplay.getTurns().size() > 0) {
			mGameLayout.getGameActivity().postVisibility(this, View.VISIBLE);
		}
	}
	
	/**
	 * The animator must exist, and the board must match turn 0, before playback begins.
	 */
	public void startReplay() {
		mReplay.setAnimator(new ReplayAnimator(mReplay, this));
		mReplay.setPlaybackCurrent(0);
		resyncGameToReplay();
		mReplay.actionPlay();
	}
	
	public void updateReplay(final Event event) {
		Log.v("drisk-r", "replay step: " + event);
		
		// A null event marks a turn boundary: while active, it plays the reinforce sound, saves
		// the turn count and resyncs the whole board; otherwise playback ends.
		if (null == event) {
			if (mReplay.isActive()) {
				mGameLayout.getGameActivity().playGeneralSound(SoundManager.FX_STAGE_REINFORCE);
				DatabaseAdapter
						.getInstance()
						.updateReplayTurnCount(mGameLayout.getGameActivity().getMultiGameID(),
								mReplay.getCurrentTurn().turnCount);
				resyncGameToReplay();
			} else {
				playbackComplete();
			}
		} else {
			// Activate the appropriate operation on the board
			final Territory territory = mGameLayout.getGame().getMap().getTerritory(event.target);
			// Types 1 and 2 take the owner from arg, type 0 takes troops from arg, and any other
			// type only highlights the target.
			if (event.type == 1 || event.type == 2) {
				// Ownership change; type 2 is a conquest
				territory.setReplayOwner(mGameLayout.getGame().getMap().getPlayerFromId(event.arg));
				
				if (event.type == 2) {
					mGameLayout.getGameActivity().playGeneralSound(SoundManager.getRandomConquer());
				}
			} else if (event.type == 0) {
				territory.setReplayTroops(event.arg);
			}
			
			mGameLayout.getMapDrawable().setAreaPathReplayHighlighted(territory.index, true);
			mGameLayout.rebuildVisibleTerritories(true);
			mGameLayout.getMapDrawable().invalidateCenter(event.target);
			
			// Redraws only on steps that pause; other steps wait for a later redraw.
			if (event.getStepPause()) {
				mGameLayout.postInvalidate();
			}
		}
	}
	
}
