/*
 * Tap handler for a tenant row that logs in as that tenant: it logs the selection, stores the
 * tenant in the session, drops saved tokens when SSO is off, resets the application's request
 * queue, and forces a login on the adapter's activity. The login is started only after the session
 * and the queue have been updated.
 */
package app.security.listeners;

import android.view.View;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.TenantManagementActivity;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;

public final class TenantSelectClickListener implements View.OnClickListener {
    public final TenantManagementActivity.TenantListAdapter adapter;
    public final ProvisionedTenant tenant;

    public TenantSelectClickListener(final TenantManagementActivity.TenantListAdapter adapter, final ProvisionedTenant tenant) {
        this.adapter = adapter;
        this.tenant = tenant;
    }

    @Override
    public void onClick(final View v) {
        final ProvisionedTenant tenant = this.tenant;
        final TenantManagementActivity.TenantListAdapter adapter = this.adapter;
        IonAuthnCheckpointLogger.logEvent(adapter.activity, "BADGE_SELECTED");
        Logger.d(TenantManagementActivity.TAG, "tenantList.onItemClickListener: User Selected the tenant: " + tenant);

        // we need use this tenant to login.
        IonAuthnSessionUtils.setTenant(tenant);

        // With SSO enabled, the saved authentication response is left in place.
        if (!IonAuthnApplication.isSSOEnabled()) {
            // For non-sso flow the previous tokens are removed
            IonAuthnSessionUtils.setAuthnResponse(adapter.activity, null);
        }

        // Runs on every tap, whether SSO is enabled or not.
        IonAuthnApplication.getInstance().invalidateRequestQueue();

        // Uses the factory-supplied manager, while the de-provisioning path goes through the
        // application instance's manager.
        AuthenticationManager.Factory.get().forceLogin(adapter.activity, null, false);
    }
}
