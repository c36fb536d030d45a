package app.security.listeners.authentication;

import android.content.Context;
import android.view.View;

import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.SSOLogoutActionDialog;

/**
 * Click listener that dismisses the logout alert dialog and logs the user out.
 */
public final class LogoutDialogClickListener implements View.OnClickListener {
    public final Context context;

    public LogoutDialogClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        // Dismiss the alert first, then log out with the context given at construction rather than
        // the clicked view's context.
        SSOLogoutActionDialog.dismissLogoutAlertDialog();
        IonAuthnApplication.getInstance().getAuthenticationManager().logout(context);
    }
}
