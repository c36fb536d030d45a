package app.security.listeners.authentication;

import android.content.DialogInterface;

import com.ixravio.ion.security.authentication.SSOAuthenticationManager;

/**
 * Click listener for the retry button. Retries the same request with its own activity.
 */
public final class SsoRetryClickListener implements DialogInterface.OnClickListener {
    public final SSOAuthenticationManager.SSOIonJsonRequest request;

    public SsoRetryClickListener(SSOAuthenticationManager.SSOIonJsonRequest request) {
        this.request = request;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Uses the request's own ionActivity field, unlike RetryRequestClickListener, which takes
        // a separately supplied activity.
        request.retry(request.ionActivity);
    }
}
