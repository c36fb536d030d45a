package app.security.listeners.biometric;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.authentication.biometrics.BiometricCreateWizardActivity;

/**
 * Click listener that opens the device help pages (how to enroll a fingerprint or face) in the
 * browser, for a device without enrolled biometrics.
 */
public final class MoreInfoClickListener implements View.OnClickListener {
    private static final String TAG = MoreInfoClickListener.class.getSimpleName();

    /**
     * Same address as BiometricCreateWizardActivity.ANDROID_HELP_URL, which is private there.
     */
    private static final String ANDROID_HELP_URL = "https://support.google.com/android/?hl=en#topic=7313011";

    public final BiometricCreateWizardActivity activity;

    public MoreInfoClickListener(BiometricCreateWizardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ANDROID_HELP_URL));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.w(TAG, "No browser to open the help page: " + e.getMessage());
        }
    }
}
