/*
 * Records when the user last interacted and, from the first interaction on, uses one background
 * thread to report the idle time to SSOAuthzManager every 30 seconds. A report is sent only while
 * logged in and idle for no more than one period. stopActivityScheduler cancels reporting, and the
 * next onUserActivity starts it again.
 */
package com.ixravio.ion.security;

import com.ixravio.ion.security.authentication.SSOAuthzManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class SSOActivityTransmitter {
    /**
     * In seconds; it is both the reporting interval and the idle cutoff.
     */
    public static final int TRANSMISSION_PERIOD = 30;

    private static long lastUserActivity = System.currentTimeMillis();
    public static ScheduledExecutorService scheduler = null;

    private SSOActivityTransmitter() {
    }

    public static void onUserActivity() {
        lastUserActivity = System.currentTimeMillis();

        // This unsynchronized check skips the lock in the common case; the synchronized method
        // checks again, so only one scheduler is created.
        if (scheduler == null) {
            scheduleActivityTransmission();
        }
    }

    private static synchronized void scheduleActivityTransmission() {
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            // The initial delay of 0 sends the first report at once.
            scheduler.scheduleAtFixedRate(SSOActivityTransmitter::sendUserActivity, 0, TRANSMISSION_PERIOD, TimeUnit.SECONDS);
        }
    }

    public static void sendUserActivity() {
        long idleTime = System.currentTimeMillis() - lastUserActivity;

        // Example: 12500 ms idle sends 12 seconds, while 31000 ms exceeds 30000 and sends nothing.
        if (IonAuthnApplication.getInstance().getAuthnState() == AuthnState.LOGGED_IN && idleTime <= TRANSMISSION_PERIOD * 1000) {
            SSOAuthzManager.Factory.get().sendUserActivity(idleTime / 1000);
        }
    }

    public static synchronized void stopActivityScheduler() {
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
    }
}
