package com.ixravio.ion.security.authentication.pin;

import android.app.Application;
import android.content.Intent;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.PreferenceHelperImpl;

/**
 * Starts the PIN screens. The PIN entry screens host PinEntryFragment, whose mode is the static
 * flow type, so each start sets the flow type first. Whether the user has a PIN and has used up
 * the attempts comes from the stored session user; the remind-on-login choice is a preference.
 */
public class IonPinManager implements PinManager {
    private static final String TAG = IonPinManager.class.getSimpleName();

    private final Application application;

    public IonPinManager(Application application) {
        this.application = application;
    }

    @Override
    public boolean currentUserHasExceededMaxAttempts() {
        User user = IonAuthnSessionUtils.getUser();
        return user != null && user.hasExceededMaxAttempts();
    }

    @Override
    public boolean currentUserHasPin() {
        User user = IonAuthnSessionUtils.getUser();
        return user != null && user.hasPin();
    }

    @Override
    public void setRemindForPinOnLogin(boolean remindOnLogin) {
        new PreferenceHelperImpl(application).setRemindForPin(remindOnLogin);
    }

    @Override
    public void startChangePin(IonActivity activity) {
        Logger.d(TAG, "Starting PIN change");
        PinEntryFragment.setPinFlowType(PinEntryFragment.PinFlowType.PinChange);
        activity.startActivity(new Intent(activity, PinEntryActivity.class));
    }

    @Override
    public void startCreatePin(IonActivity activity) {
        Logger.d(TAG, "Starting PIN creation");
        PinEntryFragment.setPinFlowType(PinEntryFragment.PinFlowType.PinCreate);
        activity.startActivity(new Intent(activity, PinEntryActivity.class));
    }

    @Override
    public void startDeletePin(IonActivity activity) {
        Logger.d(TAG, "Starting PIN removal");
        activity.startActivity(new Intent(activity, PinRemoveWizardActivity.class));
    }

    /**
     * The unlock screen runs while the session is locked, so it is started with OVERRIDE_UNLOCK,
     * which lets IonAuthenticationManager show it in the PIN_REQUIRED state.
     */
    @Override
    public void startPinUnlock(IonActivity activity) {
        Logger.d(TAG, "Starting PIN unlock");
        PinEntryFragment.setPinFlowType(PinEntryFragment.PinFlowType.PinUnlock);
        Intent intent = new Intent(activity, PinUnlockActivity.class);
        intent.putExtra(IonAuthnActivity.OVERRIDE_UNLOCK, true);
        // Avoids a second unlock screen when one is already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    /**
     * Offers PIN setup to a user without a PIN who has not turned the reminder off, as long as
     * the PIN service answered at login and PIN unlock is enabled.
     */
    @Override
    public boolean startPinWizard(IonActivity activity) {
        User user = IonAuthnSessionUtils.getUser();
        if (user == null || user.hasPin() || user.isPinServiceDown() || !IonAuthnSessionUtils.isPINEnabled()
                || !new PreferenceHelperImpl(application).remindForPin()) {
            return false;
        }
        Logger.d(TAG, "Starting PIN create wizard");
        Intent intent = new Intent(activity, PinCreateWizardActivity.class);
        // Brings an existing wizard to the front instead of stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        );
        activity.startActivity(intent);
        return true;
    }
}
