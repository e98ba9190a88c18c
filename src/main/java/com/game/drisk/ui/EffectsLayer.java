/*
 * Runs the attack, conquest and indicator animations on background threads and draws them over the
 * map. Each animation is stored in a concurrent map under an ID from a rising counter. Starting
 * one launches an Animator thread that steps every animation by the elapsed time, drops the
 * finished ones and invalidates the changed area of the game layout. When the map is empty, the
 * thread calls animationComplete, which reports an attack result to the layout only if
 * attackAnimation set the animating flag.
 */
package com.game.drisk.ui;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.animation.AnimationUtils;

import com.game.drisk.Player;
import com.game.drisk.maps.Territory;
import com.game.drisk.ui2.GameLayout2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EffectsLayer extends LandscapeView {

  private final GameLayout2 gameLayout2;
  private ConcurrentHashMap<Integer, Animation> animations = new ConcurrentHashMap<Integer, Animation>();

  private Player attackingPlayer;
  private AnimationConquer conquer;

  private boolean animating;
  private int animationID;

  public EffectsLayer(GameLayout2 gameLayout2) {
    super(gameLayout2.getContext());

    this.gameLayout2 = gameLayout2;

    animationID = Integer.MIN_VALUE;
    animating = false;
  }

  /**
   * Grows bounds to cover toAdd, copying toAdd on the first call so that the animation's own
   * rectangle is never modified.
   */
  private static Rect expandBounds(Rect bounds, Rect toAdd) {
    if (bounds == null)
      bounds = new Rect(toAdd);
    else {
      if (toAdd.left < bounds.left)
        bounds.left = toAdd.left;

      if (toAdd.top < bounds.top)
        bounds.top = toAdd.top;

      if (toAdd.right > bounds.right)
        bounds.right = toAdd.right;

      if (toAdd.bottom > bounds.bottom)
        bounds.bottom = toAdd.bottom;
    }

    return bounds;
  }

  /**
   * IDs start at Integer.MIN_VALUE and rise by one per animation, which keeps the map keys
   * distinct.
   */
  private int nextID() {
    return animationID++;
  }

  /**
   * Synchronized and guarded by the flag, so the result is reported once even when several
   * Animator threads finish. A null attacking player means the attack failed; otherwise the
   * target's custom colors are reset before success is reported.
   */
  public synchronized void animationComplete() {
    if (animating) {
      if (attackingPlayer == null)
        gameLayout2.attackFail();
      else {
        gameLayout2.getTargetTerritory().setCustomColors(-1, -1);
        gameLayout2.attackSuccess(attackingPlayer);
      }

      gameLayout2.postInvalidate();

      animating = false;
    }
  }

  /**
   * Eight attack animations play only when the target is visible, and a conquest animation is
   * added when a player is given. The thread is started even with no animations, so that the
   * result still gets reported.
   */
  public void attackAnimation(GameLayout2 gameLayout, Territory source, Territory target, Player player) {
    animating = true;
    attackingPlayer = player;

    if (gameLayout.isTerritoryVisible(target)) {
      for (int x = 0; x < 8; x++) {
        Animation animation = new AnimationAttack(nextID(), gameLayout, target);
        animations.put(animation.id, animation);
      }
    }

    if (player != null)
      attackSuccess(gameLayout, source, target, player);

    new Animator().start();
  }

  public void attackSuccess(GameLayout2 gameLayout, Territory s, Territory t, Player p) {
    conquer = new AnimationConquer(nextID(), gameLayout, s, t, p);
    animations.put(conquer.id, conquer);
  }

  public void indicatorAnimation(Point center) {
    Animation animation = new AnimationIndicator(nextID(), gameLayout2, center);
    animations.put(animation.id, animation);

    new Animator().start();
  }

  public boolean isAnimating() {
    return animating;
  }

  @Override
  protected void landscapeDraw(Canvas canvas) {
    for (Map.Entry<Integer, Animation> animation : animations.entrySet())
      animation.getValue().onDraw(canvas);
  }

  /**
   * Finishes a pending conquest at once, empties the map so any running Animator stops, and clears
   * the animating flag.
   */
  public void onPause() {
    if (conquer != null && !conquer.isComplete())
      conquer.complete();
    animations.clear();
    animating = false;
  }

  public void onResume() {
    // do nothing
  }

  private class Animator extends Thread {
    private void delay(int millis) {
      try {
        Thread.sleep(millis);
      }
      catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

    private void onUpdate(int frameSpan) {
      Rect rect = null;

      for (Map.Entry<Integer, Animation> animation : animations.entrySet()) {
        // ConcurrentHashMap allows removal during iteration; finished animations are dropped, and
        // the others widen the dirty rectangle.
        if (!animation.getValue().onUpdate(frameSpan))
          animations.remove(animation.getKey());
        else
          rect = expandBounds(rect, animation.getValue().getInvalidBounds());
      }

      // With no live animation left to bound, the whole layout is invalidated so that removed
      // animations are erased.
      if (rect == null)
        gameLayout2.postInvalidate();
      else {
        gameLayout2.postInvalidate(rect.left, rect.top, rect.right, rect.bottom);
      }
    }

    @Override
    public void run() {
      int lastFrame = 0;
      while (true) {
        // Polls every 10 ms while the layout reports that it is drawing, and updates nothing in
        // the meantime.
        if (gameLayout2.isDrawing()) {
          delay(10);
          continue;
        }

        if (animations.size() == 0) {
          animationComplete();
          break;
        }

        int thisFrame = (int) AnimationUtils.currentAnimationTimeMillis();
        // The first update advances by 0 ms, and later ones by the milliseconds since the previous
        // update.
        int frameSpan = lastFrame == 0 ? 0 : thisFrame - lastFrame;
        lastFrame = thisFrame;

        onUpdate(frameSpan);
      }
    }
  }

}
