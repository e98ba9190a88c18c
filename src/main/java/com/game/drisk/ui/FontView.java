/*
 * A TextView inflated from XML attributes that replaces its typeface with the app-wide Drisk.FONT.
 */
package com.game.drisk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.game.drisk.app.Drisk;

public class FontView extends TextView {

  public FontView(Context context, AttributeSet attrs) {
    super(context, attrs);

    setTypeface(Drisk.FONT);
  }

}
