/*
 * Get-started button handler that begins provisioning: it stores a fresh workflow status in the
 * session, marking the workflow's start, then launches the access code screen for a result.
 */
package app.security.listeners;

import android.content.Intent;
import android.view.View;

import com.ixravio.ion.provisioning.ProvisioningWorkflowStatus;
import com.ixravio.ion.security.AccessCodeActivity;
import com.ixravio.ion.security.GettingStartedActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.session.IonAuthnSessionUtils;

public final class GetStartedClickListener implements View.OnClickListener {

    public final GettingStartedActivity activity;

    public GetStartedClickListener(final GettingStartedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        final GettingStartedActivity activity = this.activity;

        // This will denote the start of the provisioning workflow.
        final ProvisioningWorkflowStatus status = new ProvisioningWorkflowStatus();
        // Each press stores a newly created status object, so tracking starts from a fresh status
        // every time.
        IonAuthnSessionUtils.setProvisioningWorkflow(status);

        final Intent intent = new Intent(IonApplication.getInstance(), AccessCodeActivity.class);
        // The result comes back to the getting-started activity's onActivityResult under request
        // code RETRIEVE_ACCESS_CODE.
        activity.startActivityForResult(intent, AccessCodeActivity.RETRIEVE_ACCESS_CODE);
    }
}
