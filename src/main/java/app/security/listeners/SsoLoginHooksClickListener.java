package app.security.listeners;

import android.content.DialogInterface;

import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.security.SSOLoginManager;
import com.ixravio.ion.util.UIExecutor;

/**
 * Runs the pre-login hooks when clicked, then resumes SSO login for the username captured at
 * construction.
 */
public final class SsoLoginHooksClickListener implements DialogInterface.OnClickListener {
    public final IonActivity activity;
    public final String username;

    public SsoLoginHooksClickListener(IonActivity ionActivity, String username) {
        this.activity = ionActivity;
        this.username = username;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        IonActivity ionActivity = this.activity;
        String username = this.username;
        // Continue the login on the UI thread once the pre-login hooks are done
        IonAuthnHelper.executePreLoginHooks().addListener(() -> SSOLoginManager.openLoginPage(ionActivity, username), new UIExecutor());
    }
}
