package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixravio.ion.testing.AppTest;

import org.junit.Test;

/**
 * Getting Started's rules: Back from the access code screen returns to it, and Back on it leaves the app
 * for the home screen.
 */
public class GettingStartedActivityTest extends AppTest {

    @Test
    public void backFromTheAccessCodeReturnsHereAndBackHereLeavesForHome() {
        driver.launch();
        driver.waitFor(GettingStartedActivity.class).findViewById(R.id.btnGetStarted).performClick();
        driver.waitFor(AccessCodeActivity.class).onBackPressed();

        GettingStartedActivity start = driver.waitFor(GettingStartedActivity.class);
        start.onBackPressed();
        driver.settle();

        Intent home = driver.takeExternal();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
