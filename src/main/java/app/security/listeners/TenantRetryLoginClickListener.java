package app.security.listeners;

import android.app.Activity;
import android.content.DialogInterface;

import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.security.TenantManagementActivity;

/**
 * Retries a failed login on the tenant screen by recreating it.
 */
public final class TenantRetryLoginClickListener implements DialogInterface.OnClickListener {

    public final TenantManagementActivity activity;

    public TenantRetryLoginClickListener(final TenantManagementActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        final Activity activity = this.activity;
        // clear the intent before recreating the activity.
        activity.setIntent(null);
        // Retry rebuilds the tenant screen instead of resending the login; the event is logged
        // before recreating.
        IonAuthnCheckpointLogger.logEvent(activity, "SECURITY_USER_RETRY_FAILED_LOGIN");
        activity.recreate();
    }
}
