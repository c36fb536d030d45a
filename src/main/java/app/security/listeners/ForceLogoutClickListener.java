/*
 * Dialog button listener on the tenant screen: it clears the activity's intent, then either starts
 * a forced SSO logout against the current tenant's region or, with no tenant in the session, just
 * recreates the screen.
 */
package app.security.listeners;

import android.content.DialogInterface;

import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.SSOLoginManager;
import com.ixravio.ion.security.TenantManagementActivity;
import com.ixravio.ion.session.IonAuthnSessionUtils;

public final class ForceLogoutClickListener implements DialogInterface.OnClickListener {

    public final TenantManagementActivity activity;

    public ForceLogoutClickListener(final TenantManagementActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        final TenantManagementActivity activity = this.activity;
        activity.setIntent(null);

        // force a logout for the current tenant if there is one, otherwise recreate the screen.
        final ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
        if (tenant != null) {
            // The region URL is built from the tenant's prod flag and region id, so the logout
            // targets the region of the tenant held in the session.
            SSOLoginManager.startForceLogout(activity, IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId));
        } else {
            // Reached when getTenantInfo returns null, for example after LogoutOnClickListener has
            // cleared the session tenant.
            activity.recreate();
        }
    }
}
