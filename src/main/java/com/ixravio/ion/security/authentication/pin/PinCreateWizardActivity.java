package com.ixravio.ion.security.authentication.pin;

import android.os.Bundle;

import androidx.appcompat.widget.SwitchCompat;

import app.security.listeners.pin.PinCreateCancelListener;
import app.security.listeners.pin.PinCreateClickListener;
import app.security.listeners.pin.PinRemindCheckedListener;

import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.R;
import com.ixravio.ion.util.PreferenceHelperImpl;

/**
 * Offers PIN setup after sign-in (started by PinManager.startPinWizard): create a PIN now, skip,
 * and a switch for being reminded again at the next sign-in.
 */
public class PinCreateWizardActivity extends IonActivity {
    private static final String TAG = PinCreateWizardActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_create_wizard);
        setTitle(R.string.pin_wizard_title);

        findViewById(R.id.pin_wizard_create_button).setOnClickListener(new PinCreateClickListener(this));
        findViewById(R.id.pin_wizard_skip_button).setOnClickListener(new PinCreateCancelListener(this));

        // The switch shows the stored choice; the listener is set afterwards so that showing it
        // does not store it again.
        SwitchCompat remindSwitch = findViewById(R.id.pin_wizard_remind_switch);
        remindSwitch.setChecked(new PreferenceHelperImpl(this).remindForPin());
        remindSwitch.setOnCheckedChangeListener(PinRemindCheckedListener.INSTANCE);
    }
}
