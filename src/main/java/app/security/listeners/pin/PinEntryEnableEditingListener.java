package app.security.listeners.pin;

import android.content.DialogInterface;

import com.ixravio.ion.security.authentication.pin.PinEntryFragment$2;

/**
 * PinEntryEnableEditingListener is a click listener that re-enables editing on the
 * PIN entry fragment.
 */
public final class PinEntryEnableEditingListener implements DialogInterface.OnClickListener {

    public final PinEntryFragment$2 source;

    public PinEntryEnableEditingListener(PinEntryFragment$2 source) {
        this.source = source;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Acts on the fragment reached through source.this$0, not on the dialog that was clicked.
        source.this$0.enableEditing();
    }
}
