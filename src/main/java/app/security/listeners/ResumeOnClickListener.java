/*
 * Dialog button listener that calls the activity's onResume directly, outside the normal lifecycle
 * callbacks, whatever button was pressed.
 */
package app.security.listeners;

import android.content.DialogInterface;

import com.ixravio.ion.security.IonActivity;

public final class ResumeOnClickListener implements DialogInterface.OnClickListener {

    public final IonActivity activity;

    public ResumeOnClickListener(final IonActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        activity.onResume();
    }
}
