package com.ixravio.ion.security;

/**
 * Base of the gate screens (lock interstitial and the like): an authenticated activity that the
 * authentication managers never cover with the splash and never start an unlock from, because the
 * screen itself is the way to unlock.
 */
public abstract class IonPlatformActivity extends IonAuthnActivity {
}
