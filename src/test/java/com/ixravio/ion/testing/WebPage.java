package com.ixravio.ion.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixravio.ion.webview.IonWebView;
import com.ixravio.ion.webview.JSMessageInterface;

/**
 * Plays a web app shown in an IonWebView on a screen: the page's window.Android.sendMessage(json) calls (the
 * WebView runs no script under Robolectric) and what the native side sends back into the page.
 */
public final class WebPage {
    private static final String PREFIX = "window.ionClient.messaging.sendMessage(";

    public final IonWebView view;
    private final AppDriver driver;

    /** Adds an IonWebView to the screen, as a host screen showing its web app does. */
    public WebPage(AppDriver driver, Activity screen) {
        this.driver = driver;
        view = new IonWebView(screen);
        ((ViewGroup) screen.findViewById(android.R.id.content)).addView(view);
    }

    /** The page calls window.Android.sendMessage(message). */
    public void send(String message) {
        ((JSMessageInterface) shadowOf(view).getJavascriptInterface("Android")).sendMessage(message);
        driver.settle();
    }

    /** The last message the native side sent into the page, or null. */
    public JsonObject lastReceived() {
        String script = shadowOf(view).getLastEvaluatedJavascript();
        if (script == null || !script.startsWith(PREFIX)) {
            return null;
        }
        return JsonParser.parseString(script.substring(PREFIX.length(), script.lastIndexOf(')'))).getAsJsonObject();
    }
}
