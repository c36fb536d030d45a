package com.ixravio.ion.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ShortcutManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.DelaySimulatingStack;
import com.ixravio.ion.request.security.RecordingExecutorDelivery;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.DebugModeSettingsActivity;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.IonSessionHelper;
import com.ixravio.ion.security.R;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Screen;
import com.ixravio.ion.testing.TestBuildSettings;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Debug traffic recording and mock mode: a session recorded with "Record network traffic" on is played back
 * with "Mock mode" on, the server gone. The next start is played by running the application's onCreate again
 * (the settings and recordings outlive the process).
 */
@Config(application = TrafficRecordingJobTest.DevBuild.class)
public class TrafficRecordingJobTest extends AppTest {

    /**
     * The app as a debug build of a dev package starts. The app records traffic only when its package names a dev
     * build (staging, sandbox, dev: getNonMockQueue); this package does not, so this build makes the queue such a
     * build makes when recording is on.
     */
    public static class DevBuild extends IonAuthnApplication {
        @Override
        public BuildSettings getBuildSettings() {
            if (!(buildSettings instanceof TestBuildSettings)) {
                buildSettings = new TestBuildSettings(this, "enableDebugSettings", "true");
            }
            return buildSettings;
        }

        @Override
        public synchronized RequestQueue getQueue() {
            if (queue == null && !isMockMode() && DebugModeSettingsActivity.recordTransactions(this)) {
                queue = CernVolley.newRequestQueue(this,
                        new RecordingExecutorDelivery(new Handler(Looper.getMainLooper()), recordings().getPath() + "/"),
                        new DelaySimulatingStack(null));
            }
            return super.getQueue();
        }

        static File recordings() {
            return new File(Environment.getExternalStorageDirectory(), PreferenceManager.getDefaultSharedPreferences(
                    getInstance()).getString(DebugModeSettingsActivity.TRANSACTIONS_DIRECTORY_KEY, "IxravioTraffic"));
        }
    }

    private final IonAuthnApplication app = IonAuthnApplication.getInstance();
    private final List<String> checks = new ArrayList<>();

    @Test
    public void aRecordedSessionIsPlayedBackInMockModeWithoutTheServer() throws Exception {
        Activity settings = openDebugSettings();
        ((CompoundButton) settings.findViewById(R.id.debug_record_transactions)).setChecked(true);
        nextStart();
        Flows.signedIn(driver, browser, "CLINIC-OPEN", "alice", "alice-pass");
        checkSession();   // as the app does when the user comes back to a locked session: recorded too
        assertTrue(new File(DevBuild.recordings(), "authn/session/GET").isFile());
        assertTrue(new File(DevBuild.recordings(), "devices/claim/access_codes/CLINIC-OPEN/POST.request").isFile());

        settings = openDebugSettings();
        ((CompoundButton) settings.findViewById(R.id.debug_mock_mode)).setChecked(true);
        // the mock tenant has no region, so the app's requests need a base URL
        ((EditText) settings.findViewById(R.id.debug_base_url)).setText(server.baseUrl(true));
        server.stop();
        nextStart();

        assertEquals("Mock", IonAuthnSessionUtils.getTenantInfo().tenantDisplay);
        assertEquals("alice", IonAuthnSessionUtils.getUser().getUsername());
        assertEquals(AuthnState.LOGGED_IN, app.getAuthnState());
        Activity shown = driver.launch();   // signed in, no login
        assertTrue(Screen.texts(shown).toString(), Screen.texts(shown).contains("Log out"));
        checkSession();   // answered from the recording
        assertEquals(List.of("valid", "valid"), checks);
    }

    private Activity openDebugSettings() {
        driver.finishAll();
        return driver.start(app.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getIntent());
    }

    private void checkSession() {
        int before = checks.size();
        IonSessionHelper.checkSession(null, new SessionCheckHandler() {
            @Override
            public boolean onFailure() {
                checks.add("failed");
                return false;
            }

            @Override
            public void onSuccess(Status status) {
                checks.add("valid");
            }
        });
        driver.waitUntil("the session check", () -> checks.size() > before);
    }

    private void nextStart() {
        driver.finishAll();
        app.onCreate();
    }
}
