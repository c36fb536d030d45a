package app.security.listeners.pin;

import android.content.DialogInterface;

import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.pin.PinEntryFragment;

/**
 * PinEntryUserLogoutListener is a click listener that is responsible for doing a full logout of
 * the user.
 */
public final class PinEntryUserLogoutListener implements DialogInterface.OnClickListener {

    public final PinEntryFragment fragment;

    public PinEntryUserLogoutListener(PinEntryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Goes through the factory-supplied manager rather than the application's, using the
        // fragment's activity at click time.
        AuthenticationManager.Factory.get().userInitiatedLogout(fragment.getIonActivity());
    }
}
