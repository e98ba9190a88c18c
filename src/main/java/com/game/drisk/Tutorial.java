package com.game.drisk;

import android.graphics.Point;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Toast;

import com.game.drisk.ai.AI;
import com.game.drisk.ai.WeightedLink;
import com.game.drisk.app.GameActivity;
import com.game.drisk.maps.Link;
import com.game.drisk.maps.Territory;
import com.game.drisk.ui.GameBar;
import com.game.drisk.ui2.GameLayout2;

/**
 * Plays the tutorial. This is not a tutorial in the normal sense. Instead,
 * it is a series of messages and key moves that are acted out by a ghost
 * player in a particular manner.
 */
public class Tutorial extends Thread 
{
	//Final Variables
	private static final int PAUSE_SLEEP = 1000;
	private static final int STEP_SLEEP = 4000;
	private static final int MESSAGE_SLEEP = 2000;
	private static final int MESSAGE_TIMER = 4000;
	private static final int MODE_PAN_X = 1;
	private static final int MODE_PAN_Y = 2;
	private static final int MODE_ZOOM = 3;
	
	//Tutorial Variables
	private GameActivity gameActivity;
	private GameLayout2 gameLayout2;
	/**
	 * Every step checks this before acting, so clearing it in onDestroy lets the sequence run
	 * through to the end without touching the UI.
	 */
	private boolean running;		//False if user quits
	private boolean tutorialing;	//False if done tutorial
	private boolean paused;			//True if user backgrounds the activity
	private AI ai;
	
	//Temporary Runnables
	private Runnable tempRunnable;	//Pans and zooms use this
	
	/**
	 * Initialize the local fields, and the ghost AI.
	 * @param gameActivity	The current game activity
	 */
	public Tutorial(GameActivity gameActivity)
	{
		this.gameActivity = gameActivity;
		this.gameLayout2 = this.gameActivity.getGameLayout();
		running = false;
		tutorialing = false;
		paused = false;
		// The ghost AI plays as the player whose turn it is when the tutorial is built.
		ai = new AI(gameActivity, this.gameActivity.getGame().getCurrentPlayer());
	}
	
	/**
	 * Automatically slide the bar from left to right.
	 */
	private void barSlide()
	{
		if(running)
		{
			final GameBar bar = gameLayout2.getGameBar();
			tempRunnable = new Runnable()
			{
				@Override
				public void run() 
				{
					gameLayout2.invalidate(bar.getBarBounds());
				}
			};
			int slideEventX = bar.getSlideMin();
			final int slideEventMax = bar.getSlideMax();
			// The down event stays fixed at the starting x, and slideEvent carries the moving
			// position, so the bar sees one continuous drag.
			MotionEvent slideEventStart = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, slideEventX, bar.getSlideY(), 0);
			final MotionEvent slideEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, slideEventX, bar.getSlideY(), 0);
			
			//Update the bar with increasing x until it reaches the slide max
			while(slideEventX < slideEventMax)
			{
				if(running)
				{
					slideEvent.setLocation(slideEventX, slideEvent.getY());
					bar.slideEvent(slideEventStart, slideEvent);
					gameActivity.runOnUiThread(tempRunnable);
					pause(40);
					slideEventX += 10;
				}
				else
				{
					// Returning here leaves tempRunnable set; the next animation that uses it
					// replaces it or only reuses it when null.
					return;
				}
			}
			tempRunnable = null;
		}
	}
	
	/**
	 * Steps through an attack scenario, on the map, using the ghost AI's
	 * best attack.
	 */
	private void doAttack()
	{
		if(running)
		{
			WeightedLink weightedLink = ai.getBestAttack();
			// The ghost AI's best attack gives a link; the owned end is the source and the other
			// end is the target.
			final Territory fromTerritory = weightedLink.link.getOwn(ai.getPlayer());
			final Territory toTerritory = weightedLink.link.getOther(fromTerritory);
			tutorialMessage(R.string.tutorial_attack_1);
			
			//First Attack success
			drawIndicator(fromTerritory.getCenter());
			gameLayout2.attackHandler(fromTerritory, false);
			gameLayout2.postInvalidate();
			pause(STEP_SLEEP);
			tutorialMessage(R.string.tutorial_attack_2);
			
			final Player subsequentPlayer = toTerritory.getOwner(false);
			drawIndicator(toTerritory.getCenter());
			gameLayout2.setTargetTerritory(toTerritory);
			// Reports the attacker moving all troops but one, with 0 defender losses, so the
			// conquest always succeeds in the demo.
			gameLayout2.setAttackResult(fromTerritory.getTroops(false) - 1, 0);
			// Passes the previous owner of the target, which was read before the capture.
			gameLayout2.attackSuccess(subsequentPlayer);
			gameLayout2.setTargetTerritory(null);
			gameLayout2.postInvalidate();
			pause(STEP_SLEEP);
			tutorialMessage(R.string.tutorial_attack_3);
			
			//Second attack
			drawIndicator(fromTerritory.getCenter());
			gameLayout2.attackHandler(fromTerritory, false);
			gameLayout2.postInvalidate();
			pause(STEP_SLEEP);
			
			//Will attack most troops remaining from the subsequent territory
			Territory subsequentFrom = gameActivity.getGame().getMap().getMostTroops(0, toTerritory);
			tutorialMessage(R.string.tutorial_attack_4);
			
			drawIndicator(subsequentFrom.getCenter());
			gameLayout2.attackHandler(subsequentFrom, false);
			gameLayout2.postInvalidate();
			pause(STEP_SLEEP);
			gameLayout2.clearAll();
			tutorialMessage(R.string.tutorial_attack_done);
			pause(MESSAGE_SLEEP);
		}
	}
	
	/**
	 * The cards tutorial points at the cards icon,
	 * opens the cards layout, and then selects a card.
	 */
	private void doCards()
	{
		if(running)
		{
			tutorialMessage(R.string.tutorial_cards_1);
			
			//Show cards
			drawIndicator(gameLayout2.getAboveBoard().getCardsIcon().getCenter());
			gameActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					gameLayout2.getAboveBoard().getCardsIcon().showCardLayout();
					gameLayout2.invalidate();
				}
			});
			pause(STEP_SLEEP);
			tutorialMessage(R.string.tutorial_cards_2);
			
			//Select and view a card
			drawIndicator(gameLayout2.getCardsOverlay().getCardCenter());
			gameActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0); 
					gameLayout2.getCardsOverlay().cardHit(event, 0);
					gameLayout2.invalidate();
				}
			});
			pause(STEP_SLEEP);
		}
	}
	
	/**
	 * Send completed message and tell the activity the tutorial is complete.
	 */
	private void doComplete()
	{
		if(running)
		{
			tutorialMessage(R.string.tutorial_complete);
			gameActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					gameActivity.tutorialComplete();
				}
			});
		}
	}
	
	/**
	 * Steps through the fortify stage.
	 * It selects a territory to fortify from, fortifies a target,
	 * and lastly tries to fortify with another territory.
	 */
	private void doFortify()
	{
		if(running)
		{
			//Will fortify from the first territory into the second.
			Territory fortifyFrom = gameActivity.getGame().getMap().getMostTroops(0, null);
			Territory fortifyTarget = fortifyFrom;
			Territory[] targetMask = gameLayout2.getGame().getFortifyTargets(fortifyFrom, true);
			fortifyTarget = gameActivity.getGame().getMap().getMostTroops(targetMask, fortifyTarget);
			if(fortifyTarget == null) fortifyTarget = fortifyFrom;
			
			tutorialMessage(R.string.tutorial_fortify_1);
			pause(MESSAGE_SLEEP);
			tutorialMessage(R.string.tutorial_fortify_2);

			//Fortify from
			drawIndicator(fortifyFrom.getCenter());
			gameLayout2.fortifyHandler(fortifyFrom, false);
			gameLayout2.postInvalidate();
			pause(STEP_SLEEP);
			
			tutorialMessage(R.string.tutorial_fortify_3);
			
			//Select a to
			drawIndicator(fortifyTarget.getCenter());
			// Called twice on the target, and the second call is what the tutorial_fortify_3 step
			// relies on.
			gameLayout2.fortifyHandler(fortifyTarget, false);
			gameLayout2.fortifyHandler(fortifyTarget, false);
			gameLayout2.postInvalidate();
			pause(STEP_SLEEP);
			tutorialMessage(R.string.tutorial_fortify_4);
			
			//Fortify the target
			drawIndicator(fortifyTarget.getCenter());
			gameLayout2.fortifyHandler(fortifyTarget, true);
			gameLayout2.postInvalidate();
			pause(STEP_SLEEP);
			tutorialMessage(R.string.tutorial_fortify_5);
			
			//Try to fortify and then invalid
			Territory invalid = gameActivity.getGame().getMap().getTerritories(1)[0];
			drawIndicator(invalid.getCenter());
			gameLayout2.fortifyHandler(invalid, false);
			gameLayout2.postInvalidate();
			pause(MESSAGE_SLEEP);
			tutorialMessage(R.string.tutorial_fortify_done);
			pause(MESSAGE_SLEEP);
		}
	}
	
	/**
	 * Does a walkthrough, on how to add troops to territories.
	 * First, it adds troops to a territory twice.
	 * Then, it cycles the troop count button.
	 * Then it shows the view mode button and cycles it.
	 * Then it adds troops again, and shows the game bar button usage.
	 * And finally it adds troops to another territory.
	 */
	private void doReinforce()
	{
		if(running)
		{
			//Select a territory to add troops to.
			Territory reinforceTarget = gameActivity.getGame().getMap().getMostTroops(0, null);
			tutorialMessage(R.string.tutorial_reinforce_1);
			drawIndicator(reinforceTarget.getCenter());
			gameLayout2.reinforceHandler(reinforceTarget, false);
			gameLayout2.postInvalidate();
			pause(STEP_SLEEP);
			
			//Add troops again.
			drawIndicator(reinforceTarget.getCenter());
			gameLayout2.reinforceHandler(reinforceTarget, false);			
			gameLayout2.postInvalidate();
			pause(STEP_SLEEP);
			tutorialMessage(R.string.tutorial_reinforce_cycle);
			
			//Shows the cycle troops button
			final Runnable cycleTroops = new Runnable()
			{
				@Override
				public void run() 
				{
					gameLayout2.getAboveBoard().getTroopCycle().buttonHit();
				}
			};
			RectF troopRect = gameLayout2.getAboveBoard().getTroopCycle().getBounds();
			Point troopRectCenter = new Point((int) troopRect.centerX(), (int) troopRect.centerY());
			drawIndicator(troopRectCenter);
			pause(PAUSE_SLEEP);
			gameActivity.runOnUiThread(cycleTroops);
			pause(PAUSE_SLEEP);
			
			//Cycle the troop count setting back to 0.
			while(running && SettingsManager.troopCycle() != 0)
			{
				gameActivity.runOnUiThread(cycleTroops);
				pause(PAUSE_SLEEP);
			}
			tutorialMessage(R.string.tutorial_reinforce_view);
			
			//Shows the view cycle button
			final Runnable cycleView = new Runnable()
			{
				@Override
				public void run() 
				{
					gameLayout2.getAboveBoard().getViewCycle().buttonHit();
				}
			};
			RectF viewRect = gameLayout2.getAboveBoard().getViewCycle().getBounds();
			Point viewRectCenter = new Point((int) viewRect.centerX(), (int) viewRect.centerY());
			drawIndicator(viewRectCenter);
			pause(PAUSE_SLEEP);
			gameActivity.runOnUiThread(cycleView);
			pause(PAUSE_SLEEP);
			
			//Cycle the view mode back to mode 0.
			while(running && gameLayout2.getViewMode().getMode() != 0)
			{
				gameActivity.runOnUiThread(cycleView);
				pause(PAUSE_SLEEP);
			}
			
			
			tutorialMessage(R.string.tutorial_reinforce_2);
			drawIndicator(reinforceTarget.getCenter());
			gameLayout2.reinforceHandler(reinforceTarget, true);			
			gameLayout2.postInvalidate();
			pause(STEP_SLEEP);
			tutorialMessage(R.string.tutorial_reinforce_3);
			
			//Shows the game bar button.
			Point remove = gameLayout2.getGameBar().getButtonCenter();
			drawIndicator(remove);
			// Pressed once here and again after the next reinforce, so the bar button is left in
			// the state it started in.
			gameLayout2.getGameBar().buttonHit(null);
			gameLayout2.postInvalidate();
			pause(STEP_SLEEP);
			tutorialMessage(R.string.tutorial_reinforce_4);
			drawIndicator(reinforceTarget.getCenter());
			gameLayout2.reinforceHandler(reinforceTarget, false);
			gameLayout2.postInvalidate();
			pause(STEP_SLEEP);
			gameLayout2.getGameBar().buttonHit(null);
			tutorialMessage(R.string.tutorial_reinforce_5);
			
			//Selects a different territory to reinforce.
			Territory reinforceTarget2 = gameActivity.getGame().getMap().getMostTroops(0, reinforceTarget);
			drawIndicator(reinforceTarget2.getCenter());
			gameLayout2.reinforceHandler(reinforceTarget2, false);
			gameLayout2.reinforceHandler(reinforceTarget2, false);
			gameLayout2.postInvalidate();
			pause(STEP_SLEEP);
			tutorialMessage(R.string.tutorial_reinforce_done);
			pause(MESSAGE_SLEEP);
		}
	}
	
	/**
	 * Animates two types of pans and a zoom.
	 * A pan along the x
	 * A pan along the y
	 * A zoom about the center
	 */
	private void doZoomPan()
	{
		if(running)
		{
			tutorialMessage(R.string.tutorial_zoompan_1);
			pause(MESSAGE_SLEEP);

			//Panning on X and Y
			tutorialMessage(R.string.tutorial_zoompan_pan);
			panZoomAnimate(MODE_PAN_X);
			pause(MESSAGE_SLEEP / 4);
			panZoomAnimate(MODE_PAN_Y);			
			
			//Zooming
			if(gameLayout2.hasZoomBar())
			{
				tutorialMessage(R.string.tutorial_zoompan_slider);
			}
			else
			{
				tutorialMessage(R.string.tutorial_zoompan_pinch);
			}
			panZoomAnimate(MODE_ZOOM);
			tutorialMessage(R.string.tutorial_zoompan_reset);			
			if(running)
			{
				gameActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						gameLayout2.resetZoomPan();
					}
				});
			}
		}
	}
	
	/**
	 * Show the button click circle at point.
	 * @param point	Points to indicate
	 */
	private void drawIndicator(Point point)
	{
		if(running)
		{
			gameLayout2.getEffectsLayer().indicatorAnimation(point);
		}
	}
	
	/**
	 * Get the territory with the least amount of troops.
	 * Used for finding one suitable for attacking and fortifying.
	 * @param links			The links, connected to the territory
	 * @param fromTerritory	The owned territory, linked to be found
	 * @return				Territory or null
	 */
	private Territory getLeastTroops(Link[] links, Territory fromTerritory)
	{
		//Pick the linked territory of another owner with the least troops.
		Territory toTerritory = null;
		// Scanning starts at index 1, so links[0] is never considered. Returns null when no linked
		// territory has a different owner.
		for(int n = 1; n < links.length; n++)
		{
			Link link = links[n];
			Territory temp = link.getOther(fromTerritory);
			if(fromTerritory.getOwner(false) != temp.getOwner(false))
			{
				if(toTerritory == null)
				{
					toTerritory = temp;
				}
				else if(temp.getTroops(false) < toTerritory.getTroops(false))
				{
					toTerritory = temp;
				}
			}
		}
		return toTerritory;
	}
	
	/**
	 * Slide out of the current stage and move to the next one.
	 * @param num	Current stage number
	 */
	private void nextStage(int num)
	{
		if(running)
		{
			// Stage numbers refer to the stage being left: 2 after reinforce, 3 after attack, 4
			// after fortify. Stage 4 advances through the layout on the UI thread rather than
			// through the game.
			if(num == 2)
			{
				//Before moving onto next stage, slide the bar off screen
				barSlide();
				gameActivity.getGame().nextStage();
				gameLayout2.postInvalidate();
				pause(STEP_SLEEP);
				
			}
			else if(num == 3)
			{
				//Before moving onto next stage, slide the bar off screen
				barSlide();
				gameActivity.getGame().nextStage();
				gameLayout2.clearAll();
				gameLayout2.clearRestore();
				gameLayout2.postInvalidate();
				pause(STEP_SLEEP);
			}
			else if(num == 4)
			{
				//Before moving onto next stage, slide the bar off screen
				barSlide();
				gameActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						gameLayout2.nextStage();
					}
				});
			}
		}
	}
	
	/**
	 * Updates the grid view along the x or y, on the current pan event.
	 * Passing in two events, causes a scroll event to be sent.
	 * @param start	Start of scroll
	 * @param end	End of scroll
	 */
	private void panUpdate(final MotionEvent start, final MotionEvent end)
	{
		// The runnable captures start and end once. Because end is mutated in place by
		// panZoomAnimate, reusing it sends the latest location on every step without allocating
		// again.
		if(tempRunnable == null)
		{
			tempRunnable = new Runnable()
			{
				@Override
				public void run() 
				{
					gameLayout2.slideEvent(start, end);
				}
			};	
		}
		gameActivity.runOnUiThread(tempRunnable);
	}
	
	/**
	 * Animates a single pan, or zoom event.
	 * @param mode	Pan along x or y, and zoom.
	 */
	private void panZoomAnimate(int mode)
	{
		if(running)
		{
			// Both events start on the vertical middle of the layout. Only end moves, so each
			// update is a drag measured from the same origin.
			int y = gameLayout2.getHeight() / 2;
			float panMax = 1.05f;
			float panInc = 0.10f;
			MotionEvent start = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, y, 0);
			MotionEvent end = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, y, 0);
			
			//Step the pan or zoom from 0 to 1 in tenths
			for(float n = 0.00f; n < panMax; n += panInc)
			{
				if(running)
				{
					if(mode == MODE_ZOOM)
					{
						zoomUpdate(n);
					}
					else
					{
						if(mode == MODE_PAN_X)
						{
							// Pans along x by up to 100 px, scaled by n, from the start point at x
							// 0.
							end.setLocation(100 * n, y);
						}
						else
						{
							// For the y pan, x stays at 100 px so the end event sits to the side
							// of the start. Only y advances, by up to 100 px.
							end.setLocation(100, y + (100 * n));
						}
						panUpdate(start, end);
					}
					pause(50);
				}
				else
				{
					return;
				}
			}
			tempRunnable = null;
		}
	}
	
	/**
	 * Pause for a <sleep> amount of ms. Checks the paused field, and pauses
	 * until there is an onResume() call to loop it forward.
	 * @param sleep	Time to sleep in ms
	 */
	private void pause(int sleep)
	{
		if(running)
		{
			try 
			{
				// Ordinary waits swallow the interrupt and continue, so an interrupt from
				// onDestroy only shortens the current wait; the steps that follow stop because
				// running is false.
				Thread.sleep(sleep);
			} 
			catch (InterruptedException e) 
			{
				//Whatever case, just continue
			}
			// Blocks the tutorial thread in one-second polls while paused is true. An interrupt
			// here returns at once, which lets onDestroy break a paused tutorial.
			while(paused)
			{
				try 
				{
					Thread.sleep(1000);
				} 
				catch (InterruptedException e) 
				{
					return;
				}
			}
		}
	}
	
	/**
	 * Tutorial message. Toast a message, long, on the screen. Pauses for
	 * MESSAGE_TIMER amount of ms.
	 * @param resMessage	String resource to toast
	 */
	private void tutorialMessage(final int resMessage)
	{
		if(running)
		{
			gameActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					Toast.makeText(gameActivity, resMessage, Toast.LENGTH_LONG).show();
				}
			});
			pause(MESSAGE_TIMER);
		}
	}
	
	/**
	 * Updates the grid view by zooming about its center.
	 * @param value	Value for zoom
	 */
	private void zoomUpdate(final float value)
	{
		tempRunnable = new Runnable()
		{
			@Override
			public void run() 
			{
				// Scale runs from 1.0 to about 2.0 around the view center as value goes from 0 to
				// 1.
				gameLayout2.setScale(1.00f + value, new Point(gameLayout2.getWidth() / 2, gameLayout2.getHeight() / 2));
			}
		};
		gameActivity.runOnUiThread(tempRunnable);
	}

	/**
	 * Returns true if the tutorial is still running.
	 * @return	True if running, False if not
	 */
	public boolean isTutorialing()
	{
		return tutorialing;
	}
	
	/**
	 * Stops the tutorial.
	 */
	public void onDestroy()
	{
		// Clear paused before interrupting so pause() cannot keep polling after running drops to
		// false.
		paused = false;
		running = false;
		interrupt();
	}
	
	/**
	 * Pauses the current message animation.
	 */
	public void onPause()
	{
		paused = true;
	}
	
	/**
	 * Resumes the current message animation.
	 */
	public void onResume()
	{
		paused = false;
	}

	@Override
	public void run() 
	{
		// Gives this background thread a Looper.
		Looper.prepare();
		running = true;
		tutorialing = true;
		tutorialMessage(R.string.tutorial_welcome);
		pause(MESSAGE_SLEEP);
		
		//Zoom Pan only needs the gameview
		doZoomPan();
		
		//Cards demonstration
		doCards();
		
		//Reinforcements
		doReinforce();
		nextStage(2);
		
		//Attack
		doAttack();
		nextStage(3);
		
		//Fortify
		doFortify();
		nextStage(4);
		
		//End
		doComplete();
		// Set even when the user quit early, so isTutorialing turns false once run returns.
		tutorialing = false;
	}
}
