/*
 * Dialog button listener that runs the pre-login hooks and, once their future finishes, completes
 * the tenant login on the UI executor; an optional extra callback is attached to the same future.
 * The fields hold what CompleteLoginRunnable needs: the tenant screen, the bundle carrying the
 * login code, and the tenant.
 */
package app.security.listeners;

import android.content.DialogInterface;
import android.os.Bundle;

import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.security.TenantManagementActivity;
import com.ixravio.ion.util.UIExecutor;
import com.google.common.util.concurrent.ListenableFuture;

public final class PreLoginHooksClickListener implements DialogInterface.OnClickListener {

    public final TenantManagementActivity activity;
    public final Bundle bundle;
    public final ProvisionedTenant tenant;
    public final Runnable onComplete;

    // onComplete can be null.
    public PreLoginHooksClickListener(final TenantManagementActivity activity, final Bundle bundle, final ProvisionedTenant tenant, final Runnable onComplete) {
        this.activity = activity;
        this.bundle = bundle;
        this.tenant = tenant;
        this.onComplete = onComplete;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        final Runnable complete = this.onComplete;

        final ListenableFuture<Boolean> hooksFuture = IonAuthnHelper.executePreLoginHooks();
        final Runnable completeLogin = new CompleteLoginRunnable(activity, bundle, tenant);
        // A future's listeners run once it completes, whether it succeeded or failed, so
        // completing the login does not depend on the hooks' Boolean result.
        hooksFuture.addListener(completeLogin, new UIExecutor());
        if (complete != null) {
            // DirectExecutor ignores the command it receives and runs the task it was built with,
            // here the same complete runnable, on the calling thread.
            hooksFuture.addListener(complete, new DirectExecutor(complete));
        }
    }
}
