/*
 * Starts reauthentication from PIN entry when a dialog button is clicked. It uses the activity the
 * fragment holds at click time and the authentication manager the factory returns.
 */
package app.security.listeners.pin;

import android.content.DialogInterface;

import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.pin.PinEntryFragment;

/**
 * PinEntryReauthListener is a click listener that starts reauthentication of the user.
 */
public final class PinEntryReauthListener implements DialogInterface.OnClickListener {

    public final PinEntryFragment fragment;

    public PinEntryReauthListener(PinEntryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The second argument is null, and the button index is ignored.
        AuthenticationManager.Factory.get().startReauthentication(fragment.getIonActivity(), null);
    }
}
