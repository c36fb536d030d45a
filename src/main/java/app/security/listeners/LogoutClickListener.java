/*
 * Logs the user out from the home screen when a view is clicked.
 */
package app.security.listeners;

import android.view.View;

import com.ixravio.ion.security.HomeActivity;
import com.ixravio.ion.security.IonAuthnActivity;

public final class LogoutClickListener implements View.OnClickListener {
    public final HomeActivity activity;

    public LogoutClickListener(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    @Override
    public final void onClick(View view) {
        IonAuthnActivity ionAuthnActivity = this.activity;
        // The activity's own authentication manager performs the logout, with the activity passed
        // as the context.
        ionAuthnActivity.getAuthenticationManager().logout(ionAuthnActivity);
    }
}
