/*
 * Draws a dimmed full-screen overlay for card redemption: three stacks, one per card type, with
 * hint text, next to one row per player showing cards, troops, reinforcements and territories.
 * Card bounds are laid out on the first draw in screen coordinates, rotated for portrait, and
 * onTouchEvent then reuses them for hit-testing. orientationChanged resets them so the next draw
 * lays them out again. During the redeem window, pressing a card highlights the matching set and
 * releasing it redeems the set and hides the overlay; any other touch just hides it. The overlay
 * starts invisible.
 */
package com.game.drisk.ui2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;

import com.game.drisk.Player;
import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.app.DipActivity;
import com.game.drisk.app.GameActivity;
import com.game.drisk.ui.LandscapeView;

public class CardsOverlay extends LandscapeView {

	public static final int MASK_COLOR = 0xbb000000;
	
	/**
	 * Each card further back in a stack is scaled by another factor of 0.9.
	 */
	private static final float CARD_STACK_SCALE = 0.9f;
	
	/**
	 * These offsets go through dip or scale where they are used. CARD_STACK_OFFSET_X is applied in
	 * raw pixels.
	 */
	private static final int CARDS_OFFSET_Y = -48;
	private static final int STAT_OFFSET_Y = 6;
	private static final int STAT_BAR_WIDTH = 256;
	private static final int STAT_BAR_SPACING = 4;
	private static final int STAT_BAR_PADDING = 2;
	private static final int CARDS_PADDING_X = 16;
	private static final int CARD_STACK_OFFSET_X = 6;
	private static final int STAT_PAD_X = 4;
	private static final int NEXT_SET_OFFSET_Y = -72;
	
	public static final int MESSAGE_SIZE = 14;
	private static final int MESSAGE_LINE_HEIGHT = 22;
	public static final int MESSAGE_OFFSET_Y = 40;
	public static final int MESSAGE_COLOR = 0xffffffff;
    
	private final GameActivity mGameActivity;
	/**
	 * One rectangle per card type. A left edge of 0 marks bounds that have not been laid out yet.
	 */
	private final RectF[] mCardBounds;
	private final Bitmap[] mCardBitmaps;
	private final Paint mPaint;
	private final RectF mScratchRect = new RectF();
	private final Matrix mScratchMatrix = new Matrix();
	private Bitmap mCardIcon;
	
	
	/**
	 * -1 means no highlight, 0 to 2 a card type, and 3 one of each, which tints only the top card
	 * of every stack.
	 */
	private int mCardHighlight = -1;
	
	public CardsOverlay(GameActivity activity) {
		super(activity);
		mGameActivity = activity;
		mCardIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.cards);
		// Shrunk to three quarters for the stat rows; for example, 64x48 becomes 48x36.
		mCardIcon = Bitmap.createScaledBitmap(
                mCardIcon, 
                (mCardIcon.getWidth() * 3) / 4, 
                (mCardIcon.getHeight() * 3) / 4, 
                true);
		mCardBitmaps = new Bitmap[] {
				BitmapFactory.decodeResource(activity.getResources(), R.drawable.card_type1),
				BitmapFactory.decodeResource(activity.getResources(), R.drawable.card_type2),
				BitmapFactory.decodeResource(activity.getResources(), R.drawable.card_type3),
		};
		mCardBounds = new RectF[] {
				new RectF(0, 0, mCardBitmaps[0].getWidth(), mCardBitmaps[0].getHeight()),
				new RectF(0, 0, mCardBitmaps[1].getWidth(), mCardBitmaps[1].getHeight()),
				new RectF(0, 0, mCardBitmaps[2].getWidth(), mCardBitmaps[2].getHeight()),
		};
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setTextAlign(Align.CENTER);
		mPaint.setTextSize(com.game.drisk.app.DipActivity.dip(MESSAGE_SIZE));
		mPaint.setStrokeWidth(GameActivity.dip(CardsIcon2.TEXT_STROKE_SMALL));
		
		setVisibility(INVISIBLE);
	}
	
	private void drawCardText(Canvas canvas, String[] messages, int cx, int cy) {
		Paint p = mPaint;
		for (int i = 0; i < messages.length; i++) {
			// Each line sits MESSAGE_LINE_HEIGHT dip below the one before, centred on cx by the
			// paint's alignment.
			canvas.drawText(messages[i], cx, cy + com.game.drisk.app.DipActivity.dip(MESSAGE_LINE_HEIGHT) * i, p);
		}
	}
	
	/**
	 * Cards are drawn back to front, so the last one is full size and closest to the bounds. With
	 * three cards, i = 0, 1, 2 get scales 0.81, 0.9, 1.0 and offsets of 18, 12, 6 pixels. The
	 * offsets go leftward in landscape and downward in portrait, where each card is then turned
	 * -90° about its unscaled centre.
	 */
	private void drawCards(Canvas canvas, boolean landscape, int type) {
		int numCards = mGameActivity.getGameLayout().getCardCount(type);
		for (int i = 0; i < numCards; i++) {
			float scale = (float)Math.pow(CARD_STACK_SCALE, (numCards - i - 1));
			float x;
			float y;
			if (landscape) {
				x = mCardBounds[type].left - (numCards - i) * CARD_STACK_OFFSET_X;
				y = mCardBounds[type].top;
			} else {
				x = mCardBounds[type].left;
				y = mCardBounds[type].top + (numCards - i) * CARD_STACK_OFFSET_X;
			}
			mScratchMatrix.setScale(scale, scale);
			mScratchMatrix.postTranslate(x, y);
			if (!landscape) {
				mScratchMatrix.postRotate(-90f, x + mCardBitmaps[type].getWidth() / 2, y + mCardBitmaps[type].getHeight() / 2);
			}
			if (mCardHighlight == type || (mCardHighlight == 3 && i == numCards - 1)) {
				mPaint.setColorFilter(GameLayout2.getColorFilter(mGameActivity.getGame().getLocalPlayer().getId()));
			}
			canvas.drawBitmap(mCardBitmaps[type], mScratchMatrix, mPaint);
			// Cleared after every card so a highlight tint does not carry over to the next card or
			// to later text.
			mPaint.setColorFilter(null);
		}
	}
	
	private void drawCardsBlock(Canvas canvas, boolean landscape, int centerX, int centerY) {
		// Card 1 is centred on centerX, and cards 0 and 2 sit one card width plus padding to
		// either side, all using card 0's width. For example, width 100, centre 300 and 16 px
		// padding give lefts of 134, 250 and 366.
		if (mCardBounds[0].left == 0) {
			int cardWidth = mCardBitmaps[0].getWidth();
			mCardBounds[0].offsetTo(
					centerX - (cardWidth / 2 + cardWidth + com.game.drisk.app.DipActivity.dip(CARDS_PADDING_X)), 
					centerY + com.game.drisk.app.DipActivity.dip(CARDS_OFFSET_Y));
			mCardBounds[1].offsetTo(
					centerX - (cardWidth / 2), 
					centerY + com.game.drisk.app.DipActivity.dip(CARDS_OFFSET_Y));
			mCardBounds[2].offsetTo(
					centerX + cardWidth / 2 + com.game.drisk.app.DipActivity.dip(CARDS_PADDING_X), 
					centerY + com.game.drisk.app.DipActivity.dip(CARDS_OFFSET_Y));
			if (!landscape) {
				// Rotating the rectangles themselves keeps them in screen coordinates, matching
				// the touch positions used in onTouchEvent.
				mScratchMatrix.setRotate(-90f, centerX, centerY);
				mScratchMatrix.mapRect(mCardBounds[0]);
				mScratchMatrix.mapRect(mCardBounds[1]);
				mScratchMatrix.mapRect(mCardBounds[2]);
			}
		}
		for (int i = 0; i < mCardBitmaps.length; i++) {
			drawCards(canvas, landscape, i);
		}
		canvas.save();
		canvas.getMatrix(mScratchMatrix);
		// The text matrix starts from identity instead of the canvas's own matrix. It is then
		// rotated in portrait and moved so that (0, 0) is the block centre.
		mScratchMatrix.reset();
		if (!landscape) {
			mScratchMatrix.setRotate(-90f);
		}
		mScratchMatrix.postTranslate(centerX, centerY);
		canvas.setMatrix(mScratchMatrix);
		mPaint.setColor(MESSAGE_COLOR);
		// The troop line for the next set is skipped when cardStyle is 2 or -1.
		if ((SettingsManager.cardStyle() != 2) &&
				(SettingsManager.cardStyle() != -1)) {
			drawCardText(canvas, new String[] { String.format(mGameActivity.getResources().getString(R.string.next_cards), mGameActivity.getGame().cardTroops()) }, 0, com.game.drisk.app.DipActivity.dip(NEXT_SET_OFFSET_Y));
		}
		drawCardText(canvas, getCardsText().split("\n"), 0, com.game.drisk.app.DipActivity.dip(MESSAGE_OFFSET_Y));
		canvas.restore();
	}
	
	private void drawLandscape(Canvas canvas) {
		// Cards sit 96 scaled units from the left edge, and the stats are centred 96 units to the
		// right of the screen middle.
		int centerX = GameActivity.scale(96);
		drawCardsBlock(canvas, true, centerX, canvas.getHeight() / 2);
		drawStatsBlock(canvas, true, canvas.getWidth() / 2 + GameActivity.scale(96),  canvas.getHeight() / 2);
	}
	
	private void drawPortrait(Canvas canvas) {
        // The game bar's height is used as the inset from the right edge for the card block. The
        // stats centre is placed three times (icon height plus 8 scaled units), plus 32 scaled
        // units, from the left.
        int left = mGameActivity.getGameLayout().getGameBar().getBarBounds().height();
        int cardRight = canvas.getWidth() - left;
        drawCardsBlock(canvas, false, cardRight - GameActivity.scale(64), canvas.getHeight() / 2);
        int width = mCardIcon.getHeight() + GameActivity.scale(8);
        drawStatsBlock(canvas, false, GameActivity.scale(32) + width * 3, canvas.getHeight() / 2);
	}
	
	private void drawStatLine(Canvas canvas, Player p, int startTop, int iconIndex) {
		mPaint.setColor(Color.BLACK);
		// A row is the icon plus padding above and below. Rows are stepped by that height plus
		// STAT_BAR_SPACING.
		int height = mCardIcon.getHeight() + GameActivity.scale(STAT_BAR_PADDING * 2);
		int left = -GameActivity.scale(STAT_BAR_WIDTH / 2);
		int top = startTop + iconIndex * (height + GameActivity.scale(STAT_BAR_SPACING));
		mPaint.setShader(new LinearGradient(0, top, 0, top + height, 0xaa222222, 0xcc000000, Shader.TileMode.CLAMP));
		mScratchRect.set(left, top, GameActivity.scale(STAT_BAR_WIDTH / 2), top + height);
		canvas.drawRoundRect(mScratchRect, GameActivity.scale(STAT_BAR_SPACING), GameActivity.scale(STAT_BAR_SPACING), mPaint);
		mPaint.setShader(null);
		mPaint.setColorFilter(GameLayout2.getColorFilter(p.getId()));
		int iconLeft = left + GameActivity.scale(STAT_BAR_PADDING);
		int iconTop = top + GameActivity.scale(STAT_BAR_PADDING);
		canvas.drawBitmap(mCardIcon, iconLeft, iconTop, mPaint);
		mPaint.setColorFilter(null);
		int cardCenterX = iconLeft + mCardIcon.getWidth() / 2;
		int cardCenterY = iconTop + mCardIcon.getHeight() / 2;
		// A player with no territories is shown holding 0 cards, and that player's stats line is
		// struck through.
		boolean eliminated = mGameActivity.getGame().getMap().getTerritoryCount(p) == 0;
		int troopCount = eliminated ? 0 : p.numCards();
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Style.STROKE);
		canvas.drawText(Integer.toString(troopCount), cardCenterX + GameActivity.dip(CardsIcon2.TEXT_LEFT * 0.75f), cardCenterY + GameActivity.dip(STAT_OFFSET_Y), mPaint);
		mPaint.setColor(Color.WHITE);
		mPaint.setStyle(Style.FILL);
		canvas.drawText(Integer.toString(troopCount), cardCenterX + GameActivity.dip(CardsIcon2.TEXT_LEFT * 0.75f), cardCenterY + GameActivity.dip(STAT_OFFSET_Y), mPaint);
		// Alignment and flags change here for the stats text and are restored at the end, because
		// the shared paint is expected to be centred elsewhere.
		mPaint.setTextAlign(Align.LEFT);
		int flags = mPaint.getFlags();
		if (eliminated) {
			mPaint.setFlags(flags | Paint.STRIKE_THRU_TEXT_FLAG);
		}
		
		int territories = mGameActivity.getGame().getMap().getTerritoryCount(p);
		String troops = Integer.toString(mGameActivity.getGame().getMap().getTroopCount(p));
		String reinforcements = Integer.toString(mGameActivity.getGame().getMap().getReinforceAmount(p));
		String terr = Integer.toString(territories);
		
		// With fog of war, AI players and, in multiplayer, every player but the local one show
		// "?". territories is set to zero so that the plural string is chosen.
		if (SettingsManager.fogOfWar() && 
				(p.isAI() || (mGameActivity.getGame().isMultiplayer() && mGameActivity.getGame().getLocalPlayer() != p))) {
			troops = "?";
			reinforcements = "?";
			terr = "?";
			territories = 0;
		}
		
		canvas.drawText(mGameActivity.getResources().getString(territories == 1 ? R.string.player_numbers_troops_single : R.string.player_numbers_troops_plural, troops, reinforcements, terr), cardCenterX + mCardIcon.getWidth() / 2 + GameActivity.dip(STAT_PAD_X), cardCenterY + GameActivity.dip(STAT_OFFSET_Y), mPaint);
		mPaint.setFlags(flags);
		mPaint.setTextAlign(Align.CENTER);
	}
	
	private void drawStatsBlock(Canvas canvas, boolean landscape, int centerX, int centerY) {
		canvas.save();
		canvas.getMatrix(mScratchMatrix);
		Player[] players = mGameActivity.getGame().getMap().getPlayers();
		int height = mCardIcon.getHeight() + GameActivity.scale(8);
		// Centres the rows vertically on centerY; for example, four players with 44-pixel rows
		// start at -88.
		int startTop = -players.length * height / 2;
		if (landscape) {
			mScratchMatrix.setTranslate(centerX, centerY);
		} else {
			mScratchMatrix.setRotate(-90);
			mScratchMatrix.postTranslate(centerX, centerY);
		}
		canvas.setMatrix(mScratchMatrix);
		for (int i = 0; i < players.length; i++) {
			drawStatLine(canvas, players[i], startTop, i);
		}
		canvas.restore();
	}
	
	private String getCardsText() {
		// Checked in order: cards disabled, no cards, not this account's turn, then the redeem
		// window (stage 2 before any conquest). In that window the text either says nothing can be
		// redeemed or offers the troop value. Any other case gets the general refusal.
		return (SettingsManager.cardStyle() == -1) ? mGameActivity.getResources().getString(R.string.disabled_cards) :
				(mGameActivity.getGameLayout().getCardCount(-1) == 0 ?
				mGameActivity.getResources().getString(R.string.no_cards) :
				(!mGameActivity.getGame().isAccountTurn() ?
				mGameActivity.getResources().getString(R.string.cannot_cards_turn) :
				(mGameActivity.getGame().getStage() == 2 && !mGameActivity.getGame().getCurrentPlayer().hasConqueredTerritory() ?
				(!mGameActivity.getGame().getLocalPlayer().canRedeem() ? mGameActivity.getResources().getString(R.string.no_redeemable_cards) :
				String.format(mGameActivity.getResources().getString(R.string.redeem_cards),
				mGameActivity.getGame().cardTroops())) :
				mGameActivity.getResources().getString(R.string.cannot_cards))));
	}
	
	/**
	 * On release the highlight is cleared, and one of each is redeemed in preference to a set of
	 * type id. The overlay is hidden only if something was redeemed. Other actions just set the
	 * highlight and redraw.
	 */
	public void cardHit(MotionEvent ev, int id) {
		Player localPlayer = mGameActivity.getGame().getLocalPlayer();
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			mCardHighlight = -1;
			if (localPlayer.hasOneEach()) {
				mGameActivity.getGame().redeemCards(localPlayer, 3);
				setVisibility(INVISIBLE);
			} else if (localPlayer.hasSet(id)) {
				mGameActivity.getGame().redeemCards(localPlayer, id);
				setVisibility(INVISIBLE);
			}
		} else {
			if (localPlayer.hasOneEach()) {
				mCardHighlight = 3;
			} else if (localPlayer.hasSet(id)) {
				mCardHighlight = id;
			}
			invalidate();
		}
	}
	
	@Override
	protected void landscapeDraw(Canvas canvas) {
		canvas.drawColor(MASK_COLOR);
		// The mask is drawn first so both blocks appear over the dimmed game.
		if (mGameActivity.isLandscapeMode()) {
			drawLandscape(canvas);
		} else {
			drawPortrait(canvas);
		}
	}
	
	/**
	 * Centre of the middle card. Before the first draw, or after orientationChanged, this is the
	 * centre of an unplaced card at the origin.
	 */
	public Point getCardCenter() {
		return new Point((int)mCardBounds[1].centerX(), (int)mCardBounds[1].centerY());
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While the overlay is visible every touch is consumed. When it is invisible, false lets
		// the touch pass through.
		boolean used = true;
		if (getVisibility() == VISIBLE) {
			if (mGameActivity.getGame().getStage() == 2 && mGameActivity.getGame().isAccountTurn() &&
					!mGameActivity.getGame().getCurrentPlayer().hasConqueredTerritory()) {
				boolean hit = false;
				for (int i = 0; i < mCardBounds.length; i++) {
					if (mCardBounds[i].contains(ev.getX(), ev.getY())) {
						cardHit(ev, i);
						hit = true;
						break;
					}
				}
				// A touch outside all three cards dismisses the overlay.
				if (!hit) {
					mCardHighlight = -1;
					setVisibility(INVISIBLE);
				}
			} else {
				// Outside the redeem window, any touch dismisses the overlay.
				setVisibility(INVISIBLE);
			}
		} else {
			used = false;
		}
		return used;
	}
	
	public void orientationChanged() {
		// Moving every rectangle back to the origin makes the left-edge check in drawCardsBlock
		// lay them out again on the next draw.
		for (int i = 0; i < mCardBounds.length; i++) {
			mCardBounds[i].set(0, 0, mCardBitmaps[i].getWidth(), mCardBitmaps[i].getHeight());
		}
		invalidate();
	}
	
}
