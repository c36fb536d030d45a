/*
 * Base fragment that lets secured requests through only after authentication succeeds. On create,
 * start and resume it checks the AuthenticationManager taken from its host IonAuthnActivity. On
 * success it calls onAuthnCreate once, onAuthnStart once per start and onAuthnResume on each
 * resume. Otherwise it asks the manager to enforce security through the host. The host must be an
 * IonAuthnActivity, which onAttach enforces, and only the RESUME stage leaves requests allowed.
 */
package com.ixravio.ion.security;

import android.content.Context;
import android.os.Bundle;

import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.security.authentication.AuthenticationManager;

public abstract class IonAuthnFragment extends IonFragment {
    /**
     * Declaration order matters, because runAuthnLifeCycle compares ordinals: CREATE < START <
     * RESUME.
     */
    public enum State {
        CREATE,
        START,
        RESUME
    }

    private AuthenticationManager authenticationManager;

    private IonAuthnActivity ionAuthnActivity;

    private boolean authenticated = false;

    private boolean authnCreate = false;

    private boolean authnStart = false;

    private void runAuthnLifeCycle(State state) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            final boolean isLoggedIn = authenticationManager.isLoggedIn();

            // Proceeds when logged in, or when the host overrides unlock and the state is
            // PIN_REQUIRED or REAUTH_REQUIRED.
            if (isLoggedIn || (ionAuthnActivity.isOverrideUnlock()
                    && (authenticationManager.getAuthnState() == AuthnState.PIN_REQUIRED
                    || authenticationManager.getAuthnState() == AuthnState.REAUTH_REQUIRED))) {

                if (isLoggedIn) {
                    // Record user activity for the hosting activity.
                    authenticationManager.setUserActivity(getActivity());
                }

                // Set to true to allow validation check for secured request to go through.
                authenticated = true;

                // authnCreate is never reset here, so onAuthnCreate runs at most once per fragment
                // instance.
                if (!authnCreate) {
                    authnCreate = true;
                    onAuthnCreate();
                }

                // With START, the create hook runs if needed, then onAuthnStart, and authenticated
                // goes back to false. A later RESUME finds authnStart already true and only calls
                // onAuthnResume.
                if (state.ordinal() >= State.START.ordinal() && !authnStart) {
                    authnStart = true;
                    onAuthnStart();
                }

                if (state.ordinal() >= State.RESUME.ordinal()) {
                    onAuthnResume();
                } else {
                    // Only RESUME leaves authenticated true, so addRequest throws before the
                    // fragment resumes.
                    authenticated = false;
                }
            } else {
                // Security is enforced through the hosting activity.
                authenticationManager.enforceSecurity(ionAuthnActivity);
                authenticated = false;
            }
        } else {
            authenticated = false;
        }
    }

    @Override
    public final <T,S extends CernRequest<T>> S addRequest(S request) {
        // Final, so subclasses cannot skip this check; unauthenticated calls throw
        // IllegalStateException.
        if (authenticated) {
            return super.addRequest(request);
        }

        throw new IllegalStateException("Cannot add secured request to queue until onAuthenticated is called!");
    }

    @Override
    public void onAttach(final Context context) {
        // Any other host is rejected before super.onAttach runs.
        if (context instanceof IonAuthnActivity) {
            ionAuthnActivity = (IonAuthnActivity) context;
            authenticationManager= ionAuthnActivity.getAuthenticationManager();
        } else {
            throw new IllegalStateException(
                    "IonAuthnFragment requires that its activity be an instance of IonAuthnActivity");
        }
        super.onAttach(context);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAuthnCreate is only called once authentication succeeds.
        runAuthnLifeCycle(State.CREATE);
    }

    @Override
    public void onDetach() {
        authenticationManager = null;
        ionAuthnActivity = null;
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared on pause; the next RESUME sets it again if the checks pass.
        authenticated = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        runAuthnLifeCycle(State.RESUME);
    }

    @Override
    public void onStart() {
        super.onStart();
        runAuthnLifeCycle(State.START);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Reset so that the next start calls onAuthnStart again.
        authnStart = false;
    }

    public void onAuthnCreate() {

    }

    public void onAuthnResume() {

    }

    public void onAuthnStart() {

    }
}
