package com.ixravio.ion.provisioning;

import java.util.Objects;

/**
 * Gson model of a tenant provisioned on this device, as kept in the ProvisionedTenantStore. A
 * tenant without a user global id is a shared (userless) badge.
 */
public class ProvisionedTenant {

    public String tenantId;
    public String tenantDisplay;
    public String tenantDomain;
    public String tenantLocation;
    public String regionId;
    public boolean prod;
    public String idsp;
    public String idspDescription;
    /** The badge colour as an ARGB int. */
    public int tenantColor;
    public ProvisionedTenantUser user;

    /**
     * The user a personal badge belongs to.
     */
    public static class ProvisionedTenantUser {
        public String globalId;
        public String username;
        public String firstName;
        public String lastName;
        public String fullName;

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ProvisionedTenantUser other = (ProvisionedTenantUser) o;
            return Objects.equals(globalId, other.globalId)
                    && Objects.equals(username, other.username)
                    && Objects.equals(firstName, other.firstName)
                    && Objects.equals(lastName, other.lastName)
                    && Objects.equals(fullName, other.fullName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(globalId, username, firstName, lastName, fullName);
        }

        @Override
        public String toString() {
            return "ProvisionedTenantUser{globalId='" + globalId + "', username='" + username + "'}";
        }
    }

    /**
     * @return true if the tenant has no user with a global id, i.e. it is a shared badge.
     */
    public boolean isSharedTenant() {
        return user == null || user.globalId == null || user.globalId.isEmpty();
    }

    /**
     * @return the name to show for the tenant: its display name, else its id; "" for a null
     * tenant.
     */
    public static String getDisplayName(ProvisionedTenant tenant) {
        if (tenant == null) {
            return "";
        }
        if (tenant.tenantDisplay != null) {
            return tenant.tenantDisplay;
        }
        return tenant.tenantId == null ? "" : tenant.tenantId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ProvisionedTenant other = (ProvisionedTenant) o;
        return prod == other.prod
                && tenantColor == other.tenantColor
                && Objects.equals(tenantId, other.tenantId)
                && Objects.equals(tenantDisplay, other.tenantDisplay)
                && Objects.equals(tenantDomain, other.tenantDomain)
                && Objects.equals(tenantLocation, other.tenantLocation)
                && Objects.equals(regionId, other.regionId)
                && Objects.equals(idsp, other.idsp)
                && Objects.equals(idspDescription, other.idspDescription)
                && Objects.equals(user, other.user);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tenantId, tenantDisplay, tenantDomain, tenantLocation, regionId, prod, idsp,
                idspDescription, tenantColor, user);
    }

    @Override
    public String toString() {
        return "ProvisionedTenant{tenantId='" + tenantId + "', tenantDisplay='" + tenantDisplay
                + "', regionId='" + regionId + "', prod=" + prod + ", idsp='" + idsp + "', user=" + user + '}';
    }
}
