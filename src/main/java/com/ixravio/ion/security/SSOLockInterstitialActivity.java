/*
 * Shows the tenant's display name and the user's full name and username above a Continue button,
 * titled for re-authentication or a locked session depending on the intent action. The Continue
 * and emergency buttons hand off to listeners, and the outcome of that authentication returns
 * through onActivityResult, which finishes the screen on success. The overflow menu offers a
 * logout that the authentication manager carries out.
 */
package com.ixravio.ion.security;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import app.security.listeners.EmergencyBypassClickListener;
import app.security.listeners.SsoLoginClickListener;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;

import java.util.Objects;

/**
 * Transition activity before lock screen.
 * Presents user with username, domain, and a "Continue" button.
 */
public class SSOLockInterstitialActivity extends IonPlatformActivity {

    private static final String TAG = SSOLockInterstitialActivity.class.getSimpleName();
    public Button continueButton;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 203 with RESULT_OK passes the result to the caller before finishing. Any
        // other success finishes without setting a result, so the caller sees the default canceled
        // result. A failure keeps this screen open so the user can try again.
        if (resultCode == RESULT_OK && requestCode == 203) {
            // reauth
            Logger.d(TAG, "OnReauth case");
            setResult(resultCode);
            finish();
        } else if (resultCode == RESULT_OK) {
            Logger.d(TAG, "onActivityResult shows lock authentication success");
            finish();
        } else {
            Logger.d(TAG, "onActivityResult shows lock authentication failure");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locked_interstitial);
        forceOverflowMenu();

        // Only this exact action switches the title to re-authentication; any other or missing
        // action shows the session-locked title.
        boolean showAsReauth = Objects.equals(this.getIntent().getAction(), "com.ixravio.ion.security.REAUTHENTICATION_ACTION");

        // Show domain and user name
        TextView domainView = findViewById(R.id.inter_domain);
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
        domainView.setText(ProvisionedTenant.getDisplayName(tenant));

        TextView nameView = findViewById(R.id.inter_full_name);
        TextView usernameView = findViewById(R.id.inter_username);
        ProvisionedTenant.ProvisionedTenantUser provisionedUser = tenant != null ? tenant.user : null;
        // The provisioned names are used only when the tenant, its user and both names are all
        // present.
        if (tenant != null && provisionedUser != null && provisionedUser.fullName != null && provisionedUser.username != null) {
            nameView.setText(provisionedUser.fullName);
            usernameView.setText(provisionedUser.username);
        }

        // Otherwise the session user is shown, with the last name first in the full_name format;
        // with no session user the views keep their layout text.
        if (tenant == null || provisionedUser == null || provisionedUser.fullName == null || provisionedUser.username == null) {
            User sessionUser = IonAuthnSessionUtils.getUser();
            if (sessionUser != null) {
                nameView.setText(String.format(getString(R.string.full_name), sessionUser.getLastName(), sessionUser.getFirstName()));
                usernameView.setText(sessionUser.getUsername());
            }
        }

        continueButton = findViewById(R.id.inter_continue_button);
        continueButton.setOnClickListener(new SsoLoginClickListener(this));

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(showAsReauth ? getResources().getString(R.string.reauthentication_title) : getResources().getString(R.string.session_locked_title));
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        Button button = findViewById(R.id.inter_emergency_call_button);
        button.setOnClickListener(new EmergencyBypassClickListener(this));
        // INVISIBLE keeps the button's space in the layout, and the listener stays attached
        // whether or not the button is shown.
        if (IonAuthnHelper.isUnlockEmergencyBypassEnabled(this)) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.d(TAG, "onCreateOptionsMenu");

        getMenuInflater().inflate(R.menu.sso_interstitial_menu, menu);
        super.onCreateOptionsMenu(menu);
        // Returning true makes the menu display.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.d(TAG, "onOptionsItemSelected");

        // Logout goes through the authentication manager; any other item falls back to the parent
        // class.
        if (item.getItemId() == R.id.menu_item_logout) {
            IonAuthnApplication.getInstance().getAuthenticationManager().userInitiatedLogout(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
