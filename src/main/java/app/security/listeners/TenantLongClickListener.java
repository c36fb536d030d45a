/*
 * Long-press handler for a tenant row that starts tenant removal: it logs the attempt, highlights
 * the row, and shows a confirmation dialog whose remove button runs DeleteTenantConfirmListener.
 * The keep button has no listener, no third button is shown, and dismissing the dialog clears the
 * row highlight through DeselectViewOnDismissListener.
 */
package app.security.listeners;

import android.view.View;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.security.DialogController;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.TenantManagementActivity;

public final class TenantLongClickListener implements View.OnLongClickListener {
    public final TenantManagementActivity.TenantListAdapter adapter;
    public final ProvisionedTenant tenant;
    public final View view;

    public TenantLongClickListener(final TenantManagementActivity.TenantListAdapter adapter, final ProvisionedTenant tenant, final View view) {
        this.adapter = adapter;
        this.tenant = tenant;
        this.view = view;
    }

    @Override
    public boolean onLongClick(final View v) {
        final TenantManagementActivity.TenantListAdapter tenantListAdapter = adapter;
        final ProvisionedTenant tenant = this.tenant;
        final View view = this.view;
        Logger.d(TenantManagementActivity.TAG, "tenantList.onItemLongClickListener: User attempting to delete the tenant: " + tenant);

        // The row stays selected until the dialog is dismissed.
        view.setSelected(true);

        final IonActivity ionActivity = tenantListAdapter.activity;
        ionActivity.dialogs.showConfirmationDialog(R.string.tenant_delete_title, R.string.tenant_delete_message,
            R.string.tenant_delete_keep, null, R.string.tenant_delete_remove, new DeleteTenantConfirmListener(tenantListAdapter, tenant),
            DialogController.NO_BUTTON, null, new DeselectViewOnDismissListener(view));

        // Returning true consumes the long press, so no regular click follows on this view.
        return true;
    }
}
