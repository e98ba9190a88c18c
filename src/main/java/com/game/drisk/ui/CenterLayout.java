/*
 * A ViewGroup that stores half the scaled center-marker size as centerOffset; its onLayout is
 * empty, so it positions no children.
 */
package com.game.drisk.ui;

import android.graphics.Point;
import android.view.ViewGroup;

import com.game.drisk.app.GameActivity;

public class CenterLayout extends ViewGroup {

  private final int centerOffset;
  private Center[] centers;
  private Point[] locations;

  private GameActivity gameActivity;

  public CenterLayout(GameActivity context) {
    super(context);

    gameActivity = context;
    centerOffset = GameActivity.scale(Center.TOTAL_SIZE) / 2;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {

  }

}
