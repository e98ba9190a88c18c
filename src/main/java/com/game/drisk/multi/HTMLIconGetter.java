/*
 * Supplies tinted player icons for HTML text: an image tag gives an icon type letter and a color
 * index, and getDrawable picks one of five preloaded bitmaps, tints it with that player color and
 * scales it to the height last set with setSize. The icons are decoded once, in the constructor,
 * and shared by every drawable it returns.
 */
package com.game.drisk.multi;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.game.drisk.Player;
import com.game.drisk.R;
import com.game.drisk.app.OnlineActivity;

public class HTMLIconGetter implements Html.ImageGetter {
	
	/**
	 * Blank rows added under each icon so its bottom pixels are not cut off.
	 */
	private static final int BOTTOM_PAD = OnlineActivity.dip(4);
	
	private static final int AI_ICON = 0;
	private static final int PLAYER_ICON = 1;
	private static final int DEAD_ICON = 2;
	private static final int WIN_ICON = 3;
	private static final int CREATOR_ICON = 4;
	
	private final Bitmap[] icons;
	private Resources res;
	
	private float height;
	
	public HTMLIconGetter(Resources res) {
		this.res = res;
		
		// order is important
		icons = new Bitmap[] {
				loadBitmap(R.drawable.mselect_player_ai),
				loadBitmap(R.drawable.mselect_player_troop),
				loadBitmap(R.drawable.mselect_player_dead),
				loadBitmap(R.drawable.mselect_player_win),
				loadBitmap(R.drawable.mselect_player_creator)
		};
	}
	
	/**
	 * Decodes the resource and draws it at the top of a transparent ARGB bitmap BOTTOM_PAD pixels
	 * taller, so a 40-pixel-tall icon becomes 40 + BOTTOM_PAD.
	 */
	private Bitmap loadBitmap(int res) {
		// HACK: draw on blank canvas so we never cut off bottom pixels
		Bitmap src = BitmapFactory.decodeResource(this.res, res);
		Bitmap dst = Bitmap.createBitmap(src.getWidth(), src.getHeight() + BOTTOM_PAD, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(dst);
		c.drawBitmap(src, 0, 0, new Paint());
		return dst;
	}
	
	/** Gets the drawable defined by a tag like 'a5' (type + color index). */
	public Drawable getDrawable(String tag) {
		char type = tag.charAt(0);
		int color = Integer.parseInt(tag.substring(1));
		
		Bitmap base = null;
		if (type == 'a') base = icons[AI_ICON];
		else if (type == 'p') base = icons[PLAYER_ICON];
		else if (type == 'd') base = icons[DEAD_ICON];
		else if (type == 'w') base = icons[WIN_ICON];
		else base = icons[CREATOR_ICON];
		
		BitmapDrawable icon = new BitmapDrawable(base);
		LightingColorFilter colorFilter = new LightingColorFilter(Player.COLORS[color], 0);
		icon.setColorFilter(colorFilter);
		// Width scales by the same ratio to keep the aspect, so a 40x40 icon at height 20 becomes
		// 20x20; before setSize is called height is 0 and the bounds are empty.
		float ratio = height / icon.getIntrinsicHeight();
		icon.setBounds(0, 0, (int) (icon.getIntrinsicWidth() * ratio), (int) height);
		
		return icon;
	}
	
	/** Sets the height the ImageGetter will resize all its drawables. */
	public void setSize(float height) {
		this.height = height;
	}
	
}
