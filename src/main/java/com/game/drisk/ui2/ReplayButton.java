/*
 * One of the six replay controls, whose id selects its icon, its position and the ReplayBar action
 * it triggers. Visibility follows the animator state and whether the replay is on its final
 * complete turn. Touch events track a pressed flag. preDraw paints a shared highlight bitmap under
 * a pressed button and dims the back button when there is nothing earlier to step to.
 */
package com.game.drisk.ui2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.SoundManager;
import com.game.drisk.app.DipActivity;
import com.game.drisk.replay.Replay;

public class ReplayButton extends GamePlayerButton {
	
	/**
	 * Highlight bitmap shared by every instance; the first constructor call decodes it.
	 */
	private static Bitmap BUTTON_PRESSED;
	
	public static final int BUTTON_ID_CANCEL = 0;
	public static final int BUTTON_ID_BACK = 1;
	public static final int BUTTON_ID_FORWARD = 2;
	public static final int BUTTON_ID_PLAY = 3;
	public static final int BUTTON_ID_PAUSE = 4;
	public static final int BUTTON_ID_RESTART = 5;
	
	/**
	 * Indexed by id, so ids must be 0..5.
	 */
	private static final int[] BUTTON_RESOURCES = new int[] {
			R.drawable.menu_icon_cancel,
			R.drawable.menu_icon_step_back,
			R.drawable.menu_icon_step_forward,
			R.drawable.menu_icon_play,
			R.drawable.menu_icon_pause,
			R.drawable.menu_icon_reload
	};
	
	private final int mID;
	private final Bitmap mBitmap;
	private final ReplayBar mReplayBar;
	private final Matrix mScratchMatrix;
	private boolean mPressed;
	
	public ReplayButton(final GameLayout2 gameLayout, final ReplayBar replayBar, final int id) {
		super(gameLayout);
		mReplayBar = replayBar;
		mID = id;
		mBitmap = BitmapFactory.decodeResource(gameLayout.getResources(), BUTTON_RESOURCES[id]);
		mScratchMatrix = new Matrix();
		mPressed = false;
		
		if (null == BUTTON_PRESSED) {
			BUTTON_PRESSED = BitmapFactory.decodeResource(gameLayout.getResources(),
					R.drawable.menu_bar_replay_on);
		}
	}
	
	@Override
	public boolean buttonHit() {
		getGameLayout().getGameActivity().playGeneralSound(SoundManager.FX_EVENT_TAP);
		return mReplayBar.buttonHit(mID);
	}
	
	@Override
	public Bitmap getBitmap() {
		return mBitmap;
	}
	
	/**
	 * On the last turn in full, the visible set is cancel, back, forward and restart; otherwise it
	 * is cancel, back, forward, and play or pause depending on whether the animator runs.
	 */
	@Override
	public boolean isVisible() {
		
		// Pause is only shown while the animation runs, play only while it doesn't.
		final boolean visibleButtonPause = (mID != BUTTON_ID_PAUSE || mReplayBar.getReplay().getAnimator().isRunning())
				&& (mID != BUTTON_ID_PLAY || !mReplayBar.getReplay().getAnimator().isRunning());
		if (!visibleButtonPause) return false;
		
		// Whether the replay is showing the last turn in full.
		final boolean onEndFrame = mReplayBar.getReplay().getCurrentTurn().turnCount == mReplayBar.getReplay().getMaxTurnCount() && mReplayBar.getReplay().getCurrentTurn().isComplete();
		final boolean hideButtonReplay = (mID == BUTTON_ID_PLAY || mID == BUTTON_ID_PAUSE) && onEndFrame;
		return !hideButtonReplay
				&& (mID != ReplayButton.BUTTON_ID_RESTART || onEndFrame);
	}
	
	/**
	 * Pressed follows whether the pointer is inside; only an ACTION_UP inside fires tapEvent, so
	 * sliding off before lifting cancels the tap.
	 */
	public boolean onTouchEvent(final MotionEvent event) {
		if (!isVisible()) return false;
		
		final boolean retVal = contains(event);
		if (retVal) {
			setPressed(true);
		} else {
			setPressed(false);
		}
		
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (retVal) {
				tapEvent(event);
			}
			setPressed(false);
		}
		return retVal;
	}
	
	@Override
	protected void preDraw(final Matrix buttonMatrix, Canvas canvas, final RectF buttonBounds, final Paint paint) {
		// Forward stays highlighted while fast-forward is on; it sets the field directly, with no
		// invalidate.
		if (mID == BUTTON_ID_FORWARD && SettingsManager.fastForwardReplay()) {
			mPressed = true;
		}
		
		if (mPressed) {
			mScratchMatrix.set(buttonMatrix);
			// preScale works in the bitmap's own axes before the button transform, so the
			// highlight is stretched along the unrotated x axis, which runs vertically on screen
			// in portrait.
			mScratchMatrix.preScale(6f, 1f);
			
			canvas.drawBitmap(BUTTON_PRESSED, mScratchMatrix, null);
		}
		
		final Replay replay = mReplayBar.getReplay();
		
		// The paint is per button, so the alpha set here persists; only back changes it.
		if (mID == BUTTON_ID_BACK) {
			if (replay.getCurrentTurn().turnCount == replay.getMinTurnCount()
					&& !replay.getCurrentTurn().hasPreviousEvent()) {
				paint.setAlpha(128);
			} else {
				paint.setAlpha(255);
			}
		}
	}
	
	@Override
	protected void setPostTranslate(final Matrix matrix, final Canvas canvas, boolean isLandscape) {
		final int margin = (int) DipActivity.dip(3.5f);
		final int marginSup = (int) DipActivity.dip(1f);
		// Portrait x: canvas width − 1 dip − (bar height − 1) − bitmap height.
		final int topOffset = canvas.getWidth() - marginSup - (getGameLayout().getGameBar().getBarBounds().height() - 1) - mBitmap.getHeight();
		
		switch (mID) {
		case BUTTON_ID_CANCEL:
			if (isLandscape) {
				matrix.postTranslate(0, margin);
			} else {
				matrix.postTranslate(topOffset, canvas.getHeight() - mBitmap.getWidth());
			}
			break;
		
		case BUTTON_ID_BACK:
			if (isLandscape) {
				// With a canvas width of 800 and a 48 px bitmap, the centre slot is at 376, so
				// back is at 376 − 72 = 304 and forward is at 448.
				matrix.postTranslate((canvas.getWidth() - mBitmap.getWidth()) / 2 - mBitmap.getWidth() * 1.5f, margin);
			} else {
				matrix.postTranslate(topOffset, (canvas.getHeight() - mBitmap.getWidth()) / 2 + mBitmap.getWidth() * 1.5f);
			}
			break;
		
		case BUTTON_ID_FORWARD:
			if (isLandscape) {
				matrix.postTranslate((canvas.getWidth() - mBitmap.getWidth()) / 2 + mBitmap.getWidth() * 1.5f, margin);
			} else {
				matrix.postTranslate(topOffset, (canvas.getHeight() - mBitmap.getWidth()) / 2 - mBitmap.getWidth() * 1.5f);
			}
			break;
		
		case BUTTON_ID_PLAY:
		case BUTTON_ID_PAUSE:
		case BUTTON_ID_RESTART:
			if (isLandscape) {
				matrix.postTranslate((canvas.getWidth() - mBitmap.getWidth()) / 2, margin);
			} else {
				matrix.postTranslate(topOffset, (canvas.getHeight() - mBitmap.getWidth()) / 2);
			}
			break;
		}
	}
	
	/**
	 * Invalidates only on a real change, which avoids redraws on every move event.
	 */
	private void setPressed(boolean pressed) {
		if (pressed != mPressed) {
			mPressed = pressed;
			mReplayBar.postInvalidate();
		}
	}
	
	public boolean useColorFilterPlayer() {
		return false;
	}
}
