package com.ixravio.ion.security.authentication.pin;

import android.os.Bundle;

import com.android.volley.VolleyError;

import app.security.listeners.pin.PinRemoveClickListener;
import app.security.listeners.pin.PinRemoveFinishListener;

import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.R;

/**
 * Asks the signed-in user to confirm removing the PIN (started by PinManager.startDeletePin). The
 * remove button (PinRemoveClickListener) sends the delete request with the listener from
 * {@link #createDeletePinListener()}, which reports the removal in a dialog that closes this
 * screen.
 */
public class PinRemoveWizardActivity extends IonActivity {
    private static final String TAG = PinRemoveWizardActivity.class.getSimpleName();

    /**
     * Listener of the delete-PIN request: hides the progress and, on success, shows the
     * "PIN removed" dialog whose button finishes the screen.
     */
    public final class DeletePinListener extends CernResponseListenerImpl<CernResponse<String>> {

        private void showPinRemoved() {
            getDialogs().showError(getString(R.string.pin_removed_title),
                    getString(R.string.pin_removed_message),
                    getString(R.string.pin_done_button),
                    new PinRemoveFinishListener(PinRemoveWizardActivity.this));
        }

        @Override
        public void onResponse(CernResponse<String> response) {
            showPinRemoved();
        }

        @Override
        public void onNoContent(CernResponse<String> response) {
            showPinRemoved();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Connection and server errors get their dialogs from the common response handling.
            CernVolley.logVolleyError(TAG + ": PIN removal failed", error);
        }

        @Override
        public void onRequestFinished() {
            getDialogs().hideProgressDialog();
        }
    }

    /**
     * @return a new listener for the delete-PIN request sent from this screen
     */
    public DeletePinListener createDeletePinListener() {
        return new DeletePinListener();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_remove_wizard);
        setTitle(R.string.pin_setup_remove_pin_header);

        findViewById(R.id.pin_remove_button).setOnClickListener(new PinRemoveClickListener(this));
    }
}
