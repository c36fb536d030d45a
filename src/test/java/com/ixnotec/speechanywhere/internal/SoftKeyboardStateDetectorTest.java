/*
 * Checks that SoftKeyboardStateDetector decides keyboard visibility from the visible area it is
 * handed, measured against the display height of the Robolectric application, reading
 * isKeyboardShown after each call to onVisibleDimensionsChanged.
 */
package com.ixnotec.speechanywhere.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Rect;

import com.ixnotec.speechanywhere.internal.ui.SoftKeyboardStateDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SoftKeyboardStateDetectorTest {
    @Test
    public void tellsShownKeyboardFromHiddenOne() {
        Context context = RuntimeEnvironment.getApplication();
        // The height comes from the same context the detector is built with, so the rectangles
        // below are sized relative to the actual display rather than to a fixed pixel count.
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        SoftKeyboardStateDetector detector = new SoftKeyboardStateDetector(context);

        // the keyboard covers half the screen
        detector.onVisibleDimensionsChanged(new Rect(0, 0, 100, screenHeight / 2), 0);
        assertTrue(detector.isKeyboardShown());

        // everything but the 50 px speech bar is visible
        detector.onVisibleDimensionsChanged(new Rect(0, 0, 100, screenHeight - 50), 50);
        assertFalse(detector.isKeyboardShown());
    }
}
