/*
 * Builds the settings menu once the authenticated create hook runs. The current session's user
 * decides between a single create-PIN entry and the change and remove PIN entries. An about entry,
 * a lock entry (only with SSO enabled) and logout follow. The same label strings are handed to a
 * click listener alongside the list, and the action bar's up arrow is routed to the back action.
 */
package com.ixravio.android.orion;

import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.settings.menu.SettingsMenuClickListener;

import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.R;
import com.ixravio.ion.session.IonAuthnSessionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity providing the settings menu.
 */
@Deprecated
public class SettingsActivity extends IonAuthnActivity {

    @Override
    public void onAuthnCreate() {
        super.onAuthnCreate();

        // Set the content view to the settings list view.
        setContentView(R.layout.activity_settings);

        final ListView listView = findViewById(R.id.ionSettingsListView);

        final String createPinLabel = getString(R.string.pin_setup_create_pin_header);
        final String changePinLabel = getString(R.string.pin_setup_change_pin_header);
        final String deletePinLabel = getString(R.string.pin_setup_remove_pin_header);
        final String aboutLabel = getString(R.string.about_app_activity_title);
        final String lockLabel = getString(R.string.lock_session_option);
        final String logoutLabel = getString(R.string.logout);

        // Build a list of items to display in the list view.
        final List<String> settingsList = new ArrayList<>();
        // Create PIN is offered only when a session response with a user exists and that user has
        // no PIN. A missing response or a missing user falls through to the change and remove
        // entries.
        if (IonAuthnSessionUtils.getAuthnResponse() != null && IonAuthnSessionUtils.getAuthnResponse().getUser() != null && !IonAuthnSessionUtils.getAuthnResponse().getUser().hasPin()) {
            settingsList.add(createPinLabel);
        } else {
            settingsList.add(changePinLabel);
            settingsList.add(deletePinLabel);
        }
        settingsList.add(aboutLabel);
        // The lock entry is added only with SSO enabled, so the positions of the entries after
        // about differ between the two modes.
        if (IonAuthnApplication.isSSOEnabled()) {
            settingsList.add(lockLabel);
        }
        settingsList.add(logoutLabel);

        // All six labels are passed even when some of them are absent from the list built above.
        listView.setOnItemClickListener(new SettingsMenuClickListener(this, createPinLabel, changePinLabel, deletePinLabel, aboutLabel, lockLabel, logoutLabel));
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, settingsList));

        // set the back button on the action bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle pressing the back button which is a special action menu item.
        if (item.getItemId() == android.R.id.home) {
            // The home item is the up arrow enabled in onAuthnCreate; it is treated as a back
            // press and consumed by returning true.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
