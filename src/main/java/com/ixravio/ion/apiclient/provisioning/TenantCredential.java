package com.ixravio.ion.apiclient.provisioning;

import com.ixravio.ion.gson.IonModel;

/**
 * Gson model of the tenant credential the provisioning service returns for an access code:
 * the tenant's description and the client credential (base64 PKCS#12) for the device.
 */
public class TenantCredential extends IonModel {

    public String accessCode;
    public String tenantId;
    public String tenantDisplay;
    public String tenantDomain;
    public String tenantLocation;
    public String regionId;
    public boolean prod;
    public String idsp;
    public String idspDescription;
    /** The badge colour as "#RRGGBB". */
    public String tenantColor;
    public String credential;

    @Override
    public String toString() {
        // The credential is left out, since this text goes to the log.
        return "TenantCredential{accessCode='" + accessCode + "', tenantId='" + tenantId
                + "', tenantDisplay='" + tenantDisplay + "', tenantDomain='" + tenantDomain
                + "', tenantLocation='" + tenantLocation + "', regionId='" + regionId + "', prod=" + prod
                + ", idsp='" + idsp + "', idspDescription='" + idspDescription + "', tenantColor='" + tenantColor
                + "', hasCredential=" + (credential != null) + '}';
    }
}
