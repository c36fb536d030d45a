/*
 * Saves the state of a reminder checkbox as the remind-for-logout preference on every change.
 */
package app.security.listeners;

import android.content.Context;
import android.widget.CompoundButton;

import com.ixravio.ion.util.PreferenceHelperImpl;

public final class RemindLogoutCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final Context context;

    public RemindLogoutCheckedListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // A new preference helper is built per change, and the new checked value is stored
        // directly, both true and false.
        new PreferenceHelperImpl(this.context).setRemindForLogout(isChecked);
    }
}
