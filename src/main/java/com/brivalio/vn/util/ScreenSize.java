/*
 * Reads the default display's pixel width and height once, in the constructor, and later returns
 * those saved values. A rotation after construction is not reflected.
 */
package com.brivalio.vn.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/*
 * @Description: Get screen size
 * */
public class ScreenSize {

	private Context context = null;
	private int width;
	private int height;
	
	public ScreenSize(Context context) {
		this.context = context;
		
		WindowManager window = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		Display display =  window.getDefaultDisplay();
		display.getMetrics(metrics);
		
		
		// Physical pixels, not density-independent units.
		this.width  = metrics.widthPixels;
		this.height = metrics.heightPixels;
	}
	
	public int getHeight() {
		return height;
	}
	
	public int getWidth() {
		return width;
	}
}
