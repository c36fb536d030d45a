/*
 * Sends the emergency bypass broadcast when a view is clicked. IonAuthnHelper builds the intent
 * from the fragment's activity, and that same activity sends it.
 */
package app.security.listeners.pin;

import android.view.View;

import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.security.authentication.pin.PinEntryFragment;

/**
 * This listener sends the unlock emergency bypass broadcast.
 */
public final class PinEntryEmergencyBypassListener implements View.OnClickListener {

    public final PinEntryFragment fragment;

    public PinEntryEmergencyBypassListener(PinEntryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // The fragment's activity is read at click time, not at construction.
        fragment.getIonActivity().sendBroadcast(IonAuthnHelper.createUnlockEmergencyBypassIntent(fragment.getIonActivity()));
    }
}
