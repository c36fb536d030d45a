/*
 * Each test gets a fresh Responder, stopped afterwards, and queues Probe requests through a
 * launched screen. Each Probe records events such as "interrupted", "error 503" or "response
 * {...}", and the tests read them along with what the Responder received. network swaps the
 * reported active network, and only when connecting sends the connectivity broadcast that lets
 * held reads be resent.
 */
package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.android.volley.Request;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Probe;
import com.ixravio.ion.testing.Responder;
import com.ixravio.ion.testing.Screen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The shared HTTP error handling on a screen of the app: server errors, no network, an expired app. */
public class IonCommonResponseHandlerTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Responder service;

    @Before
    public void startService() throws Exception {
        service = new Responder();
    }

    @After
    public void stopService() {
        service.stop();
    }

    @Test
    public void aCancelledOrBackgroundServerErrorReachesTheCallerAndIsNotResent() {
        IonActivity screen = (IonActivity) driver.launch();
        // Two 503 answers are queued, one for each request in this test.
        service.then(503, 503);
        Probe order = new Probe(Request.Method.POST, service.url("/orders"), screen);
        screen.addRequest(order.request);
        driver.waitUntil("the server error dialog", Flows::dialogShown);
        // Cancel on the server error dialog hands the error to the caller after an "interrupted"
        // event, and the order is not resent.
        Screen.withText(screen, "Cancel").performClick();
        driver.waitUntil("the error", () -> order.heard("error 503"));
        assertEquals(Arrays.asList("interrupted", "error 503"), order.events);

        Probe inbox = new Probe(Request.Method.GET, service.url("/inbox"), screen);
        // A background request's 503 reaches the caller without a dialog. The total of two
        // received requests shows neither was retried.
        inbox.request.setBackground(true);
        screen.addRequest(inbox.request);
        driver.waitUntil("the error", () -> inbox.heard("error 503"));
        assertFalse(Flows.dialogShown());
        assertEquals(2, service.received().size());
    }

    @Test
    public void withoutNetworkAReadIsResentWhenItComesBackAndAWriteWhenTheUserRetries() throws Exception {
        IonActivity screen = (IonActivity) driver.launch();
        service.stop();
        // The service is down and the network is reported disconnected, so requests fail as not
        // connected instead of reaching a server.
        network(false);

        Probe order = new Probe(Request.Method.POST, service.url("/orders"), screen);
        screen.addRequest(order.request);
        driver.waitUntil("the network dialog", Flows::dialogShown);
        // The network dialog comes with a custom toast, whose text view is found by id.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.textNotConnected);
        assertEquals("Not connected to the network", toast.getText().toString());
        Dialog networkDialog = ShadowDialog.getLatestDialog();

        Probe inbox = new Probe(Request.Method.GET, service.url("/inbox"), screen);
        screen.addRequest(inbox.request);
        // A read queued while the dialog shows is held as "interrupted", and the same dialog stays
        // open.
        driver.waitUntil("the read held", () -> inbox.heard("interrupted"));
        assertTrue(networkDialog.isShowing());

        // Restarting the service and announcing the network resends the held GET by itself, while
        // the POST waits for the user's Retry.
        service.start();
        network(true);
        driver.waitUntil("the read sent again", () -> inbox.heard("response {ok=true}"));
        assertFalse(order.heard("restarted"));

        Screen.withText(screen, "Retry").performClick();
        driver.waitUntil("the write sent again", () -> order.heard("response {ok=true}"));
        List<String> sent = service.received().stream().map(r -> r.method + " " + r.path).collect(Collectors.toList());
        // The received order, GET then POST, shows the read went out before the write.
        assertEquals(Arrays.asList("GET /inbox", "POST /orders"), sent);
    }

    @Test
    public void anExpiredAppVersionIsToldToUpdateWhenItEntersItsAccessCode() throws Exception {
        // An old versionName makes submitting the access code end in the update dialog instead of
        // the login screen.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.8";
        Flows.enterAccessCode(driver, "CLINIC-OPEN");
        driver.waitUntil("the update dialog", () -> Screen.texts(driver.top()).contains("Update required"));
        Activity screen = driver.top();
        assertTrue(Screen.texts(screen).contains("This version of the app is no longer supported. Please update it."));
        // The update dialog is not cancelable, so Back does not dismiss it.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());

        Screen.withText(screen, "Update").performClick();
        driver.settle();
        Intent update = driver.takeExternal();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        // Update opens the server's update page as an external view intent.
        assertEquals("http://127.0.0.1:8478/application/update", update.getDataString());
    }

    private void network(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
        // Only connecting sends CONNECTIVITY_ACTION. Going offline just changes what the
        // ConnectivityManager reports.
        if (connected) {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }
}
