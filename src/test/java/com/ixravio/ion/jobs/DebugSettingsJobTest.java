package com.ixravio.ion.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.operations.IonAuthnCheckpointService;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.R;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.TestBuildSettings;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The debug settings of a debug build (enableDebugSettings on): the launcher shortcut to the settings screen,
 * and what the screen sets taking effect at the next start. The next start is played by running the
 * application's onCreate again (the settings live in the preferences, which outlive the process).
 */
@Config(application = DebugSettingsJobTest.DebugBuild.class)
public class DebugSettingsJobTest extends AppTest {

    /** The app as a debug build starts. */
    public static class DebugBuild extends IonAuthnApplication {
        @Override
        public BuildSettings getBuildSettings() {
            if (!(buildSettings instanceof TestBuildSettings)) {
                buildSettings = new TestBuildSettings(this, "enableDebugSettings", "true");
            }
            return buildSettings;
        }
    }

    private final IonAuthnApplication app = IonAuthnApplication.getInstance();
    private final ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);

    @Test
    public void customBaseUrlFromTheShortcutsScreenIsUsedAfterTheNextStart() {
        Activity settings = openFromShortcut();
        ((EditText) settings.findViewById(R.id.debug_base_url)).setText("http://127.0.0.1:8479 ");
        driver.finishAll();
        assertNotEquals("http://127.0.0.1:8479", app.getBaseUrl());   // not before the next start

        nextStart();
        assertEquals("http://127.0.0.1:8479", app.getBaseUrl());
    }

    @Test
    public void theShortcutIsMadeOnlyAtTheFirstStart() {
        List<ShortcutInfo> made = shortcuts.getDynamicShortcuts();
        assertEquals(1, made.size());
        assertEquals("Debug Settings", made.get(0).getShortLabel().toString());

        shortcuts.removeAllDynamicShortcuts();   // the user removes it
        nextStart();
        assertEquals(0, shortcuts.getDynamicShortcuts().size());
    }

    @Test
    public void checkpointAndReportServicesFollowTheSwitches() {
        driver.launch();
        assertTrue(driver.runServices() > 0);   // both on by default

        Activity settings = openFromShortcut();
        ((CompoundButton) settings.findViewById(R.id.debug_checkpoints)).setChecked(false);
        ((CompoundButton) settings.findViewById(R.id.debug_error_reporting)).setChecked(false);
        driver.finishAll();
        nextStart();
        driver.launch();
        app.reporter.log.flush(app);

        assertEquals(0, driver.runServices());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, IonAuthnCheckpointService.class)));
    }

    private Activity openFromShortcut() {
        Intent intent = shortcuts.getDynamicShortcuts().get(0).getIntent();
        return driver.start(intent);
    }

    private void nextStart() {
        driver.finishAll();
        app.onCreate();
    }
}
