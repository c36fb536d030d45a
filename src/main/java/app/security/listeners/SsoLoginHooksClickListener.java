package app.security.listeners;

import android.content.DialogInterface;

import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.security.SSOLoginManager;
import com.ixravio.ion.util.UIExecutor;

/**
 * Runs the pre-login hooks when clicked, then resumes SSO login with the login URL captured at
 * construction.
 */
public final class SsoLoginHooksClickListener implements DialogInterface.OnClickListener {
    public final IonActivity activity;
    public final String loginUrl;

    public SsoLoginHooksClickListener(IonActivity ionActivity, String loginUrl) {
        this.activity = ionActivity;
        this.loginUrl = loginUrl;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        IonActivity ionActivity = this.activity;
        String loginUrl = this.loginUrl;
        // Continue the login on the UI thread once the pre-login hooks are done
        IonAuthnHelper.executePreLoginHooks().addListener(() -> SSOLoginManager.openLoginPage(ionActivity, loginUrl), new UIExecutor());
    }
}
