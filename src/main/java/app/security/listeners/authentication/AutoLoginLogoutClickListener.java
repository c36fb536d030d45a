package app.security.listeners.authentication;

import android.content.DialogInterface;

import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.IonAuthnHelper;

/**
 * Click listener that stops auto login and logs the user out.
 */
public final class AutoLoginLogoutClickListener implements DialogInterface.OnClickListener {
    /**
     * Holds no state, so one shared instance serves every dialog.
     */
    public static final AutoLoginLogoutClickListener INSTANCE = new AutoLoginLogoutClickListener();

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The user chose to log out, so stop attempting auto login
        IonAuthnHelper.attemptAutoLogin = false;

        // Logs out with the application instance as the context, not the dialog's activity.
        IonAuthnApplication.getInstance().getAuthenticationManager().logout(IonApplication.getInstance());
    }
}
