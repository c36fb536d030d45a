package com.ixravio.ion.testing;

import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.SignInServer;

/**
 * Base of the tests that run the app against the sign-in server stand-in: the server is started (once per
 * JVM) and reset to its data file before each test; an {@link AppDriver} plays the activity manager.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected SignInServer server;
    protected AppDriver driver;
    protected final Browser browser = new Browser();

    @Before
    public void startServer() throws Exception {
        server = SignInServer.start();
        server.reset();
        driver = new AppDriver();
    }

    @After
    public void closeScreens() {
        driver.finishAll();
    }

    /** The event names of the checkpoints the stand-in has received, in order. */
    protected List<String> events() {
        List<String> names = new ArrayList<>();
        for (JsonElement checkpoint : server.checkpoints()) {
            names.add(checkpoint.getAsJsonObject().get("EventName").getAsString());
        }
        return names;
    }
}
