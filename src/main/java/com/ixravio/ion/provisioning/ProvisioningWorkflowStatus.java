package com.ixravio.ion.provisioning;

import com.ixravio.ion.apiclient.provisioning.TenantCredential;
import com.ixravio.ion.gson.IonModel;

/**
 * Model representing the state of the provisioning status.
 */
public class ProvisioningWorkflowStatus extends IonModel {
   /**
    * Access code of the provisioning workflow.
    */
    public String accessCode = "";

    /**
     * Tenant credential of the provisioning workflow.
     */
    public TenantCredential tenantCredential = null;

    /**
     * True if discovery is being done, false otherwise.
     */
    public boolean discovery = false;    

    /**
     * {@inheritDoc}
     */
    @Override
	public String toString() {
		// The discovery flag is not included. With default values the output is
		// ProvisioningStatus{accessCode='', tenantCredential=null}.
		final StringBuilder sb = new StringBuilder("ProvisioningStatus{");
		sb.append("accessCode='").append(this.accessCode).append('\'').append(", ");
		sb.append("tenantCredential=").append(this.tenantCredential);
		sb.append('}');
		return sb.toString();
	}
}
