package com.ixravio.ion.security.authentication.pin;

import android.os.Bundle;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonPlatformActivity;
import com.ixravio.ion.security.R;

/**
 * The PIN lock screen: hosts {@link PinEntryFragment} in the PinUnlock flow, which PinManager sets
 * before starting it (with OVERRIDE_UNLOCK, so it may run while the session is locked).
 * <p>
 * It is a platform activity, so the authentication managers neither cover it with the splash nor
 * start another unlock from it; a successful unlock finishes it. Back offers to log out instead of
 * returning to the locked screens.
 */
public class PinUnlockActivity extends IonPlatformActivity {
    private static final String TAG = PinUnlockActivity.class.getSimpleName();

    private static final String PIN_FRAGMENT_TAG = "PinEntryFragment";

    private PinEntryFragment pinEntryFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_entry);

        // After a configuration change the fragment manager brings the fragment back itself.
        pinEntryFragment = (PinEntryFragment) getSupportFragmentManager().findFragmentByTag(PIN_FRAGMENT_TAG);
        if (pinEntryFragment == null) {
            pinEntryFragment = new PinEntryFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.pin_fragment_container, pinEntryFragment, PIN_FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment's views exist from onStart on; setupDialog fills in the user and clears
        // the entry (or finishes this screen when there is no user any more).
        if (!isFinishing() && pinEntryFragment.getView() != null) {
            pinEntryFragment.setupDialog();
        }
    }

    @Override
    public void onBackPressed() {
        Logger.d(TAG, "Back pressed on the PIN lock screen");
        pinEntryFragment.showLogoutDialog();
    }
}
