/*
 * Click handler on the access code screen that opens the access request screen with an explicit
 * intent; it is started without a request code, so no result returns to the access code screen.
 */
package app.security.listeners;

import android.content.Intent;
import android.view.View;

import com.ixravio.ion.security.AccessCodeActivity;
import com.ixravio.ion.security.AccessRequestActivity;

public final class OpenAccessRequestClickListener implements View.OnClickListener {

    public final AccessCodeActivity activity;

    public OpenAccessRequestClickListener(final AccessCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        final AccessCodeActivity activity = this.activity;
        final Intent intent = new Intent(activity, AccessRequestActivity.class);
        activity.startActivity(intent);
    }
}
