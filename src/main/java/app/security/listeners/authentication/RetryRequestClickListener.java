/*
 * Retries a pending SSO JSON request against the activity captured at construction when a view is
 * clicked. SsoLogoutClickListener creates one and passes it to userInitiatedLogout so that the
 * request can be replayed after logout.
 */
package app.security.listeners.authentication;

import android.view.View;

import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.authentication.SSOAuthenticationManager;

/**
 * Click listener that retries the given request.
 */
public final class RetryRequestClickListener implements View.OnClickListener {
    public final SSOAuthenticationManager.SSOIonJsonRequest request;
    public final IonActivity activity;

    public RetryRequestClickListener(SSOAuthenticationManager.SSOIonJsonRequest request, IonActivity activity) {
        this.request = request;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        request.retry(activity);
    }
}
