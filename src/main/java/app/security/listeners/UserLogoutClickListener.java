/*
 * Dialog button listener on the login screen that starts a user-initiated logout through the
 * application's authentication manager, then finishes the login activity.
 */
package app.security.listeners;

import android.content.DialogInterface;

import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.LoginActivity;

public final class UserLogoutClickListener implements DialogInterface.OnClickListener {
    public final LoginActivity activity;

    public UserLogoutClickListener(final LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        final LoginActivity loginActivity = this.activity;
        IonAuthnApplication.getInstance().getAuthenticationManager().userInitiatedLogout(loginActivity);
        // The login activity is finished as soon as the logout call returns.
        loginActivity.finish();
    }
}
