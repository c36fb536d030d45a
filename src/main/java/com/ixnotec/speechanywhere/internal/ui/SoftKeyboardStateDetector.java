/*
 * Guesses whether the soft keyboard is showing from the height of the visible area. Each
 * onVisibleDimensionsChanged call compares that height with the screen height less the speech bar,
 * and isKeyboardShown returns the stored result until the next call.
 */
package com.ixnotec.speechanywhere.internal.ui;

import android.content.Context;
import android.graphics.Rect;

import com.ixnotec.speechanywhere.internal.Logger2;

public class SoftKeyboardStateDetector {
	private boolean keyboardShown = false;
	public Context context;

	public SoftKeyboardStateDetector(Context context) { 
		this.context = context.getApplicationContext(); 

		Logger2.e("GUI", "SoftKeyboardStateDetector constructor");
	}

	/**
	 * The keyboard counts as shown below a 0.85 ratio: a 2000 px screen with a 200 px bar leaves
	 * 1800, so a visible height of 1500 (0.83) returns true and 1600 (0.89) returns false.
	 */
	private boolean isSignificantlyShorterThanScreen(int _height, int _speechBarHeight) {
		int screenHeight = context.getResources().getDisplayMetrics().heightPixels;

		int compensatedScreenHeight = screenHeight-_speechBarHeight;
		
		Logger2.e("GUI", "significantlyShorterThanScreen height = " + _height + ", screenHeight="+screenHeight+", speechBarHeight="+_speechBarHeight+", compensatedScreenHeight=" + compensatedScreenHeight);
		
		double ratio = (double)_height / compensatedScreenHeight;
		if (ratio < 0.85) {
			Logger2.e("GUI", "returning true");
			return true;
		}
		Logger2.e("GUI", "returning false");
		return false;
	}

	private boolean isKeyboardForced() {
		return false;
	}
	
	public void onVisibleDimensionsChanged(Rect r, int _speechBarHeight) {
		Logger2.e("GUI", "OnVisibleVuiControllerDimensions rect.height() = " + r.height());
		keyboardShown = isKeyboardForced() || isSignificantlyShorterThanScreen(r.height(), _speechBarHeight);
	}

	public boolean isKeyboardShown() {
		return keyboardShown;
	}
}
