/*
 * Runs the logout follow-up over two resumes: the first reads the intent and opens the follow-up
 * URL through SSOLoginManager.finishLogout, and a later resume either logs out the client only or
 * finishes.
 */
package com.ixravio.ion.security;

import android.content.Intent;

import app.text.TextHelper;

import com.ixravio.ion.log.Logger;

public class SSOLogoutActivity extends IonActivity {
    public static final String LOGOUT_EXTRA = TextHelper.appendClassName(LoginActivity.class, new StringBuilder(), ".FOLLOWUP_URL");
    public static final String LOGOUT_EXTRA_CLIENT = TextHelper.appendClassName(LoginActivity.class, new StringBuilder(), ".LOGOUT_CLIENT");
    private static final String TAG = SSOLogoutActivity.class.getSimpleName();
    /**
     * Read from the intent on the first resume and acted on at the next one.
     */
    private boolean doClientLogout = false;

    @Override
    public void onResume() {
        Logger.d(TAG, "onResume");
        super.onResume();
        // Reached on a later resume, once the intent has set the flag.
        if (this.doClientLogout) {
            IonAuthnApplication.getInstance().getAuthenticationManager().logoutClientOnly(this);
            finish();
            return;
        }
        Intent i = getIntent();
        if (i != null) {
            String followup = i.getStringExtra(LOGOUT_EXTRA);
            this.doClientLogout = i.getBooleanExtra(LOGOUT_EXTRA_CLIENT, false);
            // The intent is cleared so later resumes do not replay the follow-up. With no intent
            // and no client-logout flag, the activity finishes.
            setIntent(null);
            if (followup != null) {
                SSOLoginManager.finishLogout(this, followup);
                return;
            }
            // Without a follow-up URL, the activity stays open until its next resume.
            return;
        }
        finish();
    }

    @Override
    public void onStart() {
        Logger.d(TAG, "onStart");
        super.onStart();
    }
}
