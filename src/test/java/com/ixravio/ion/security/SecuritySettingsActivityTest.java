package com.ixravio.ion.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixravio.ion.security.authentication.pin.PinCreateWizardActivity;
import com.ixravio.ion.security.authentication.pin.PinEntryActivity;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Screen;

import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import standin.SignInServer;

/**
 * Which parts the security settings screen shows: for bob (no PIN) only Create PIN; with the PIN service down
 * at sign-in none of the PIN buttons but the notice; with the biometric feature flag off no biometric section; with
 * a session without a user it opens and hands over to the login.
 */
public class SecuritySettingsActivityTest extends AppTest {

    @Before
    public void biometricFeatureOff() throws Exception {
        Path data = Files.createTempFile("signin-data", ".json");
        String json = new String(Files.readAllBytes(SignInServer.DEFAULT_DATA_FILE), StandardCharsets.UTF_8);
        Files.write(data, json.replace("\"authn/android/enable_biometric_unlock\": true",
                "\"authn/android/enable_biometric_unlock\": false").getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = SignInServer.start(data);
    }

    @Test
    public void partsFollowThePinStateAndTheFeatureFlag() throws Exception {
        Flows.signedIn(driver, browser, "CLINIC-OPEN", "bob", "bob-pass");
        Screen.withText(driver.waitFor(PinCreateWizardActivity.class), "Not now").performClick();
        driver.settle();

        List<String> shown = Screen.texts(open());
        assertTrue(shown.toString(), shown.contains("Create PIN"));
        assertFalse(shown.contains("Change PIN") || shown.contains("Remove PIN") || shown.contains("PIN settings unavailable"));
        assertFalse(shown.contains("Biometrics") || shown.contains("Unlock with biometrics"));
        Screen.withText(driver.top(), "Create PIN").performClick();
        driver.waitFor(PinEntryActivity.class);
        driver.top().onBackPressed();
        driver.settle();

        // What a sign-in answer with the PIN service down leaves in the session (the stand-in never answers so).
        IonAuthnSessionUtils.getUser().setPinServiceDown(true);
        shown = Screen.texts(open());
        assertTrue(shown.toString(), shown.contains("PIN settings unavailable"));
        assertFalse(shown.contains("Create PIN") || shown.contains("Change PIN") || shown.contains("Remove PIN"));

        // What a session check answered without a user object leaves, with the biometric flag on.
        JsonObject session = new Gson().toJsonTree(IonAuthnSessionUtils.getAuthnResponse()).getAsJsonObject();
        session.remove("user");
        session.getAsJsonObject("features").addProperty("authn/android/enable_biometric_unlock", true);
        IonAuthnSessionUtils.setAuthnResponse(IonApplication.getInstance(), new Gson().fromJson(session, AuthnResponse.class));
        driver.start(new Intent(IonApplication.getInstance(), SecuritySettingsActivity.class));
        driver.waitFor(LoginActivity.class);   // such a session signs in again
    }

    private SecuritySettingsActivity open() {
        driver.start(new Intent(IonApplication.getInstance(), SecuritySettingsActivity.class));
        return driver.waitFor(SecuritySettingsActivity.class);
    }
}
