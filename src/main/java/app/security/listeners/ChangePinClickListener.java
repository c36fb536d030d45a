/*
 * Click handler on the security settings screen that starts the PIN change flow and then closes
 * that screen.
 */
package app.security.listeners;

import android.view.View;

import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.SecuritySettingsActivity;
import com.ixravio.ion.security.authentication.pin.PinManager;

public final class ChangePinClickListener implements View.OnClickListener {

    public final SecuritySettingsActivity activity;

    public ChangePinClickListener(final SecuritySettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        final SecuritySettingsActivity activity = this.activity;

        // The flow starts on whichever activity is currently in front, which need not be the
        // stored settings activity; that activity is finished right after.
        PinManager.Factory.get().startChangePin(IonActivity.getCurrentIONBaseActivity());
        activity.finish();
    }
}
