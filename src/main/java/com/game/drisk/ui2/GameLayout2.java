/*
 * Hosts the game board: a frame layout that draws the map through a swappable MapDrawable, stacks
 * overlay layers on it, turns gestures into pan, zoom and territory taps, and drives selection for
 * each game stage. Taps flow tapEvent or longEvent → clickCenter → the handler for the current
 * stage. Each handler updates the current, target and last territory fields, the mActiveLinks
 * flags and the drawable's highlight set, then calls Game to apply moves. The handlers need a
 * built drawable, created by the first checkBoardStyle call, and onTouchEvent needs initOnUIThread
 * to have run. All invalidation passes through shouldRedraw.
 */
package com.game.drisk.ui2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.game.drisk.Game;
import com.game.drisk.Player;
import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.SoundManager;
import com.game.drisk.app.GameActivity;
import com.game.drisk.maps.Continent;
import com.game.drisk.maps.Link;
import com.game.drisk.maps.Map;
import com.game.drisk.maps.Territory;
import com.game.drisk.multi.GameState;
import com.game.drisk.ui.AboveBoard;
import com.game.drisk.ui.Center;
import com.game.drisk.ui.CustomGestureDetector;
import com.game.drisk.ui.EffectsLayer;
import com.game.drisk.ui.GameBar;
import com.game.drisk.ui.GameTransform;
import com.game.drisk.ui.InputListener;
import com.game.drisk.ui.MapDrawable;
import com.game.drisk.ui.MapDrawableDefault;
import com.game.drisk.ui.MapDrawablePaper;
import com.game.drisk.ui.MapDrawablePen;
import com.game.drisk.ui.MapDrawableReal;
import com.game.drisk.ui.NotificationBar;
import com.game.drisk.ui.ScaleListener;
import com.game.drisk.ui.ViewMode;
import com.game.drisk.ui.ZoomBar;

import java.util.Arrays;

@SuppressLint("NewApi")
public class GameLayout2 extends FrameLayout {

	private static final boolean TRACE = false;
	
	/**
	 * The number of pixels used as an offset around the view windows passed to postInvalidate.
	 */
	public static final int INVALIDATE_PAD = 16;
	
	private Game mGame;
	
	private MapDrawable mMapDrawable;
	
	private EffectsLayer mEffectsLayer;
	private ReplayBar mReplayBar;
	private NotificationBar mNotification;
	private CardsOverlay mCardsOverlay;
	private AboveBoard mAboveBoard;
	private ZoomBar mZoomBar;
	
	private GameActivity mGameActivity;
	
	private ScaleGestureDetector mScaleDetector;
	private CustomGestureDetector mGestureDetector;
	
	private MenuButton menuButton;
	
	private GameBar mGameBar;
	
	private GameTransform mGameTransform;
	
	/**
	 * Set after an attack unless quickAll() is on; cleared by the next attack tap, by leaving the
	 * attack stage and when a conquest puts the game in stage 2.
	 */
	private boolean mDrawDice;
	
	/**
	 * Selected source territory. In stages 0 to 2 it is set together with mTargetTerritory to the
	 * same tapped territory.
	 */
	private Territory mCurrentTerritory;
	private Territory mTargetTerritory;
	/**
	 * Territory the last conquest came from; its link to the conquered territory stays active so
	 * troops can be shifted between the pair.
	 */
	private Territory mLastTerritory;
	
	/**
	 * Snapshot of the attack pair, taken when dice are to be drawn, so later selection changes do
	 * not move the dice.
	 */
	private Territory mDiceCurrent;
	private Territory mDiceTarget;
	
	/**
	 * One flag per map link, indexed by link index and sized once from getCountLinks().
	 */
	private boolean[] mActiveLinks;
	/**
	 * Fog-of-war flags indexed by Territory.index and Continent id; rebuilt by
	 * rebuildVisibleTerritories.
	 */
	private boolean[] mVisibleTerritories;
	private boolean[] mVisibleContinents;
	
	/**
	 * Conquered territory and its origin, kept after a conquest so that tapping the conquered
	 * territory again restores the link for withholding troops.
	 */
	private Territory mRestoreCurrentTerritory;
	private Territory mRestoreLastTerritory;
	
	/**
	 * True from an accepted invalidate request until onDraw finishes.
	 */
	private boolean mDrawing;
	/**
	 * Lets redraws through while shouldRedraw would otherwise suppress them; onDraw clears it.
	 */
	private boolean mForceRedraw;
	private boolean mScaling;
	
	/**
	 * Starts at -1, so the first checkBoardStyle call builds a drawable whenever the setting
	 * differs from -1.
	 */
	private int mBoardStyle = -1;
	
	/**
	 * Element 1 equal to zero is treated as a conquest in doAttack. Element 0 decides
	 * isAttackTotalLoss. Both elements go to attackerLoses.
	 */
	private int[] mAttackResult;
	
	//What color filter to draw with for each player.
	private static LightingColorFilter[] PLAYER_FILTERS;
	
	/**
	 * Redraws are forced on for the first frame. The static PLAYER_FILTERS table is rebuilt on
	 * every construction. Children are added in order, so the replay bar sits above the cards
	 * overlay, which sits above the effects layer.
	 */
	public GameLayout2(GameActivity ctx, Game game)
	{
		super(ctx);
		
		mForceRedraw = true;
		mScaling = false;
		
		mGameActivity = ctx;
		mGame = game;
		
		PLAYER_FILTERS = new LightingColorFilter[6]; 
		
		for(int i = 0; i < PLAYER_FILTERS.length; i++)
		{
			// Multiplies each drawn color by the player's color and adds nothing, tinting shared
			// artwork per player.
			PLAYER_FILTERS[i] = new LightingColorFilter(Player.getColor(i), 0x0);
		}
		
		mGameTransform = new GameTransform();
		
		mDrawing = false;
		
		mEffectsLayer = new EffectsLayer(this);
		mReplayBar = new ReplayBar(this, null);
		mAboveBoard = new AboveBoard(this);
		mGameBar = new GameBar(ctx, this);
		mNotification = new NotificationBar(ctx);
		
		mDrawDice = false;
		mAttackResult = new int[2];
		mActiveLinks = new boolean[mGame.getCountLinks()];
		
		setBackgroundColor(0xFF000000);
		
		mCardsOverlay = new CardsOverlay(ctx);
		
		addView(mEffectsLayer);
		addView(mCardsOverlay);
		addView(mReplayBar);
		
		loadMenuButton();
		
		mVisibleTerritories = new boolean[mGame.getMap().getTerritories().length];
		mVisibleContinents = new boolean[mGame.getMap().getContinents().length];
		rebuildVisibleTerritories(false);
	}
	
	/**
	 * Walks the links from current and flags each one that leads to a territory with a different
	 * owner. When combatResolution() is 2, an attack from 2 troops into 1 is skipped. Flagged
	 * targets, and current if any exist, are highlighted; earlier flags are not cleared. Example:
	 * of four neighbours two are enemies, so two links are flagged and 2 is returned.
	 */
	private int activateAttacks(Territory current)
	{
		int count = 0;
		for(Link link : mGame.getMap().getLinksFrom(current))
		{
			Territory t = link.getOther(current);
			if(t.getOwner(false) != current.getOwner(false))
			if(SettingsManager.combatResolution() != 2 || !(current.getTroops(false) == 2 && t.getTroops(false) == 1))
			{
				count++;
				mActiveLinks[link.getIndex()] = true;
				mMapDrawable.setAreaPathHighlighted(t.index, true);
			}
		}
		
		if(count > 0)
		{
			mMapDrawable.setAreaPathHighlighted(current.index, true);
		}
		
		return count;
	}
	
	/**
	 * Highlights every target and flags only links whose two endpoints are both in targets.
	 * Sorting the caller's array in place is what makes binarySearch valid.
	 */
	private int activateFortify(Territory[] targets)
	{	
		Map map = mGame.getMap();
		Arrays.sort(targets);
		
		for(int i = 0; i < targets.length; i++)
		{
			mMapDrawable.setAreaPathHighlighted(targets[i].index, true);
		}
		
		for(int i = 0; i < mActiveLinks.length; i++)
		{
			Link link = map.getLink(i);
			int i1 = Arrays.binarySearch(targets, link.getT1());
			int i2 = Arrays.binarySearch(targets, link.getT2());
			
			mActiveLinks[i] = i1 >= 0 && i2 >= 0;
		}
		
		return targets.length;
	}
	
	/**
	 * Looks up the link index for the pair and flags it without changing any highlight.
	 */
	private void activateLink(Territory t1, Territory t2)
	{
		int index = mGame.getMap().getLink(t1, t2);
		mActiveLinks[index] = true;
	}
	
	/**
	 * Resets link flags and all highlights but leaves the territory fields as they are.
	 */
	private void clearActives()
	{
		for(int i = 0; i < mActiveLinks.length; i++)
		{
			mActiveLinks[i] = false;
		}
		
		mMapDrawable.clearHighlighted();
	}
	
	/**
	 * Undoes pending transfers on the source and target before dropping the selection; does
	 * nothing when no source is selected.
	 */
	private void deselectFortifySource()
	{
		if(mCurrentTerritory != null)
		{
			mCurrentTerritory.clearTroopsIn();
			
			if(mTargetTerritory != null)
			{
				mTargetTerritory.clearTroopsIn();
			}
			
			clearAll();
		}
	}
	
	/**
	 * Commits any pending withheld troops first, so the battle uses settled counts. With
	 * animations on, this method calls neither attackSuccess nor attackFail; it only hands the
	 * pair to the effects layer. The conquest animation also needs shouldRedraw, while the failure
	 * animation does not.
	 */
	private void doAttack()
	{
		mGame.getMap().commitTroops(true);
		
		mGame.attackTerritory(mCurrentTerritory, mTargetTerritory, mAttackResult);
		
		if(!SettingsManager.quickAll())
		{
			mDiceCurrent = mCurrentTerritory;
			mDiceTarget = mTargetTerritory;
			
			mDrawDice = true;
		}
		
		int dLost = mAttackResult[1];
		
		// A conquest reads the defender before attackSuccess runs, because attackerWins changes
		// the owner.
		if(dLost == 0)
		{
			mGameActivity.playTurnSound(SoundManager.getRandomConquer());
			Player defendingPlayer = mTargetTerritory.getOwner(false);
			
			if(SettingsManager.showAnimations() && shouldRedraw() && getViewMode().view(6))
			{
				mEffectsLayer.attackAnimation(this, mCurrentTerritory, mTargetTerritory, defendingPlayer);
			}
			else
			{
				attackSuccess(defendingPlayer);
			}
		}
		else
		{
			if(isAttackTotalLoss())
			{
				mGameActivity.playTurnSound(SoundManager.FX_EVENT_DEFEND);
			}
			else
			{
				mGameActivity.playTurnSound(SoundManager.FX_EVENT_DICE);
			}
			
			if(SettingsManager.showAnimations() && getViewMode().view(6))
			{
				mEffectsLayer.attackAnimation(this, mCurrentTerritory, mTargetTerritory, null);
			}
			else
			{
				attackFail();
			}
		}
	}
	
	/**
	 * When startPan() reports true, the last point is seeded with the current position, so the
	 * first delta is zero and the view does not jump. Each later call moves the view by the change
	 * since the previous event.
	 */
	private void doPan(MotionEvent e1, MotionEvent e2)
	{
		if(mGameTransform.startPan())
		{
			mGameTransform.setPanLast((int)e2.getX(), (int)e2.getY());
		}
		
		int dx = (int)(e2.getX() - mGameTransform.getPanLastX());
		int dy = (int)(e2.getY() - mGameTransform.getPanLastY());
		
		mGameTransform.offsetView(dx, dy);
		
		mGameTransform.setPanLast((int)e2.getX(), (int)e2.getY());
		
		updateTransforms();
	}
	
	/**
	 * Runs when leaving reinforcement. A stored conquest pair is reselected with its attacks and
	 * link. Otherwise a selected territory with a total of 1 troop is dropped, and one with no
	 * attack targets is cleared.
	 */
	private void finalizeReinforce()
	{	
		if(mRestoreCurrentTerritory != null && mRestoreLastTerritory != null)
		{
			clearAll();
			
			setCurrentTerritory(mRestoreCurrentTerritory);
			setLastTerritory(mRestoreLastTerritory);
			
			activateAttacks(mCurrentTerritory);
			activateLink(mCurrentTerritory, mLastTerritory);
			
			mMapDrawable.setAreaPathHighlighted(mCurrentTerritory.index, true);
			mMapDrawable.setAreaPathHighlighted(mLastTerritory.index, true);
			
			mRestoreCurrentTerritory = null;
			mRestoreLastTerritory = null;
		}
		else if(mCurrentTerritory != null)
		{
			// Counts pending troops as well, so a territory that has just been reinforced from 1
			// troop stays selected.
			int total = mCurrentTerritory.getTroops(false) + mCurrentTerritory.getTroopsIn();
			if(total == 1)
			{
				setCurrentTerritory(null);
			}
			else if(activateAttacks(mCurrentTerritory) == 0)
			{
				clearAll();
			}
		}
	}
	
	/**
	 * With subtract set, moves up to troopLimit of r1's spare troops into r2, keeping one troop
	 * behind, and returns what remains movable. Without it, pulls r2's pending troops back into
	 * r1. Setting all moves the whole amount. Example, subtract: r1 has 10 troops, 0 out, cycle 3
	 * → amount 9, r2 +3, r1 −3, returns 6.
	 */
	private int fortifyTerritory(Territory r1, Territory r2, boolean all, boolean subtract)
	{	
		int result = 0;
		int amount;
		
		if(subtract)
		{
			amount = r1.getTroops(false) - r1.getTroopsOut() - 1;
		}
		else
		{
			amount = r2.getTroopsIn();
		}
		
		if(amount != 0)
		{
			int limit = troopLimit(amount);
			
			if(all)
			{
				limit = amount;
			}
			
			if(!subtract)
			{
				limit *= -1;
			}
			
			r2.addTroopsIn(limit);
			r1.addTroopsIn(limit * -1);
			
			result = amount - limit;
		}
		
		return result;
	}
	
	/**
	 * Reads the static table filled by the constructor, so a layout must exist first. Valid ids
	 * are 0 to 5.
	 */
	public static LightingColorFilter getColorFilter(int playerId)
	{	
		return PLAYER_FILTERS[playerId];
	}
	
	//Returns the generic name for a player id
	private String getGenericName(int playerId)
	{
		// Player ids are zero-based, so id 0 is shown as number 1.
		String name = String.format(getResources().getString(R.string.player_generic), playerId + 1);
		return name;
	}
	
	/**
	 * Board styles 1, 2 and 3 select paper, pen and real drawables; any other value selects the
	 * default. A replacement takes the shapes and transform from the old drawable, so only the
	 * centers are recomputed. The old drawable is destroyed only after that copy.
	 */
	private void initMapDrawable()
	{
		MapDrawable mapDrawable = null;
		
		if(SettingsManager.boardStyle() == 1)
		{
			mapDrawable = new MapDrawablePaper(this);
		}
		else if(SettingsManager.boardStyle() == 2)
		{
			mapDrawable = new MapDrawablePen(this);
		}
		else if(SettingsManager.boardStyle() == 3)
		{
			mapDrawable = new MapDrawableReal(this);
		}
		else
		{
			mapDrawable = new MapDrawableDefault(this);
		}
		
		mapDrawable.setMap(mGame.getMap());
		
		if(mMapDrawable != null)
		{
			mapDrawable.setShapes(mMapDrawable.getShapes());
			mapDrawable.setTransform(mMapDrawable.getTransform());
			mapDrawable.initCenters();
			
			mMapDrawable.destroy();
		}
		else
		{
			mapDrawable.createShapes();
			mapDrawable.initCenters();
		}
		
		mMapDrawable = mapDrawable;
		mBoardStyle = SettingsManager.boardStyle();
		
		updateTransforms();
	}
	
	/**
	 * API 8 and above gets pinch zoom through ScaleGestureDetector; older devices get an on-screen
	 * ZoomBar instead, which also switches slideEvent to its zoom-bar path.
	 */
	private void initZoom()
	{
		if(Build.VERSION.SDK_INT >= 8)
		{
			ScaleListener listener = new ScaleListener(this);
			mScaleDetector = new ScaleGestureDetector(mGameActivity, listener);
		}
		else
		{
			mZoomBar = new ZoomBar(this);
		}
	}
	
	/**
	 * Total loss means element 0 is 0, or is 1 when combatResolution() is 2.
	 */
	private boolean isAttackTotalLoss()
	{
		return (SettingsManager.combatResolution() == 2 && mAttackResult[0] == 1) 
				|| mAttackResult[0] == 0;
	}
	
	/**
	 * Adds a soft menu button only when hasPermanentMenuKey exists and reports no hardware key; if
	 * the reflective lookup fails, no button is added.
	 */
	@SuppressLint("NewApi")
	private void loadMenuButton()
	{
		try {
			ViewConfiguration.class.getMethod("hasPermanentMenuKey");
			
			if(ViewConfiguration.get(getContext()).hasPermanentMenuKey())
			{
				Log.v("drisk", "has menu key");
				return;
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return;
		}
		
		Log.v("drisk", "add soft menu key");
		this.menuButton = new MenuButton(this);
	}
	
	/**
	 * Calls setCurrentTerritory, then removes the source's highlight again. fortifyHandler uses
	 * isHighlighted to tell targets from the source, so the source must stay unhighlighted.
	 */
	private void selectFortifySource(Territory source, Territory[] targets)
	{
		if(mCurrentTerritory != null)
		{
			deselectFortifySource();
		}
		
		activateFortify(targets);
		setCurrentTerritory(source);
		
		mMapDrawable.setAreaPathHighlighted(source.index, false);
	}
	
	/**
	 * Switching to another target first undoes the transfer pending on the previous pair.
	 */
	private void selectFortifyTarget(Territory target)
	{
		if(mTargetTerritory != null)
		{
			mCurrentTerritory.clearTroopsIn();
			mTargetTerritory.clearTroopsIn();
		}
		
		setTargetTerritory(target);
	}
	
	private void showDefeated(Player p)
	{
		mGameActivity.playTurnSound(SoundManager.FX_EVENT_DEFEAT);
		String message = String.format(getResources().getString(R.string.player_defeated), getPlayerName(p));
		mNotification.showNotification(message, p.getColor(), 3);
	}
	
	private void showTotalControl(Continent c)
	{
		// Fills the format string with the mover's name, the continent's name and its bonus.
		String message = String.format(getResources().getString(R.string.player_controls), getPlayerName(mGame.getCurrentPlayer()), c.getName(), c.getBonus());
		mNotification.showNotification(message, 0xFFFFFFFF, 7);
	}
	
	/**
	 * Returns the smaller of the configured cycle step and the amount available. Example: cycle 5
	 * with 3 movable gives 3; cycle 5 with 9 gives 5.
	 */
	public static int troopLimit(int moving)
	{
		int cycle = SettingsManager.TROOP_CYCLE[SettingsManager.troopCycle()];
		
		if(cycle > moving)
			return moving;
		else
			return cycle;
	}
	
	private void updateTransforms()
	{
		mMapDrawable.transform(mGameTransform.getScale(), mGameTransform.getPanX(), mGameTransform.getPanY());
		invalidate();
	}
	
	/**
	 * The active case (current tapped) pushes troops from the origin into the conquered territory
	 * and refreshes its attack targets. The other case pulls troops back into the origin. When
	 * nothing movable is left (dif 0), attacks are dropped and only the pair link stays. Example:
	 * current 4, 0 out, all → amount 3, moved 3, dif 0.
	 */
	private void withholdTroops(boolean active, boolean maxTroops)
	{
		if(mLastTerritory != null)
		{
			if(active)
			{
				fortifyTerritory(mLastTerritory, mCurrentTerritory, maxTroops, true);
				activateAttacks(mCurrentTerritory);
			}
			else
			{
				int dif = fortifyTerritory(mCurrentTerritory, mLastTerritory, maxTroops, true);
				
				if(dif == 0)
				{
					clearActives();
					
					setTargetTerritory(null);
					
					activateLink(mCurrentTerritory, mLastTerritory);
					mMapDrawable.setAreaPathHighlighted(mCurrentTerritory.index, true);
					mMapDrawable.setAreaPathHighlighted(mLastTerritory.index, true);
				}
			}
		}
	}
	
	/**
	 * On a total loss the selection is cleared; otherwise it stays so the player can attack again.
	 */
	public void attackFail()
	{
		mGame.attackerLoses(mCurrentTerritory, mTargetTerritory, 
				mAttackResult[0], 
				mAttackResult[1]);
		
		if(isAttackTotalLoss())
		{
			clearAll();
		}
	}
	
	/**
	 * A tap on the origin or on the conquered territory shifts troops. A tap on the mover's own
	 * territory starts a new selection. A tap on a neighbour picks the target; a second tap on it,
	 * a long press or quickAttack() launches the attack. A tap on a territory that is not linked
	 * clears everything.
	 */
	public void attackHandler(Territory clicked, boolean maxTroops)
	{
		mDrawDice = false;
		
		if(clicked == mLastTerritory)
		{
			withholdTroops(false, maxTroops);
		}
		else if(clicked == mCurrentTerritory)
		{
			withholdTroops(true, maxTroops);
		}
		else if(clicked.getOwner(false) == mGame.getCurrentPlayer())
		{
			// Commits withheld troops before reselecting, so a pending shift becomes final once
			// another territory is chosen.
			clearAll();
			mGame.getMap().commitTroops(true);
			
			// Tapping the stored conquered territory restores the pair link, then falls through
			// and activates its attacks as well.
			if(mRestoreCurrentTerritory != null && mRestoreLastTerritory != null && mRestoreCurrentTerritory == clicked)
			{
				setCurrentTerritory(mRestoreCurrentTerritory);
				setLastTerritory(mRestoreLastTerritory);
				
				activateLink(mCurrentTerritory, mLastTerritory);
				mMapDrawable.setAreaPathHighlighted(mLastTerritory.index, true);
			}
			
			else if(clicked.getTroops(false) == 1)
			{
				return;
			}
			
			if(activateAttacks(clicked) > 0)
			{
				setCurrentTerritory(clicked);
			}
		}
		else if(mCurrentTerritory != null)
		{			
			if(mGame.getLink(mCurrentTerritory, clicked) == -1)
			{
				clearAll();
			}
			else
			{
				// Troops already shifted out cannot attack, so the usable count excludes
				// getTroopsOut().
				int troops = mCurrentTerritory.getTroops(false) - mCurrentTerritory.getTroopsOut();
				
				if(troops == 1 || (SettingsManager.combatResolution() == 2 && troops == 2 && clicked.getTroops(false) == 1))
				{
					return;
				}
				
				if(mTargetTerritory != clicked)
				{
					setTargetTerritory(clicked);
					
					if(maxTroops || SettingsManager.quickAttack())
					{
						doAttack();
					}
				}
				else
				{
					doAttack();
				}
			}
		}
	}
	
	/**
	 * Conquest counts are applied first, then fog and the restore pair. A defeat notice takes
	 * precedence over the continent notice, so at most one is shown. If the game is now in stage
	 * 2, the conquered territory is selected without the pair link. Otherwise it becomes current
	 * with the origin as last, unless it holds only 1 troop.
	 */
	public void attackSuccess(Player oldOwner)
	{
		mGame.attackerWins(mCurrentTerritory, mTargetTerritory, 
				mAttackResult[0]);
		
		rebuildVisibleTerritories(false);
		
		mRestoreCurrentTerritory = mTargetTerritory;
		mRestoreLastTerritory = mCurrentTerritory;
		
		if(mGame.isGameOver())
		{
			mGameActivity.playTurnSound(SoundManager.FX_EVENT_VICTORY);
			mGameActivity.getHandler().post(mGameActivity.getMultiPostRunnable());
			showGameOver();
		}
		else
		{
			if(!oldOwner.isNoPlayer() && mGame.getMap().getTerritoryCount(oldOwner) == 0)
			{
				showDefeated(oldOwner);
			}
			
			else if(mTargetTerritory.getContinent().totalControl(false) && isContinentVisible(mTargetTerritory.getContinent()))
			{
				showTotalControl(mTargetTerritory.getContinent());
			}
			
			if(mGame.getStage() == 2)
			{
				mDrawDice = false;
				
				Territory newfrom = mTargetTerritory;
				
				clearAll();
				setCurrentTerritory(newfrom);
			}
			else
			{
				Territory newlast = mTargetTerritory;
				Territory newfrom = mCurrentTerritory;
				
				clearAll();
						
				if(newlast.getTroops(false) != 1)
				{
					setCurrentTerritory(newlast);
					setLastTerritory(newfrom);
					
					activateAttacks(mCurrentTerritory);
					activateLink(mCurrentTerritory, mLastTerritory);
					mMapDrawable.setAreaPathHighlighted(mCurrentTerritory.index, true);
					mMapDrawable.setAreaPathHighlighted(mLastTerritory.index, true);
				}
			}
		}
	}
	
	/**
	 * Rebuilds the drawable only on a style change, but recomputes centers every time.
	 */
	public void checkBoardStyle()
	{
		if(mBoardStyle != SettingsManager.boardStyle())
		{
			initMapDrawable();
		}
		
		mMapDrawable.invalidateCenters();
	}
	
	/**
	 * clearActives runs first because setLastTerritory(null) does not remove the old highlight
	 * itself.
	 */
	public void clearAll()
	{
		clearActives();
		setCurrentTerritory(null);
		setTargetTerritory(null);
		setLastTerritory(null);
	}
	
	public void clearRestore()
	{
		mRestoreCurrentTerritory = null;
		mRestoreLastTerritory = null;
	}
	
	/**
	 * Ignored unless it is the account's turn. Stages 0 to 4 map to ownership, placement,
	 * reinforcement, attack and fortification; other stages change nothing but still redraw.
	 */
	public void clickCenter(Center c, boolean maxTroops)
	{
		Log.v("drisk", "click center: " + c);
		if(mGame.isAccountTurn())
		{
			if(mReplayBar.getVisibility() == View.VISIBLE)
			{
				mReplayBar.setVisibility(View.INVISIBLE);
			}
			
			int currentStage = mGame.getStage();
			Territory tapped = c.getTerritory();
			
			if(currentStage == 0)
			{
				ownershipHandler(tapped, maxTroops);
			}
			else if(currentStage == 1)
			{
				placementHandler(tapped, maxTroops);
			}
			else if(currentStage == 2)
			{
				reinforceHandler(tapped, maxTroops);
			}
			else if(currentStage == 3)
			{
				attackHandler(tapped, maxTroops);
			}
			else if(currentStage == 4)
			{
				fortifyHandler(tapped, maxTroops);
			}
			
			invalidate();
		}
	}
	
	public void destroy()
	{
		mMapDrawable.destroy();
	}
	
	public void doubleTap(MotionEvent e)
	{
		Log.v("drisk", "double tap");
		// Resets zoom only when the tap was not used by the game bar and hit no territory center;
		// resetZoomPan also needs quickCenter().
		if(!getGame().isAccountTurn() || !mGameBar.doubleTap(e))
		{
			Center tapped = mMapDrawable.getCenterAt((int)e.getX(), (int)e.getY());
			if(tapped == null)
			{
				resetZoomPan();
			}
		}
	}
	
	public boolean drawDice()
	{
		return mDrawDice;
	}
	
	public void forceRedraw()
	{
		mForceRedraw = true;
	}
	
	/**
	 * Branches in order: enemy territory drops the selection; the target pushes more troops; the
	 * source pulls troops back, or deselects if nothing is out; a highlighted territory becomes
	 * the target; a territory with under 2 troops drops the selection; otherwise it becomes a
	 * source when it has at least one target.
	 */
	public void fortifyHandler(Territory clicked, boolean maxTroops)
	{
		if(clicked.getOwner(false) != mGame.getCurrentPlayer())
		{
			deselectFortifySource();
		}
		else if(clicked == mTargetTerritory)
		{
			fortifyTerritory(mCurrentTerritory, mTargetTerritory, maxTroops, true);
		}
		else if(clicked == mCurrentTerritory)
		{	
			if(mCurrentTerritory.getTroopsOut() == 0)
			{
				deselectFortifySource();
			}
			else
			{	
				fortifyTerritory(mCurrentTerritory, mTargetTerritory, maxTroops, false);
			}
		}
		else if(mMapDrawable.isHighlighted(clicked.index))
		{	
			selectFortifyTarget(clicked);
			
			if(maxTroops)
			{
				fortifyTerritory(mCurrentTerritory, mTargetTerritory, maxTroops, true);
			}
		}
		else if(clicked.getTroops(false) < 2)
		{
			deselectFortifySource();
		}
		else
		{	
			Territory[] targets = mGame.getFortifyTargets(clicked, SettingsManager.supplyLines());
			if(targets.length >= 1)
			{
				selectFortifySource(clicked, targets);
			}
		}
	}

	public AboveBoard getAboveBoard()
	{
		return mAboveBoard;
	}
	
	/**
	 * A single-player map's human player takes precedence; otherwise, and in multiplayer, the
	 * local player's cards are counted.
	 */
	public int getCardCount(int type)
	{
		if(!mGame.isMultiplayer())
		{
			Player p = mGame.getMap().getSinglePlayer();
			
			if(p != null)
			{
				return p.getCardCount(type);
			}
		}
		
		return mGame.getLocalPlayer().getCardCount(type);
	}
	
	public CardsOverlay getCardsOverlay()
	{
		return mCardsOverlay;
	}
	
	public Territory getCurrentTerritory()
	{
		return mCurrentTerritory;
	}
	
	public Territory getDiceCurrent()
	{
		return mDiceCurrent;
	}
	
	public Territory getDiceTarget()
	{
		return mDiceTarget;
	}
	
	public EffectsLayer getEffectsLayer()
	{
		return mEffectsLayer;
	}
	
	public Game getGame()
	{
		return mGame;
	}
	
	public GameActivity getGameActivity()
	{
		return mGameActivity;
	}
	
	public GameBar getGameBar()
	{
		return mGameBar;
	}
	
	public Territory getLastTerritory()
	{
		return mLastTerritory;
	}
	
	public MapDrawable getMapDrawable()
	{
		return mMapDrawable;
	}
	
	public NotificationBar getNotificationBar()
	{
		return mNotification;
	}

	public String getPlayerName(int playerId)
	{
		return getPlayerName(mGame.getMap().getPlayerFromId(playerId));
	}
	
	/**
	 * Human players in multiplayer show their multiplayer name; AI players and every local game
	 * use the numbered generic name.
	 */
	public String getPlayerName(Player p)
	{
		String name;
		
		if(mGame.isMultiplayer() && !p.isAI())
		{
			name = mGame.getMultiName(p.getId());
		}
		else
		{
			name = getGenericName(p.getId());
		}
		
		return name;
	}
	
	public ReplayBar getReplayBar()
	{
		return mReplayBar;
	}
	
	public float getScale()
	{
		return mGameTransform.getScale();
	}
	
	public Territory getTargetTerritory()
	{
		return mTargetTerritory;
	}
	
	public GameTransform getTransform()
	{
		return mGameTransform;
	}
	
	public ViewMode getViewMode()
	{
		return mGameActivity.getViewMode();
	}
	
	public boolean hasZoomBar()
	{
		return mZoomBar != null;
	}

	/**
	 * Must run before the first touch event, because onTouchEvent uses mGestureDetector without a
	 * null check.
	 */
	public void initOnUIThread()
	{
		initZoom();
		mGestureDetector = new CustomGestureDetector(new InputListener(this));
	}
	
	/**
	 * Rebuilds an in-progress selection from a saved state. Stage 3 calls attackHandler with the
	 * restore pair preset, so it takes the restore path, then moves the withheld count from
	 * current back to last. Stage 4 replays two fortify taps and then moves the withheld count
	 * from current to target.
	 */
	public void initTransient(GameState state)
	{
		Territory current = mGame.getMap().getTerritory(state.getCurrentTerritory());
		Territory last = mGame.getMap().getTerritory(state.getLastTerritory());
		Territory target = mGame.getMap().getTerritory(state.getTargetTerritory());
		
		if(state.getStage() == 2)
		{
			// Assigned directly, so no highlight is set here.
			mCurrentTerritory = current;
			
			setTargetTerritory(target);
		}
		else if(state.getStage() == 3)
		{
			mLastTerritory = last;
			
			mRestoreCurrentTerritory = current;
			mRestoreLastTerritory = last;
			
			attackHandler(current, false);
			setTargetTerritory(target);
			
			if(current != null && last != null)
			{
				current.addTroopsIn(state.getWithheld() * -1);
				last.addTroopsIn(state.getWithheld());
			}
		}
		else if(state.getStage() == 4)
		{
			if(current != null)
			{
				fortifyHandler(current, false);
			}
			
			if(target != null)
			{
				fortifyHandler(target, false);
				
				current.addTroopsIn(state.getWithheld() * -1);
				target.addTroopsIn(state.getWithheld());
			}
		}
	}
	
	@Override
	public void invalidate()
	{
		// Suppressed frames leave mDrawing false, so isDrawing() shows whether a frame is actually
		// pending.
		if(shouldRedraw())
		{
			mDrawing = true;
			super.invalidate();
		}
	}
	
	public boolean isContinentVisible(Continent c)
	{
		return mVisibleContinents[c.getId()];
	}
	
	public boolean isDrawing()
	{
		return mDrawing;
	}
	
	/**
	 * Indexed by link index, matching Map.getLink.
	 */
	public boolean isLinkActive(int link)
	{
		return mActiveLinks[link];
	}
	
	public boolean isScaling()
	{
		return mScaling;
	}
	
	public boolean isTerritoryVisible(Territory t)
	{
		return mVisibleTerritories[t.index];
	}
	
	/**
	 * A long press on a center acts as a tap with maxTroops set, which moves the full amount or
	 * attacks at once.
	 */
	public void longEvent(MotionEvent e)
	{
		if(getGame().isAccountTurn())
		{
			Center tapped = mMapDrawable.getCenterAt((int)e.getX(), (int)e.getY());
			if(tapped != null)
			{
				mGameActivity.playGeneralSound(SoundManager.FX_EVENT_TAP);
				clickCenter(tapped, true);
			}
		}
	}
	
	/**
	 * The stage-specific cleanup runs before mGame.nextStage(). Leaving reinforcement with troops
	 * left is refused for human players with a dialog. Leaving the attack stage commits shifts and
	 * hands the current territory to fortifyHandler, so it starts out as the fortify source.
	 */
	public void nextStage()
	{
		if(mGame.getStage() == 2)
		{
			if(mGame.getAvailableTroops() != 0 && !mGame.getCurrentPlayer().isAI())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(mGameActivity);
				
				builder.setIcon(R.drawable.dialog_icon_drisk);
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.dialog_place_troops);
				builder.setPositiveButton(R.string.dialog_ok, null);
				
				builder.show();
				
				return;
			}
			else
			{
				setTargetTerritory(null);
				
				finalizeReinforce();	
			}
		}
		else if(mGame.getStage() == 3)
		{
			mDrawDice = false;
			mGame.getMap().commitTroops(true);
			Territory temp = mCurrentTerritory;
			clearAll();
			clearRestore();
			if(temp != null)
			{
				fortifyHandler(temp, false);
			}
		}
		else if(mGame.getStage() == 4)
		{
			setCurrentTerritory(null);
			setTargetTerritory(null);
			clearActives();
			forceRedraw();
		}
		
		mGame.nextStage();
		rebuildVisibleTerritories(false);
		invalidate();
	}
	
	public int numActiveLinks()
	{
		int result = 0;
		
		for(int i = 0; i < mActiveLinks.length; i++)
		{
			if(mActiveLinks[i])
			{
				result++;
			}
		}
		
		return result;
	}
	
	/**
	 * Layers are drawn bottom to top. The flags are reset only when a drawable exists, so frames
	 * before checkBoardStyle keep mDrawing set.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		if(mMapDrawable != null)
		{
			mMapDrawable.drawMap(canvas);
			mAboveBoard.onDraw(canvas);

			if(mZoomBar != null)
			{
				mZoomBar.onDraw(canvas);
			}
			
			mGameBar.onDraw(canvas);
			
			if(!GameActivity.isReplayActive())
			{
				mNotification.onDraw(canvas);
			}
			
			if(menuButton != null)
			{
				menuButton.onDraw(canvas);
			}
			
			mDrawing = false;
			mForceRedraw = false;
		}
	}
	
	/**
	 * Acts like a long press on the chosen target, which attacks through attackHandler's
	 * repeat-target path.
	 */
	public void onShakeEvent()
	{
		if(mGame.getStage() == 3 && !mGame.isTutorial() && !mEffectsLayer.isAnimating())
		{
			if(mGame.isAccountTurn() && mTargetTerritory != null)
			{
				attackHandler(mTargetTerritory, true);
				invalidate();
			}
		}
	}
	
	/**
	 * Input is ignored during the tutorial and while an animation runs. The notification bar gets
	 * first claim. ACTION_UP reaches the gesture detector's onUp before pinch handling sees the
	 * same event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean result = false;
		
		if(!mGame.isTutorial() && !mEffectsLayer.isAnimating())
		{
			if(mNotification.onTouchEvent(event))
			{
				invalidate();
				result = true;
			}
			else
			{
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					mGestureDetector.onUp(event);
				}
				
				if(mScaleDetector != null && SettingsManager.enablePanZoom())
				{
					ScaleHelper.onTouchEvent(this, event);
				}
				
				result = mGestureDetector.onTouchEvent(event);
			}
		}
		
		return result;
	}
	
	/**
	 * Consumes the release that ends a pinch, so the game bar does not see it as a tap.
	 */
	public boolean onUp(MotionEvent event)
	{
		boolean result;
		
		if(mScaling)
		{
			mScaling = false;
			mGameTransform.stopPan();
			
			result = true;
		}
		else
		{
			mGameTransform.stopPan();
			
			if(getGame().isAccountTurn())
			{
				result = mGameBar.onUp(event);
			}
			else
			{
				result = false;
			}
		}
		
		return result;
	}
	
	public void orientationChanged()
	{
		mGameBar.orientationChanged();
		mMapDrawable.orientationChanged();
		mAboveBoard.orientationChanged();

		if(mZoomBar != null)
		{
			mZoomBar.orientationChanged();
		}
		
		mNotification.orientationChanged();
		mCardsOverlay.orientationChanged();
		mReplayBar.orientationChanged();
		
		if(menuButton != null)
		{
			menuButton.orientationChanged();
		}
		
		// Transforms are re-applied last, after each component has adjusted to the new
		// orientation.
		mGameActivity.getOverlay().orientationChanged();
		
		updateTransforms();
	}
	
	/**
	 * Only territories with owner id 6 and no troops can be claimed. The first tap selects; a
	 * second tap, a long press or quickSetup() claims it with one troop. In gameMode() 1 a
	 * player's first claim becomes the capital. The game saves whenever the turn returns to player
	 * index 0.
	 */
	public void ownershipHandler(Territory clicked, boolean maxTroops)
	{
		if(clicked.getOwner(false).getId() != 6 || clicked.getTroops(false) != 0)
		{
			return;
		}
		else if(clicked != mCurrentTerritory)
		{
			setCurrentTerritory(clicked);
			setTargetTerritory(clicked);
			
			if(!maxTroops && !SettingsManager.quickSetup())
			{
				return;
			}
		}
		
		clicked.setOwner(mGame.getCurrentPlayer(), 2);
		clicked.setTroops(1, 1);
		mGameActivity.getStatsTracker().onReinforce(clicked, 1);
		
		if(SettingsManager.gameMode() == 1)
		{
			if(mGame.getMap().getTerritoryCount(mGame.getCurrentPlayer()) == 1)
			{
				clicked.setCapital(true);
			}
		}
		
		clearAll();
		
		mGame.nextPlayer(false);
		forceRedraw();
		
		if(mGame.getCurrentPlayer() == mGame.getMap().getPlayerFromIndex(0))
		{
			mGameActivity.autosave();
		}
		
		rebuildVisibleTerritories(false);
	}
	
	/**
	 * The first tap on an own territory previews one pending troop and clears any preview
	 * elsewhere. Confirming commits that troop and passes the turn, as in ownershipHandler.
	 */
	public void placementHandler(Territory clicked, boolean maxTroops)
	{	
		if(clicked.getOwner(false) == mGame.getCurrentPlayer())
		{
			if(clicked != mCurrentTerritory)
			{
				setCurrentTerritory(clicked);
				setTargetTerritory(clicked);
				mGame.getMap().clearTroopsIn();
				
				clicked.addTroopsIn(1);
				mGameActivity.getStatsTracker().onReinforce(clicked, 1);
				
				if(!maxTroops && !SettingsManager.quickSetup())
				{
					return;
				}
			}
			
			clicked.commitTroops(1);
			
			clearAll();
			
			mGame.nextPlayer(false);
			forceRedraw();
			
			if(mGame.getCurrentPlayer() == mGame.getMap().getPlayerFromIndex(0))
			{
				mGameActivity.autosave();
			}
			
			rebuildVisibleTerritories(false);
		}
	}
	
	@Override
	public void postInvalidate()
	{
		if(shouldRedraw())
		{
			mDrawing = true;
			super.postInvalidate();
		}
	}
	
	@Override
	public void postInvalidate(int left, int top, int right, int bottom)
	{
		// Skips rectangles that lie entirely within INVALIDATE_PAD of the view's edges or outside
		// it. Example: width 480, left 470 → 470 is not below 464, so nothing is posted.
		if(shouldRedraw() && right > INVALIDATE_PAD && bottom > INVALIDATE_PAD && left < getWidth() - INVALIDATE_PAD && top < getHeight() - INVALIDATE_PAD)
		{
			mDrawing = true;
			super.postInvalidate(left, top, right, bottom);
		}
	}
	
	/**
	 * Under fog, a territory is visible when a link joins it to a territory the viewer owns.
	 * Unowned territories are always visible. The whole board becomes visible when no player is
	 * alive, or in multiplayer after stage 0 when the viewer owns nothing. A continent is visible
	 * only if every one of its territories is. actual is passed through to getOwner.
	 */
	public void rebuildVisibleTerritories(boolean actual)
	{
		if(SettingsManager.fogOfWar())
		{
			Arrays.fill(mVisibleTerritories, false);
			
			Link[] links = mGame.getMap().getLinks();
			// The single-player map's player is the viewer; when there is none, the local player
			// is.
			Player currentPlayer = mGame.getMap().getSinglePlayer();
			if(currentPlayer == null)
			{
				currentPlayer = mGame.getLocalPlayer();
			}
			
			for(Link link : links)
			{
				if(link.getT1().getOwner(actual) == currentPlayer || link.getT2().getOwner(actual) == currentPlayer)
				{
					mVisibleTerritories[link.getT1().index] = true;
					mVisibleTerritories[link.getT2().index] = true;
				}
			}
			
			Arrays.fill(mVisibleContinents, true);
			Territory[] territories = mGame.getMap().getTerritories();
			
			int players = mGame.getMap().getAliveCount(true);
			int currentPlayerCount = mGame.getMap().getTerritoryCount(currentPlayer);
			
			for(Territory territory : territories)
			{
				if(territory.getOwner(actual).isNoPlayer())
				{
					mVisibleTerritories[territory.index] = true;
				}
				
				if(players == 0)
				{
					mVisibleTerritories[territory.index] = true;
				}
				
				if(mGame.isMultiplayer() && mGame.getStage() != 0 && currentPlayerCount == 0)
				{
					mVisibleTerritories[territory.index] = true;
				}
			}
			
			for(Territory territory : territories)
			{
				if(!mVisibleTerritories[territory.index])
				{
					mVisibleContinents[territory.getContinent().getId()] = false;
				}
			}
		}
		else
		{
			Arrays.fill(mVisibleTerritories, true);
			Arrays.fill(mVisibleContinents, true);
		}
	}
	
	/**
	 * The first tap selects unless maxTroops is set. The game bar's mode then adds troops from the
	 * pool or returns pending ones to it, one cycle step at a time or all at once. Example: 7
	 * available, cycle 3 → +3 pending, pool 4.
	 */
	public void reinforceHandler(Territory clicked, boolean maxTroops)
	{
		if(clicked.getOwner(false) == mGame.getCurrentPlayer())
		{
			if(clicked != mTargetTerritory)
			{
				setCurrentTerritory(clicked);
				setTargetTerritory(clicked);
				
				if(!maxTroops)
				{
					return;
				}
			}
			
			int amount;
			
			if(mGameBar.isTroopsOut())
			{
				if(mGame.getAvailableTroops() <= 0)
				{
					return;
				}
				else
				{
					if(maxTroops)
					{
						amount = mGame.getAvailableTroops();
					}
					else
					{
						amount = troopLimit(mGame.getAvailableTroops());
					}
				}
			}
			else
			{
				if(clicked.getTroopsIn() <= 0)
				{
					return;
				}
				else
				{
					if(maxTroops)
					{
						amount = clicked.getTroopsIn();
					}
					else
					{
						amount = troopLimit(clicked.getTroopsIn());
					}
				}
				
				amount *= -1;
			}
			
			clicked.addTroopsIn(amount);
			mGame.addAvailableTroops(amount * -1);

			// Keeps the pool from going negative.
			if(mGame.getAvailableTroops() < 0)
			{
				mGame.setAvailableTroops(0);
			}
			
			mGameActivity.getStatsTracker().onReinforce(clicked, amount);
		}
	}
	
	public void resetZoomPan()
	{	
		if(SettingsManager.quickCenter())
		{
			mGameTransform.reset();
			updateTransforms();
		}
	}
	
	/**
	 * Replaces the array rather than writing into it.
	 */
	public void setAttackResult(int ad, int dl)
	{
		mAttackResult = new int[]{ad, dl};
	}
	
	/**
	 * Removes the old current's highlight even when it was highlighted as an attack target too.
	 */
	public void setCurrentTerritory(Territory ct)
	{
		if(mCurrentTerritory != null)
		{
			mMapDrawable.setAreaPathHighlighted(mCurrentTerritory.index, false);
		}
		
		if(ct != null)
		{
			mMapDrawable.setAreaPathHighlighted(ct.index, true);
		}
		
		mCurrentTerritory = ct;
	}
	
	public void setDrawing(boolean drawing)
	{
		mDrawing = drawing;
	}
	
	public void setGame(Game game)
	{
		mGame = game;
	}
	
	/**
	 * Only adds a highlight; the previous last territory stays highlighted until clearActives.
	 */
	public void setLastTerritory(Territory lt)
	{
		if(lt != null)
		{
			mMapDrawable.setAreaPathHighlighted(lt.index, true);
		}
		
		mLastTerritory = lt;
	}
	
	/**
	 * Offsets the view so the focus point stays in place on screen. Example: focus x 100, scale 1
	 * → 2: px 100, nx 200, offset (100 − 200) / 2 = −50.
	 */
	public void setScale(float scale, Point focus)
	{
		float fx = (float)focus.x;
		float fy = (float)focus.y;
		
		float px = fx * getScale();
		float py = fy * getScale();
		
		mGameTransform.setScale(scale);
		
		float nx = fx * getScale();
		float ny = fy * getScale();
		
		mGameTransform.offsetView((int)((px - nx) / getScale()), (int)((py - ny) / getScale()));
		
		updateTransforms();
	}
	
	public void setScaling(boolean scaling)
	{
		mScaling = scaling;
	}
	
	public void setTargetTerritory(Territory tt)
	{
		mTargetTerritory = tt;
	}
	
	/**
	 * A null transform is ignored, so the current view stays.
	 */
	public void setTransform(GameTransform transform)
	{
		if(transform != null)
		{
			mGameTransform = transform;
			updateTransforms();
		}
	}
	
	/**
	 * Frames are suppressed only when aiSpeed() is 4, an AI is moving and the game is not over;
	 * forceRedraw lets the next frame through anyway.
	 */
	public boolean shouldRedraw()
	{
		boolean result;
		
		if(getGame() == null)
		{
			result = false;
		}
		else if(SettingsManager.aiSpeed() != 4
				|| !getGame().getCurrentPlayer().isAI()
				|| getGame().isGameOver())
		{
			result = true;
		}
		else
		{
			result = mForceRedraw;
		}
		
		return result;
	}
	
	//Display cards dialog.
	public void showCards()
	{
		mCardsOverlay.setVisibility(VISIBLE);
	}
	
	//Show that the game is over on the notification bar.
	public void showGameOver()
	{
		String message = String.format(getResources().getString(R.string.player_wins), getPlayerName(mGame.getCurrentPlayer()));
		mNotification.showNotification(message, mGame.getCurrentPlayer().getColor(), 1);
	}
	
	/**
	 * Pans only when the game bar did not take the slide or it is not the account's turn. Pinch
	 * devices pan through ScaleHelper; zoom-bar devices pan when the bar does not take the slide.
	 */
	public void slideEvent(MotionEvent e1, MotionEvent e2)
	{
		if(!mGameBar.slideEvent(e1, e2) || !getGame().isAccountTurn())
		{
			if(SettingsManager.enablePanZoom())
			{
				if(!hasZoomBar())
				{
					ScaleHelper.slideEvent(this, e1, e2);
				}
				else if(!mZoomBar.slideEvent(e1, e2))
				{
					doPan(e1, e2);
				}
			}
		}
	}
	
	public void tapEvent(MotionEvent e)
	{
		// The menu button and the above-board layer get first claim; map taps need the account's
		// turn and no active replay.
		if((menuButton == null || !menuButton.tapEvent(e)) && !mAboveBoard.tapEvent(e))
		{
			mGameActivity.hideMenu();
			
			if(!GameActivity.isReplayActive() && getGame().isAccountTurn())
			{
				if(!mGameBar.tapEvent(e))
				{
					Center tapped = mMapDrawable.getCenterAt((int)e.getX(), (int)e.getY());
					
					if(tapped != null)
					{
						mGameActivity.playGeneralSound(SoundManager.FX_EVENT_TAP);
						clickCenter(tapped, false);
					}
				}
			}
		}
	}
	
	public Point transform(Point center)
	{
		return mGameTransform.transform(center);
	}
	
	public PointF transform(PointF center)
	{
		return mGameTransform.transform(center);
	}
	
	public void viewModeChanged()
	{
		invalidate();
	}
	
	/**
	 * Groups access to the scale detector in one place; as a nested class it reads the layout's
	 * private fields.
	 */
	private static class ScaleHelper
	{
		private static void onTouchEvent(GameLayout2 view, MotionEvent event)
		{
			try
			{
				view.mScaleDetector.onTouchEvent(event);
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				//Ignore errors thrown by the scale detector.
			}
		}
		
		public static void slideEvent(GameLayout2 view, MotionEvent e1, MotionEvent e2)
		{
			// No panning while a pinch runs or until its release clears mScaling, so a zoom never
			// also drags the map.
			if(!view.mScaleDetector.isInProgress() && !view.isScaling())
			{
				view.doPan(e1, e2);
			}
		}
	}
}
