package app.security.listeners.pin;

import android.content.DialogInterface;

import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.security.authentication.pin.PinEntryFragment;

/**
 * PinEntryCancelLogoutListener is a click listener that is responsible for logging a checkpoint event which tracks
 * user opting to cancel logout.
 */
public final class PinEntryCancelLogoutListener implements DialogInterface.OnClickListener {

    public final PinEntryFragment fragment;

    public PinEntryCancelLogoutListener(PinEntryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Only records the checkpoint event; nothing is reset. getActivity() is used here rather
        // than getIonActivity().
        IonAuthnCheckpointLogger.logEvent(fragment.getActivity(), "SECURITY_CANCELED_LOGOUT");
    }
}
