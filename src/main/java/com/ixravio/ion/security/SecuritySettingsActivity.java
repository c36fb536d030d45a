/*
 * Builds the security settings screen from the current authentication response. Depending on
 * whether the user's PIN service is down, the user has no PIN, or the user has one, it removes the
 * create, change and remove PIN rows and footers that do not apply, and wires click listeners on
 * the remaining buttons. The debug-only PIN wizard and the feature-flagged biometric switch are
 * set up afterwards. If the response or its user is missing, onCreate returns before either, which
 * leaves biometricSwitch null. onResume re-checks the switch each time and either disables it or
 * installs a different listener from the one onCreate set.
 */
package com.ixravio.ion.security;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;

import app.security.listeners.CreatePinClickListener;
import app.security.listeners.DeletePinClickListener;
import app.security.listeners.BiometricPreferenceChangeListener;
import app.security.listeners.ChangePinClickListener;
import app.security.listeners.PinWizardClickListener;
import app.security.listeners.BiometricPreferenceCheckListener;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;

public class SecuritySettingsActivity extends IonAuthnActivity {
    private static final String TAG = SecuritySettingsActivity.class.getSimpleName();
    public static final int DEFAULT_STATE = 0;
    /**
     * Container that every remove helper calls removeView on; the early return in onCreate keeps
     * those helpers from running while it is null.
     */
    private LinearLayout securitySettingsView;
    private View createPINButton;
    private View changePINButton;
    private View removePINButton;
    private SwitchCompat biometricSwitch;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manage_security_settings);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.security_settings_title);
            actionBar.setIcon(android.R.color.transparent);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        securitySettingsView = findViewById(R.id.vw_security_settings);
        createPINButton = findViewById(R.id.btn_create_pin);
        changePINButton = findViewById(R.id.btn_change_pin);
        removePINButton = findViewById(R.id.btn_remove_pin);
        View pinWizardButton = findViewById(R.id.btn_pin_wizard);

        // Returning here also skips all listener wiring, so none of the buttons respond.
        if (securitySettingsView == null) {
            // Nothing to do if the view is missing
            return;
        }

        // The PIN information is comming from the AuthnResponse. If the PIN availability is not known because
        // the PIN Service is not avaible at the time the Authn flow, then hide the Create/Change/Remove PIN buttons
        if (IonAuthnSessionUtils.getAuthnResponse() != null && IonAuthnSessionUtils.getAuthnResponse().getUser() != null
                && IonAuthnSessionUtils.getAuthnResponse().getUser().isPinServiceDown()) {
            Logger.d(TAG, "PIN service unknown, removing create/change/remove PIN buttons");
            removeChangePIN();
            removeRemovePIN();
            removeCreatePIN();
        } else if (IonAuthnSessionUtils.getAuthnResponse() != null && IonAuthnSessionUtils.getAuthnResponse().getUser() != null
                && !IonAuthnSessionUtils.getAuthnResponse().getUser().hasPin()) {
            Logger.d(TAG, "User has no PIN, removing change/remove PIN buttons");
            removeChangePIN();
            removeRemovePIN();
            removePINServiceUnavailable();
            // findViewById gives null when the layout lacks the id, so each listener is attached
            // only to a button that exists.
            if (createPINButton != null) {
                createPINButton.setOnClickListener(new CreatePinClickListener(this));
            }
        } else if (IonAuthnSessionUtils.getAuthnResponse() != null && IonAuthnSessionUtils.getAuthnResponse().getUser() != null
                && IonAuthnSessionUtils.getAuthnResponse().getUser().hasPin()) {
            Logger.d(TAG, "User has  PIN, removing create PIN button");
            removeCreatePIN();
            removePINServiceUnavailable();
            if (changePINButton != null) {
                changePINButton.setOnClickListener(new ChangePinClickListener(this));
            }
            if (removePINButton != null) {
                removePINButton.setOnClickListener(new DeletePinClickListener(this));
            }
        } else {
            Logger.e(TAG, "Authn response or user null - authnResponse: " + IonAuthnSessionUtils.getAuthnResponse());
            return;
        }
        // Release builds drop the wizard row from the container; debug builds keep it and give it
        // a listener.
        if (!IonApplication.getInstance().isDebugBuild()) {
            securitySettingsView.removeView(pinWizardButton);
        } else if (pinWizardButton != null) { //if button present and we are debug
            pinWizardButton.setOnClickListener(new PinWizardClickListener(this));
        }

        if (IonAuthnSessionUtils.isFeatureEnabled("authn/android/enable_biometric_unlock")) {
            biometricSwitch = findViewById(R.id.biometric_unlock_switch);
            if (BiometricUtils.deviceHasBiometricAbility(getApplicationContext())
                    && BiometricUtils.hasBiometricsEnrolled(getApplicationContext())) {
                // The listener is attached before setChecked, so restoring the stored preference
                // notifies it if that changes the switch state.
                biometricSwitch.setOnCheckedChangeListener(BiometricPreferenceChangeListener.INSTANCE);
                biometricSwitch.setChecked(BiometricUtils.userBiometricPreference());

            } else {
                //disable button if biometrics not possible
                biometricSwitch.setEnabled(false);
                // Shows why the switch is disabled instead of hiding it.
                TextView deviceUnable = findViewById(R.id.biometric_unable_message);
                deviceUnable.setText(getString(R.string.biometric_device_cannot_support_message));
            }
        } else { //Feature flag disabled
            // INVISIBLE rather than GONE, so the biometric section keeps its space in the layout.
            findViewById(R.id.biometrics_text_view).setVisibility(View.INVISIBLE);
            findViewById(R.id.biometric_unlock_switch_setting).setVisibility(View.INVISIBLE);
            findViewById(R.id.biometrics_section_footer).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The action bar's up arrow behaves as back and consumes the event.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Remove the create pin button and its footer (vw_create_pin_footer)
     */
    private void removeCreatePIN() {

        // Footers are looked up by id on each call rather than cached like the buttons.
        final View createPINFooter = findViewById(R.id.vw_create_pin_footer);
        securitySettingsView.removeView(createPINButton);
        securitySettingsView.removeView(createPINFooter);
    }

    /**
     * Remove the change pin button and footer
     */
    private void removeChangePIN() {
        View changePINFooter = findViewById(R.id.vw_change_pin_footer);
        securitySettingsView.removeView(changePINButton);
        securitySettingsView.removeView(changePINFooter);
    }

    /**
     * Remove the remove pin button and footer
     */
    private void removeRemovePIN() {
        View removePINFooter = findViewById(R.id.vw_remove_pin_footer);
        securitySettingsView.removeView(removePINButton);
        securitySettingsView.removeView(removePINFooter);
    }

    /**
     * Remove the Pin Service Unavailable Button and Footer, this view is only shown if the pin service is down
     */
    private void removePINServiceUnavailable() {

        // Called in both PIN-known branches, so this row stays only when the service is down.
        final View pinServiceUnavailableFooter = findViewById(R.id.vw_pin_service_unavailable_footer);
        final View pinServiceUnavailable = findViewById(R.id.btn_pin_service_unavailable);
        securitySettingsView.removeView(pinServiceUnavailable);
        securitySettingsView.removeView(pinServiceUnavailableFooter);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The switch is looked up in onCreate only when the session has a response and a user.
        if (biometricSwitch != null && IonAuthnSessionUtils.isFeatureEnabled("authn/android/enable_biometric_unlock")) { //make sure feature flag is enabled
            final TextView deviceUnable = findViewById(R.id.biometric_unable_message);
            final User user = IonAuthnSessionUtils.getUser();
            // A null user does not disable the switch; only a user who is known to have no PIN
            // does, as do missing enrolment or missing hardware.
            if ((user != null && !user.hasPin()) || !BiometricUtils.hasBiometricsEnrolled(this)
                    || !BiometricUtils.deviceHasBiometricAbility(this)) {
                // The listener left from onCreate or the previous resume is still attached, so
                // unchecking here notifies it if the switch was on.
                biometricSwitch.setChecked(false);
                biometricSwitch.setEnabled(false);
                deviceUnable.setText(getString(R.string.biometric_device_cannot_support_message));
            } else {
                biometricSwitch.setEnabled(true);
                deviceUnable.setText("");
                // Replaces the change listener from onCreate with the check listener for the rest
                // of the activity's life, then restores the stored preference through it.
                biometricSwitch.setOnCheckedChangeListener(BiometricPreferenceCheckListener.INSTANCE);
                biometricSwitch.setChecked(BiometricUtils.userBiometricPreference());

            }
        }
    }

}
