/*
 * Offers to turn on biometric unlock, with text and a single button that depend on whether
 * biometrics are enrolled. With enrollment the button gets BiometricCreateClickListener; without
 * it, the button gets MoreInfoClickListener. The skip menu item clears the reminder preference and
 * closes the screen.
 */
package com.ixravio.ion.security.authentication.biometrics;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import app.security.listeners.biometric.BiometricCreateClickListener;
import app.security.listeners.biometric.MoreInfoClickListener;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.R;

/**
 *  An activity that allows user to turn biometric unlocking on.
 */
public class BiometricCreateWizardActivity extends IonActivity {

    private static final String TAG = BiometricCreateWizardActivity.class.getSimpleName();
    private static final String ANDROID_HELP_URL = "https://support.google.com/android/?hl=en#topic=7313011";

    /**
     * Delegates to BiometricUtils, which counts every status as enrolled except no hardware and
     * none enrolled.
     */
    public boolean hasBiometricsEnrolled() {
        return BiometricUtils.hasBiometricsEnrolled(this);
    }

    /**
     * The same button id serves both roles. Enrollment is checked only when this runs, from
     * onCreate, so enrolling while the screen stays open changes nothing unless layoutView is
     * called again.
     */
    public void layoutView() {
        setContentView(R.layout.activity_biometric_create_wizard);
        setTitle(R.string.biometric_setup_title);

        TextView biometricInstructions = findViewById(R.id.biometric_information);
        Button button = findViewById(R.id.removeFingerprintButton);

        if (hasBiometricsEnrolled()) {
            biometricInstructions.setText(getString(R.string.biometric_setup_create_biometric_message));
            button.setText(getString(R.string.biometric_create_button));
            button.setOnClickListener(new BiometricCreateClickListener(this));
        } else {
            biometricInstructions.setText(getString(R.string.biometric_create_help_message));
            button.setText(getString(R.string.more_information_button));
            button.setOnClickListener(new MoreInfoClickListener(this));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.d(TAG, "onCreateOptionsMenu");
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.biometric_skip_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.d(TAG, "onOptionsItemSelected");
        // Clearing the reminder makes BiometricUtils.remindForBiometric false, so
        // IonBiometricManager.startBiometricWizard stops launching this wizard until the reminder
        // is set back to true. super is still called for every item.
        if (item.getItemId() == R.id.biometric_skip_menu) {
            BiometricUtils.setRemindForBiometric(false);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
