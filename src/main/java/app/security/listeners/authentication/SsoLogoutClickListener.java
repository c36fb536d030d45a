package app.security.listeners.authentication;

import android.content.DialogInterface;

import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.SSOAuthenticationManager;

/**
 * Click listener that logs the user out, passing a retry listener when the request's
 * authentication manager is an SSO one.
 */
public final class SsoLogoutClickListener implements DialogInterface.OnClickListener {
    public final SSOAuthenticationManager.SSOIonJsonRequest request;
    public final IonActivity activity;

    public SsoLogoutClickListener(SSOAuthenticationManager.SSOIonJsonRequest request, IonActivity activity) {
        this.request = request;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The user chose to log out, so stop attempting auto login
        IonAuthnHelper.attemptAutoLogin = false;

        // Only an SSOAuthenticationManager accepts a retry listener, so only that path can retry
        // this request after logout.
        AuthenticationManager authenticationManager = request.authenticationManager;
        if (authenticationManager instanceof SSOAuthenticationManager) {
            // Pass a listener that retries this request
            RetryRequestClickListener retryListener = new RetryRequestClickListener(request, activity);
            ((SSOAuthenticationManager) authenticationManager).userInitiatedLogout(activity, retryListener);
        } else {
            // Any other manager gets the plain logout, with no retry listener attached.
            authenticationManager.userInitiatedLogout(activity);
        }
    }
}
