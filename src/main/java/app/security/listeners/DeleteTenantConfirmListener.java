/*
 * Confirm-button listener for removing a tenant: it makes the chosen tenant the session's current
 * tenant, then starts a de-provisioning login on the activity that owns the tenant list adapter.
 */
package app.security.listeners;

import android.content.DialogInterface;

import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.TenantManagementActivity;
import com.ixravio.ion.session.IonAuthnSessionUtils;

public final class DeleteTenantConfirmListener implements DialogInterface.OnClickListener {
    public final TenantManagementActivity.TenantListAdapter adapter;
    public final ProvisionedTenant tenant;

    public DeleteTenantConfirmListener(final TenantManagementActivity.TenantListAdapter adapter, final ProvisionedTenant tenant) {
        this.adapter = adapter;
        this.tenant = tenant;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Add the tenant to the session before the de-provisioning login.
        IonAuthnSessionUtils.setTenant(tenant);
        // The manager comes from the application instance, and the login runs on the adapter's
        // activity rather than on the dialog, whose button is ignored.
        IonAuthnApplication.getInstance().getAuthenticationManager().deprovisioningLogin(adapter.activity);
    }
}
