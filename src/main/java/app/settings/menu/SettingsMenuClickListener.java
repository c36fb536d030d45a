/*
 * Runs the settings menu item that was tapped. The choice is made by matching the row's displayed
 * text against six labels given at construction, not by position or id. PIN actions and lock then
 * close the settings screen; about and logout leave it open.
 */
package app.settings.menu;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ixravio.android.orion.SettingsActivity;
import com.ixravio.ion.security.AboutAppActivity;
import com.ixravio.ion.security.authentication.pin.PinManager;

import java.util.Objects;

public final class SettingsMenuClickListener implements AdapterView.OnItemClickListener {
    public final String aboutLabel;
    public final String changePinLabel;
    public final String createPinLabel;
    public final String deletePinLabel;
    public final String lockLabel;
    public final String logoutLabel;
    public final SettingsActivity settingsActivity;

    public SettingsMenuClickListener(SettingsActivity settingsActivity, String createPinLabel, String changePinLabel, String deletePinLabel, String aboutLabel, String lockLabel, String logoutLabel) {
        this.settingsActivity = settingsActivity;
        this.createPinLabel = createPinLabel;
        this.changePinLabel = changePinLabel;
        this.deletePinLabel = deletePinLabel;
        this.aboutLabel = aboutLabel;
        this.lockLabel = lockLabel;
        this.logoutLabel = logoutLabel;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // Fails on the first tap if the listener has no settings activity.
        Objects.requireNonNull(settingsActivity);
        // The row view must hold a TextView with id android.R.id.text1; otherwise this throws
        // before any action.
        String label = ((TextView) view.findViewById(android.R.id.text1)).getText().toString();
        // Defaults to closing settings, so a label that matches none of the six closes the screen
        // without doing anything else.
        boolean finishSettings = true;
        // Labels are tested in this order and the first equal one wins, so if two labels share
        // text, the later action can never run.
        if (label.equals(createPinLabel)) {
            PinManager.Factory.get().startCreatePin(settingsActivity);
        } else if (label.equals(changePinLabel)) {
            PinManager.Factory.get().startChangePin(settingsActivity);
        } else if (label.equals(deletePinLabel)) {
            PinManager.Factory.get().startDeletePin(settingsActivity);
        } else if (label.equals(aboutLabel)) {
            // About opens on top of settings, so settings stays open for the back button.
            settingsActivity.startActivity(new Intent(settingsActivity, AboutAppActivity.class));
            finishSettings = false;
        } else if (label.equals(lockLabel)) {
            settingsActivity.getAuthenticationManager().lockSession(settingsActivity);
        } else if (label.equals(logoutLabel)) {
            // Settings is not closed here; the logout call handles what comes next.
            settingsActivity.getAuthenticationManager().userInitiatedLogout(settingsActivity);
            finishSettings = false;
        }
        // For example, tapping the row reading changePinLabel starts the PIN change and then
        // finishes settings.
        if (finishSettings) {
            settingsActivity.finish();
        }
    }
}
