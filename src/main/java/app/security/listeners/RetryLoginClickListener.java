/*
 * Restarts a failed SSO login from a dialog button, keeping the activity's unlocking mode.
 */
package app.security.listeners;

import android.content.DialogInterface;

import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.security.SSOLoginActivity;
import com.ixravio.ion.security.SSOLoginManager;

public final class RetryLoginClickListener implements DialogInterface.OnClickListener {
    public final SSOLoginActivity activity;

    public RetryLoginClickListener(SSOLoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SSOLoginActivity loginActivity = this.activity;
        // After this getIntent() returns null, so the retry does not run with the intent the
        // activity was started with.
        loginActivity.setIntent(null);
        // The retry event is logged before the new login begins.
        IonAuthnCheckpointLogger.logEvent(loginActivity, "SECURITY_USER_RETRY_FAILED_LOGIN");
        // Passes the activity's unlocking flag so the new attempt keeps the same mode, unlock or
        // login, as the failed one.
        SSOLoginManager.startLogin(loginActivity, loginActivity.unlocking);
    }
}
