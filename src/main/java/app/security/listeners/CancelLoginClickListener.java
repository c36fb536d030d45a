/*
 * Cancels an SSO login from a dialog: logs the event, marks the activity's result as canceled with
 * no transition animation, and logs the user out. Auto-login is switched off only when no
 * authentication response is stored.
 */
package app.security.listeners;

import android.app.Activity;
import android.content.DialogInterface;

import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.security.SSOLoginActivity;
import com.ixravio.ion.session.IonAuthnSessionUtils;

import java.util.Objects;

public final class CancelLoginClickListener implements DialogInterface.OnClickListener {
    public final SSOLoginActivity activity;

    public CancelLoginClickListener(SSOLoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Activity loginActivity = this.activity;
        // Fails fast with a NullPointerException if the listener was built without an activity.
        Objects.requireNonNull(loginActivity);
        // The cancel event is logged before the result is set or logout starts.
        IonAuthnCheckpointLogger.logEvent(loginActivity, "CANCEL_LOGIN");
        loginActivity.setResult(Activity.RESULT_CANCELED);
        // Zero for both animation resources means no enter or exit animation plays.
        loginActivity.overridePendingTransition(0, 0);
        // With a stored authentication response the auto-login flag is left as it was; without one
        // it is cleared so login is not retried automatically.
        if (IonAuthnSessionUtils.getAuthnResponse() == null) {
            IonAuthnHelper.attemptAutoLogin = false;
        }
        // Logout goes through the application-wide authentication manager, with the login activity
        // as the context.
        IonAuthnApplication.getInstance().getAuthenticationManager().logout(loginActivity);
    }
}
