/*
 * Wraps a bitmap as a shader tiled in both directions, keeping it so recycle can release it.
 */
package com.game.drisk.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Shader;

public class AreaShader extends BitmapShader {

	private Bitmap bitmap;
	
	public AreaShader(Bitmap b) {
		super(b, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		bitmap = b;
	}

	public void recycle() {
		bitmap.recycle();
	}
}
