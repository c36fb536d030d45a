package com.ixravio.ion.security;

/**
 * The activity lifecycle callbacks registered by {@link IonAuthnApplication}: the base tracking of
 * the current activity and of foreground/background changes. The background broadcast it sends
 * drives the application's SSO state tracking (IonAuthnApplication.appStateChangeReceiver).
 */
public class IonAuthnActivityLifecycleCallbacks extends IonActivityLifecycleCallbacks {

    public IonAuthnActivityLifecycleCallbacks(IonAuthnApplication application) {
        super(application);
    }
}
