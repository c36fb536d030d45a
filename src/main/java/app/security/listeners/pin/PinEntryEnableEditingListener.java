package app.security.listeners.pin;

import android.content.DialogInterface;

import com.ixravio.ion.security.authentication.pin.PinEntryFragment;

/**
 * PinEntryEnableEditingListener is a click listener that re-enables editing on the
 * PIN entry fragment.
 */
public final class PinEntryEnableEditingListener implements DialogInterface.OnClickListener {

    public final PinEntryFragment source;

    public PinEntryEnableEditingListener(PinEntryFragment source) {
        this.source = source;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Acts on the fragment, not on the dialog that was clicked.
        source.enableEditing();
    }
}
