/*
 * Starts reauthentication when a dialog button is clicked, using the fragment's activity and the
 * factory's authentication manager as they are at click time. Its call is identical to the one in
 * PinEntryReauthListener.
 */
package app.security.listeners.pin;

import android.content.DialogInterface;

import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.pin.PinEntryFragment;

/**
 * PinEntryRetryReauthListener is a click listener that starts reauthentication of the user again.
 */
public final class PinEntryRetryReauthListener implements DialogInterface.OnClickListener {

    public final PinEntryFragment fragment;

    public PinEntryRetryReauthListener(PinEntryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Null is always passed as the second argument.
        AuthenticationManager.Factory.get().startReauthentication(fragment.getIonActivity(), null);
    }
}
