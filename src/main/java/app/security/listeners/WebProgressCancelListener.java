/*
 * Ends the web view activity when its progress dialog is canceled.
 */
package app.security.listeners;

import android.content.DialogInterface;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.WebViewActivity;

import java.util.Objects;

public final class WebProgressCancelListener implements DialogInterface.OnCancelListener {
    public final WebViewActivity owner;

    public WebProgressCancelListener(WebViewActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        WebViewActivity activity = this.owner;
        // Throws a NullPointerException if the listener was built without an owner.
        Objects.requireNonNull(activity);
        Logger.d(WebViewActivity.TAG, "progress dialog was canceled");
        // Cleanup runs before finish, so the activity's resources are released while it is still
        // open.
        activity.cleanUp();
        activity.finish();
    }
}
