/*
 * Shows a session-ended screen and sends the user back to the main activity, either when they pick
 * the login menu item or, for a logout not started by the user, automatically two seconds after
 * each resume. The last tenant passed in the launching intent is shown when present.
 * scheduleSystemLogIn creates the scheduler and onPause shuts it down, so the automatic return
 * fires only if the activity stays resumed for the whole wait.
 */
package com.ixravio.ion.security;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.ixravio.ion.log.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SSOSessionEndActivity extends IonActivity {
    private static final String TAG = SSOSessionEndActivity.class.getSimpleName();

    /**
     * Wait in seconds, because the schedule call pairs it with TimeUnit.SECONDS.
     */
    private static final int SYSTEM_WAIT_PERIOD = 2;

    public static final String USER_INITIATED_EXTRA = "USER_INITIATED_EXTRA";
    public static final String LAST_TENANT_EXTRA = "LAST_TENANT_EXTRA";

    public ScheduledExecutorService scheduler = null;

    public boolean userInitiatedLogout;

    /**
     * Uses the application context because, when scheduled, this runs on the scheduler's
     * background thread rather than the UI thread.
     */
    private void finishSession() {
        IonAuthnHelper.launchMainActivity(IonAuthnApplication.getInstance().getApplicationContext(), false);
        finish();
    }

    private void scheduleSystemLogIn() {

        // Created on each resume and shut down on pause.
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }
        // use system wait period
        scheduler.schedule(this::finishSession, SYSTEM_WAIT_PERIOD, TimeUnit.SECONDS);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_ended);
        forceOverflowMenu();

        // A missing extra defaults to false, so the screen is treated as a system logout and the
        // automatic return is scheduled.
        userInitiatedLogout = getIntent().getBooleanExtra(USER_INITIATED_EXTRA, false);
        String lastTenant = getIntent().getStringExtra(LAST_TENANT_EXTRA);
        if (lastTenant != null) {
            ((TextView) findViewById(R.id.logout_domain)).setText(lastTenant);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.d(TAG, "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.sso_session_end_menu, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.d(TAG, "onOptionsItemSelected");
        if (item.getItemId() == R.id.menu_session_end_item_login) {
            finishSession();
        }
        // The login item still falls through to the superclass after finishSession has already
        // called finish().
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!userInitiatedLogout) {
            scheduleSystemLogIn();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pending return is dropped with its thread; the next resume schedules it again.
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }
}
