package com.ixravio.ion.security.authentication.pin;

import android.os.Bundle;

import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.security.R;

/**
 * Screen for creating or changing the PIN of the signed-in user: hosts {@link PinEntryFragment}
 * in the flow that PinManager set before starting it (PinCreate or PinChange). The fragment
 * finishes it when the PIN has been saved.
 */
public class PinEntryActivity extends IonAuthnActivity {
    private static final String TAG = PinEntryActivity.class.getSimpleName();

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

    /**
     * Runs once the signed-in session is confirmed on each resume; the fragment's views exist by
     * then (they are created at onStart).
     */
    @Override
    public void onAuthnResume() {
        super.onAuthnResume();
        if (pinEntryFragment.getView() != null) {
            pinEntryFragment.setupDialog();
        }
    }
}
