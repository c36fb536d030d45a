/*
 * Dialog button listener that performs an SSO-side logout when SSO is enabled and then, in every
 * case, clears the saved authentication response and tenant from the session.
 */
package app.security.listeners;

import android.content.DialogInterface;

import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.authentication.SSOAuthzManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;

public final class LogoutOnClickListener implements DialogInterface.OnClickListener {
    public final IonActivity activity;

    public LogoutOnClickListener(final IonActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        final IonActivity ionActivity = activity;

        // Without SSO no manager call is made; only the session clearing below runs.
        if (IonAuthnApplication.isSSOEnabled()) {
            SSOAuthzManager.Factory.get().logout(ionActivity, false, false);
        }

        // remove any authresponse that may have been saved
        IonAuthnSessionUtils.setAuthnResponse(ionActivity, null);
        //also, remove any tenant info that may have been saved
        IonAuthnSessionUtils.setTenant(null);
    }
}
