/*
 * Deferred task that finishes a tenant login by reading the "code" entry from the saved bundle and
 * handing it, with the tenant, to the tenant management screen.
 */
package app.security.listeners;

import android.os.Bundle;

import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.security.TenantManagementActivity;

public final class CompleteLoginRunnable implements Runnable {
    public final TenantManagementActivity activity;
    public final Bundle bundle;
    public final ProvisionedTenant tenant;

    public CompleteLoginRunnable(final TenantManagementActivity activity, final Bundle bundle, final ProvisionedTenant tenant) {
        this.activity = activity;
        this.bundle = bundle;
        this.tenant = tenant;
    }

    @Override
    public void run() {
        // Bundle.getString yields null when "code" is absent, and that null is passed on
        // unchanged.
        activity.completeLogin(bundle.getString("code"), tenant);
    }
}
