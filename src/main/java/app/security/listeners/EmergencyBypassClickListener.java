/*
 * Click handler on the SSO lock interstitial screen that broadcasts the emergency-bypass unlock
 * intent built for that activity; it starts nothing directly and leaves handling to whichever
 * receiver gets the broadcast.
 */
package app.security.listeners;

import android.view.View;

import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.security.SSOLockInterstitialActivity;

public final class EmergencyBypassClickListener implements View.OnClickListener {

    public final SSOLockInterstitialActivity activity;

    public EmergencyBypassClickListener(final SSOLockInterstitialActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        final SSOLockInterstitialActivity activity = this.activity;
        activity.sendBroadcast(IonAuthnHelper.createUnlockEmergencyBypassIntent(activity));
    }
}
