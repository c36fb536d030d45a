package app.security.listeners.pin;

import android.widget.CompoundButton;

import com.ixravio.ion.security.authentication.pin.PinManager;

/**
 * Listener responsible for storing the toggle state of the remind-for-PIN-on-login preference.
 */
public final class PinRemindCheckedListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * Holds no state, so one shared instance serves every toggle; each change is stored
     * immediately.
     */
    public static final PinRemindCheckedListener INSTANCE = new PinRemindCheckedListener();

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Update the preference for reminding about a PIN on login
        PinManager.Factory.get().setRemindForPinOnLogin(isChecked);
    }

}
