/*
 * Leaves the app after a failed version check: closes the activity, switches off auto-login, then
 * logs out.
 */
package app.security.listeners;

import android.content.DialogInterface;

import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.security.authentication.AuthenticationManager;

public final class VersionCheckLogoutListener implements DialogInterface.OnClickListener {
    public final IonActivity activity;

    public VersionCheckLogoutListener(IonActivity ionActivity) {
        this.activity = ionActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        IonActivity ionActivity = this.activity;
        // finish() runs first, so the activity is already finishing when logout starts.
        ionActivity.finish();
        // Cleared before logout, so the flag is already false once logout runs.
        IonAuthnHelper.attemptAutoLogin = false;
        AuthenticationManager.Factory.get().logout(ionActivity);
    }
}
