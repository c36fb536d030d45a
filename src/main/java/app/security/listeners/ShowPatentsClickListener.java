/*
 * Opens the patents screen from the about screen when a view is clicked.
 */
package app.security.listeners;

import android.view.View;

import com.ixravio.ion.security.AboutAppActivity;
import com.ixravio.ion.security.LegalDocsActivity;

import java.util.Objects;

public final class ShowPatentsClickListener implements View.OnClickListener {
    public final AboutAppActivity activity;

    public ShowPatentsClickListener(AboutAppActivity aboutAppActivity) {
        this.activity = aboutAppActivity;
    }

    @Override
    public final void onClick(View view) {
        AboutAppActivity aboutAppActivity = this.activity;
        // Throws a NullPointerException at click time if the listener was built without an
        // activity.
        Objects.requireNonNull(aboutAppActivity);
        // The about activity is the context the patents screen is started from.
        LegalDocsActivity.showPatents(aboutAppActivity);
    }
}
