/*
 * Click handler on the SSO lock interstitial screen that starts an SSO login from that activity.
 */
package app.security.listeners;

import android.view.View;

import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.SSOLockInterstitialActivity;
import com.ixravio.ion.security.authentication.SSOAuthenticationManager;

public final class SsoLoginClickListener implements View.OnClickListener {

    public final SSOLockInterstitialActivity activity;

    public SsoLoginClickListener(final SSOLockInterstitialActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        // The cast requires the application's authentication manager to be an
        // SSOAuthenticationManager; any other manager makes this line throw ClassCastException.
        final SSOAuthenticationManager authenticationManager = (SSOAuthenticationManager) IonAuthnApplication.getInstance().getAuthenticationManager();
        authenticationManager.startLogin(activity, 203, null, true, false);
    }
}
